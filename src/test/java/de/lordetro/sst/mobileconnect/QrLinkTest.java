/*
 * Robolectric tests for the QR scanner, the sst.mc deep links (join, lister and lookup), lookup
 * lists remembered under LAST_SC_QR_CODE, and station lists found over mDNS. Each test launches
 * the app through AppDriver with a venue built from JSON. camera renders a QR code into a
 * temporary PNG and puts its path in the "camera.image" system property, which the teardown
 * clears. The scan and answerCamera helpers drive the scanner and the permission request in the
 * order the system would.
 */
package de.lordetro.sst.mobileconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lordetro.connect.connectframework.ConnectReceiverDelegate;
import com.lordetro.connect.connectframework.ConnectReceiverService;
import com.lordetro.connect.connectframework.ConnectTypeQRCodeEvent;

import de.lordetro.sst.mobileconnect.ui.PinRequestBottomSheetDialogFragment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.connect.ShadowConnectReceiver;

/** QR scanner, deep links, lookup lists, mDNS stations: through the app as the start launches it. */
@RunWith(RobolectricTestRunner.class)
public class QrLinkTest {
    /**
     * Holds the lookup code after a scanned or linked lookup code. It is removed when the code
     * turns out outdated or the list is cleared.
     */
    private static final String LOOKUP_KEY = "LAST_SC_QR_CODE";
    private AppDriver app;

    @After
    public void close() {
        if (app != null) app.close();
        // Clearing the property keeps the next test from seeing this test's image.
        System.clearProperty("camera.image");
    }

    /** The camera stand-in looks at a QR code holding this text (null: at a blank wall). */
    static void camera(String text) throws Exception {
        // A new BitMatrix(200) has no bits set, so a null text gives an all-white 200 by 200 image
        // that holds no code.
        BitMatrix m = text == null ? new BitMatrix(200) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Set bits become black (0) and unset bits white (0xffffff), so the image reads as a
        // normal dark-on-light QR code.
        for (int x = 0; x < m.getWidth(); x++) for (int y = 0; y < m.getHeight(); y++) image.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
        File file = File.createTempFile("qrcode", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        System.setProperty("camera.image", file.getPath());
    }

    /**
     * Wraps the checked JSONException so that it can be used inside venue lambdas. It returns the
     * same object, which allows nesting such as with(with(new JSONObject(), "channel", ...),
     * "pin", ...).
     */
    static JSONObject with(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private String string(int id) {
        return app.activity().getString(id);
    }

    private SharedPreferences prefs() {
        return app.host.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private ConnectReceiverService service() {
        return app.host.service.get();
    }

    private AlertDialog dialog() {
        // The latest dialog may already be dismissed, so callers check isShowing wherever that
        // matters.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private boolean toast(int id) {
        // Only the latest toast is compared, which is why the link checks reset ShadowToast first:
        // an older matching toast could otherwise pass.
        return string(id).equals(ShadowToast.getTextOfLatestToast());
    }

    /** The pin sheet the list shows, or null. */
    private PinRequestBottomSheetDialogFragment pinSheet() {
        PinRequestBottomSheetDialogFragment sheet = ((ChannelsFragment) app.screenFragment()).getCurrentPinRequest();
        // A sheet can remain referenced after it is dismissed. Inactive sheets count as none.
        return sheet != null && sheet.isActive() ? sheet : null;
    }

    /** The camera permission as the system's request answers it: its dialog pauses the app until the answer. */
    private void answerCamera(boolean grant) throws Exception {
        // Fails the test when the app has not asked for the camera, so call this only after the
        // scanner has opened.
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity()).getLastRequestedPermission();
        assertNotNull("the app asks for the camera", request);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The activity is paused for the answer and resumed afterwards, as the system dialog does.
        // A denial grants nothing.
        app.host.activity.pause();
        if (grant) shadowOf(app.host.app).grantPermissions(Manifest.permission.CAMERA);
        app.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        app.host.activity.resume();
        app.run(200);
    }

    /** The camera looks at this code, with the scanner open, until the app shows what it makes of it. */
    private void scan(String text, String what, BooleanSupplier seen) throws Exception {
        camera(text);
        // The scanner is opened only when it is not already shown, so consecutive scans keep one
        // scanner open.
        if (!(app.screenFragment() instanceof QRScannerFragment)) app.click(app.activity().findViewById(R.id.channels_qr_button));
        app.until(what, seen);
    }

    @Test
    public void scannerAsksForTheCameraThenOpensTheScannedChannel() throws Exception {
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).agreed().launch().untilShown("Floor (English)");
        camera("sst.mc://join/DE8M2P");
        app.click(app.activity().findViewById(R.id.channels_qr_button));
        assertTrue(app.screenFragment() instanceof QRScannerFragment);
        // The first denial brings the rationale dialog, whose positive button asks again. The
        // second denial points to the app's permission settings, has no cancel button and returns
        // to the list.
        answerCamera(false);
        assertEquals(string(R.string.qr_scanner_request_camera_permission_android), message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.run(200);
        answerCamera(false);
        assertTrue(message(dialog()).endsWith(string(R.string.update_app_permission)));
        assertFalse("no cancel from the second denial", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.until("list", () -> app.screenFragment() instanceof ChannelsFragment);

        app.click(app.activity().findViewById(R.id.channels_qr_button));
        // With the camera granted, the scanner reads the join code prepared earlier and opens its
        // channel.
        answerCamera(true);
        app.until("channel screen", () -> app.screenFragment() instanceof ChannelFragment).untilShown("Floor (Deutsch)");
    }

    @Test
    public void linksOpenAChannelAtLaunchAndLaterSetTheListerAndLoadALookupList() throws Exception {
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).agreed().launch(link("sst.mc://join/DE8M2P"));
        app.until("channel screen", () -> app.screenFragment() instanceof ChannelFragment).untilShown("Floor (Deutsch)");
        app.back().until("list", () -> app.screenFragment() instanceof ChannelsFragment);

        // A lister link sets the forced backend IP and reloads the public list.
        app.host.activity.newIntent(link("sst.mc://lister/127.0.0.1"));
        app.run(500).untilShown("Floor (English)");
        assertEquals("127.0.0.1", service().getForcedBackendIP());

        // A lookup link replaces the public list with the lookup list.
        app.host.activity.newIntent(link("sst.mc://lookup/EXPO-DESK"));
        app.untilShown("Expo desk");
        assertFalse(app.shown("Floor (English)"));
    }

    @Test
    public void lookupCodeGivesAStaticListWhoseChannelsWaitForTheServersPinCheckAndComesBackOnTheNextStart() throws Exception {
        String venue = AppDriver.venue(v -> {
            v.remove("customization");
            // Adds a PIN-protected channel to the EXPO-DESK lookup list, so the two taps below can
            // be compared.
            v.optJSONObject("lookups").optJSONArray("EXPO-DESK").put(with(with(new JSONObject(), "channel", "Expo backstage"), "pin", "135790"));
        });
        // Without agreed() the Agree screen comes first, and legal_checkbox_2 has to be ticked
        // before Agree.
        app = new AppDriver(venue).launch().untilShown("Agree"); // a new user
        app.click(app.activity().findViewById(R.id.legal_checkbox_2)).click("Agree").untilShown("Floor (English)");
        shadowOf(app.host.app).grantPermissions(Manifest.permission.CAMERA);
        scan("sst.mc://lookup/EXPO-DESK", "the lookup list", () -> app.shown("Expo desk"));
        assertEquals("EXPO-DESK", prefs().getString(LOOKUP_KEY, null));
        assertTrue(service().isCurrentListStatic());
        // The protected channel waits for the server's PIN request. The unprotected Expo desk
        // opens straight away.
        app.click("Expo backstage").until("the server asks for the PIN", () -> pinSheet() != null);
        pinSheet().dismiss();
        app.click("Expo desk").until("channel screen", () -> app.screenFragment() instanceof ChannelFragment);

        app.close();
        // A new start with the same venue brings back the stored lookup list. The clear button
        // returns to the public list and removes the stored code.
        app = new AppDriver(venue).launch().untilShown("Expo desk");
        assertFalse(app.shown("Floor (English)"));
        app.click(app.activity().findViewById(R.id.channels_clear_connection_button)).untilShown("Floor (English)");
        assertNull(prefs().getString(LOOKUP_KEY, null));
    }

    @Test
    public void stationsShowConnectOnTapAreCutOnBackOrCancelAndLeaveTheList() throws Exception {
        app = new AppDriver(AppDriver.venue(v -> {
            v.remove("customization");
            v.remove("public");
            // With no public list, the app shows the lookup stations, and Lobby needs a PIN.
            with(v.optJSONObject("lookups").optJSONArray("LOBBY-BOX").optJSONObject(0), "pin", "135790");
        })).agreed().launch().untilShown("Lobby");
        app.click("Stage box").until("channel screen", () -> app.screenFragment() instanceof ChannelFragment);
        assertTrue("connected to the station", service().isCurrentListStatic());
        // Going back from the channel cuts the station's static connection. Closing the PIN sheet
        // does the same.
        app.back().until("list", () -> app.screenFragment() instanceof ChannelsFragment);
        app.until("the station's connection is cut", () -> !service().isCurrentListStatic());
        app.click("Lobby").until("the station asks for its PIN", () -> pinSheet() != null && pinSheet().getView() != null);
        assertTrue(service().isCurrentListStatic());
        app.click(pinSheet().requireView().findViewById(R.id.pin_sheet_close_button));
        app.until("the station's connection is cut", () -> !service().isCurrentListStatic());

        NsdServiceInfo lobby = new NsdServiceInfo();
        lobby.setServiceName("Lobby box");
        lobby.setServiceType("_mcal._tcp.");
        // Each listener registered for the "_mcal._tcp." type hears the lobby service go, which
        // takes the Lobby entry away while Stage box stays.
        for (NsdManager.DiscoveryListener l : shadowOf((NsdManager) app.host.app.getSystemService(Context.NSD_SERVICE))
                .getDiscoveryListeners("_mcal._tcp.")) l.onServiceLost(lobby);
        app.until("the lobby leaves", () -> !app.shown("Lobby"));
        assertTrue(app.shown("Stage box"));
    }

    @Test
    public void linksFollowTheirHostTheScannerTellsNonCodesAndTheListerIpIsChecked() throws Exception {
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).agreed().launch().untilShown("Floor (English)");
        PackageManager pm = app.host.app.getPackageManager();
        // Each host has to resolve to MainActivity, or links with that host would never reach the
        // app.
        for (String host : new String[] {"join", "lister", "lookup"}) { // the manifest takes the hosts the app reads
            assertEquals(MainActivity.class.getName(), pm.resolveActivity(link("sst.mc://" + host + "/x"), 0).activityInfo.name);
        }

        shadowOf(app.host.app).grantPermissions(Manifest.permission.CAMERA);
        scan("https://example.org/join/DE8M2P", "not-a-code toast", () -> toast(R.string.qr_scanner_not_a_mc_qr_code));
        // After the not-a-code toast the scanner stays open rather than closing.
        app.run(1200);
        assertTrue("scanning goes on", app.screenFragment() instanceof QRScannerFragment);
        // 300 is outside the 0 to 255 range of an IPv4 part, so the address is rejected and the
        // forced IP stays empty.
        scan("sst.mc://lister/300.1.2.3", "invalid IP toast", () -> toast(R.string.settings_backend_ip_invalid));
        assertEquals("", service().getForcedBackendIP());
        scan("sst.mc://lister/127.0.0.1", "valid IP toast", () -> toast(R.string.settings_backend_ip_valid));
        assertEquals("127.0.0.1", service().getForcedBackendIP());
        // An unknown join code gives a toast and returns to the list.
        scan("sst.mc://join/ZZ9ZZ9", "not-found toast", () -> toast(R.string.channels_channel_not_found));
        assertTrue(app.screenFragment() instanceof ChannelsFragment);
        // A blank image holds no code. The close button is what leaves the scanner.
        camera(null);
        app.click(app.activity().findViewById(R.id.channels_qr_button)).click(app.activity().findViewById(R.id.qr_scanner_close_button));
        assertTrue(app.screenFragment() instanceof ChannelsFragment);

        // Reset so that each check below sees only the toast from its own link.
        ShadowToast.reset();
        // A host the app does not read gives the not-a-code toast. A lister link without an
        // address gives the invalid-IP toast.
        app.host.activity.newIntent(link("sst.mc://channel.example/DE8M2P"));
        app.run(200);
        assertTrue(toast(R.string.qr_scanner_not_a_mc_qr_code));
        app.host.activity.newIntent(link("sst.mc://lister"));
        app.run(200);
        assertTrue(toast(R.string.settings_backend_ip_invalid));
        app.host.activity.newIntent(link("sst.mc://join/DE8M2P"));
        app.until("channel screen", () -> app.screenFragment() instanceof ChannelFragment).untilShown("Floor (Deutsch)");
    }

    @Test
    public void aLinkedLookupCodeIsStoredAndForgottenWhenOutdatedAndAnInvalidScannedOneIsNeverStored() throws Exception {
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).agreed().launch(link("sst.mc://lookup/EXPO-DESK"));
        app.untilShown("Expo desk");
        assertEquals("EXPO-DESK", prefs().getString(LOOKUP_KEY, null));
        ConnectReceiverDelegate delegate = ReflectionHelpers.getField(ShadowConnectReceiver.of(service()), "delegate");
        // Called directly without running the app, so the wait below lets the dialog appear.
        delegate.handleQRCodeEvent(ConnectTypeQRCodeEvent.Outdated);
        app.until("outdated dialog", () -> dialog() != null && dialog().isShowing());
        assertEquals(string(R.string.qr_code_event_outdated), message(dialog()));
        // An outdated code is forgotten as soon as the app reports it.
        assertNull(prefs().getString(LOOKUP_KEY, null));
        dialog().dismiss();

        shadowOf(app.host.app).grantPermissions(Manifest.permission.CAMERA);
        // An unknown lookup code gets the invalidated dialog and is never stored.
        scan("sst.mc://lookup/NO-SUCH-CODE", "invalidated dialog",
                () -> dialog().isShowing() && message(dialog()).equals(string(R.string.qr_code_event_invalidated)));
        assertNull(prefs().getString(LOOKUP_KEY, null));
    }
}
