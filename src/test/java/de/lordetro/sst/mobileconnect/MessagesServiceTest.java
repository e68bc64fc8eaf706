/*
 * Robolectric tests that run the whole app through AppDriver and check how it reacts to engine
 * callbacks, audio focus changes, the headphones-unplugged broadcast, media notification actions
 * and a Bluetooth output device, and how its dialogs are queued and shown. Each test stores a
 * freshly launched driver in the app field, and every helper reads it. Tests fire engine events
 * through engineSays, which calls the framework delegate and then lets the app run before the test
 * asserts. The dialog helpers only count dialogs that are still showing. The single-dialog helper
 * fails the test whenever more than one is on screen.
 */
package de.lordetro.sst.mobileconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lordetro.connect.connectframework.ConnectReceiverDelegate;
import com.lordetro.connect.connectframework.ConnectReceiverService;
import com.lordetro.connect.connectframework.ConnectTypeNotification;
import com.lordetro.connect.connectframework.ConnectTypePlayback;
import com.lordetro.connect.connectframework.ConnectTypeQRCodeEvent;
import com.lordetro.connect.connectframework.ConnectTypeServerMessage;
import com.lordetro.connect.connectframework.ConnectTypeState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.connect.ShadowConnectReceiver;

/** Messages and dialogs, the service's own jobs, Bluetooth: through the app as the start launches it. */
@RunWith(RobolectricTestRunner.class)
public class MessagesServiceTest {
    /**
     * Each test assigns this before calling any helper, because every helper dereferences it.
     */
    private AppDriver app;

    @After
    public void close() {
        // A test that throws before assigning the driver leaves this null, so the guard keeps the
        // teardown from hiding the real failure.
        if (app != null) app.close();
    }

    private ConnectReceiverService service() {
        return app.host.service.get();
    }

    private ShadowConnectReceiver engine() {
        // Each test reads its settings map to see what the app configured in the engine, such as
        // "foreground" and "useCallback".
        return ShadowConnectReceiver.of(service());
    }

    /** What the engine tells the app, through the framework's delegate as the native library does. */
    private void engineSays(Consumer<ConnectReceiverDelegate> call) throws InterruptedException {
        // The delegate is a private field of the shadow, so it is read by reflection. The call
        // runs on the test thread, and run(300) afterwards gives the app time to show its reaction
        // before the caller asserts.
        call.accept(ReflectionHelpers.getField(engine(), "delegate"));
        app.run(300);
    }

    private String string(int id) {
        return app.activity().getString(id);
    }

    private SharedPreferences prefs() {
        // The tests read the app's stored keys from this preferences file, including
        // SHOW_BLUETOOTH_WARNING, PROBLEMATIC_DEVICE_LIST and LAST_SC_QR_CODE.
        return app.host.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private AudioManager audio() {
        return (AudioManager) app.host.app.getSystemService(Context.AUDIO_SERVICE);
    }

    private AppDriver listening(String channel) throws Exception {
        // Waits for the channel's name, taps it, waits for the channel screen and then starts
        // playback. It returns the driver so calls can be chained.
        app.untilShown(channel).click(channel).until("channel screen", () -> app.screenFragment() instanceof ChannelFragment);
        return play();
    }

    private AppDriver play() throws Exception {
        // The same button pauses when it is pressed during playback, as the Bluetooth test shows.
        // Call this only while stopped, or the wait for Playing never ends.
        app.click(app.activity().findViewById(R.id.player_sheet_play_pause_button));
        return app.until("playing", () -> playback() == ConnectTypePlayback.Playing);
    }

    private ConnectTypePlayback playback() {
        return app.activity().getCurrentPlaybackState();
    }

    private void stopped(String how) throws InterruptedException {
        app.until(how, () -> playback() == ConnectTypePlayback.Stopped);
    }

    /** An audio focus change, as the system tells the holder of the last focus request. */
    private void focus(int change) throws InterruptedException {
        // getLastAudioFocusRequest is null until the app has asked for focus, so call this only
        // after playback has started.
        shadowOf(audio()).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener().onAudioFocusChange(change);
        app.run(300);
    }

    private Notification notification() {
        // Returns the notification posted under id 237, or null when none is posted. The first
        // test asserts against null.
        return shadowOf((NotificationManager) app.host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(237);
    }

    /** The dialogs on screen. */
    private List<Dialog> dialogs() {
        // getShownDialogs keeps dialogs that have since been dismissed, so only the ones still
        // showing are kept.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
    }

    /** The one dialog on screen. */
    private AlertDialog dialog() {
        List<Dialog> shown = dialogs();
        // Fails with zero dialogs as well as with several. This is how the tests check that
        // dialogs are shown one at a time.
        assertEquals("one dialog at a time", 1, shown.size());
        return (AlertDialog) shown.get(0);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Returns null for an absent or hidden view, so a test can assert that a button is not
        // offered, as with the resume button while disconnected.
        return view == null || !view.isShown() ? null : view.getText().toString();
    }

    private String code(Enum<?> message) {
        // Each server message ends with a space and this string formatted with the enum's ordinal.
        // The expected text is therefore the message string plus code(message).
        return " " + app.activity().getString(R.string.server_msg_code_android, message.ordinal());
    }

    private void dismiss() throws InterruptedException {
        // dialog() first asserts that exactly one dialog is showing, so this fails when there is
        // nothing to dismiss.
        dialog().dismiss();
        app.run(200);
    }

    /** A Bluetooth headset as the phone's audio output. */
    private void bluetoothHeadset(String name) {
        AudioDeviceInfo buds = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        // The port's mName field is set by reflection so that the device reports the given name.
        // That name is what later lands in PROBLEMATIC_DEVICE_LIST.
        ReflectionHelpers.setField(ReflectionHelpers.getField(buds, "mPort"), "mName", name);
        shadowOf(audio()).setOutputDevices(List.of(buds));
    }

    @Test
    public void backgroundForegroundNotificationFocusAndNoisyOutput() throws Exception {
        // Without agreed() a new user first gets the Agree screen, as the lookup test in
        // QrLinkTest shows.
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).agreed().launch();
        // Stopping the activity should switch the engine to "background", and restarting it should
        // switch it back to "foreground".
        app.host.activity.pause().stop();
        app.run(200);
        assertEquals("background", engine().settings.get("foreground"));
        app.host.activity.restart().resume();
        app.run(200);
        assertEquals("foreground", engine().settings.get("foreground"));

        listening("Floor (English)");
        Notification n = notification();
        assertNotNull("playing shows the media notification", n);
        // The first notification action pauses, which leaves isPlaybackPausing true. Dismissing
        // the notification through deleteIntent stops playback fully, so the flag is false.
        n.actions[0].actionIntent.send();
        stopped("paused from the notification");
        assertTrue(service().isPlaybackPausing());
        play();
        notification().deleteIntent.send();
        stopped("stopped as the notification is dismissed");
        assertFalse(service().isPlaybackPausing());

        play();
        // A permanent focus loss stops playback. Becoming noisy only pauses it, which the pausing
        // flag tells apart.
        focus(AudioManager.AUDIOFOCUS_LOSS);
        stopped("stopped as another app takes the focus");
        play();
        app.host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        stopped("paused as the headphones come out");
        assertTrue(service().isPlaybackPausing());
    }

    @Test
    public void bluetoothWarningIsRememberedAndAnXrunDeviceLeavesTheCallbackPath() throws Exception {
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).agreed().launch();
        // The output device is set before playback starts, so the warning appears when listening
        // begins. The engine still uses the callback path at that point.
        bluetoothHeadset("Buds");
        listening("Floor (English)");
        Dialog warning = dialog();
        assertNotNull(text(warning, R.id.dialog_bt_alert_title));
        assertEquals(true, engine().settings.get("useCallback"));
        // The dismiss-and-remember button stores SHOW_BLUETOOTH_WARNING as false, so the warning
        // does not come back on the next play.
        warning.findViewById(R.id.dialog_bt_alert_button_dismiss_and_remember).performClick();
        app.run(200);
        assertFalse(warning.isShowing());
        assertFalse(prefs().getBoolean("SHOW_BLUETOOTH_WARNING", true));

        // An xrun restart records the current output device's name ("Buds") as problematic.
        engineSays(ConnectReceiverDelegate::handleStreamRestartDueToXRuns);
        assertEquals(Set.of("Buds"), prefs().getStringSet("PROBLEMATIC_DEVICE_LIST", null));
        // Pausing and then playing again starts a new stream, and only then does the engine's
        // useCallback read false for the listed device.
        app.click(app.activity().findViewById(R.id.player_sheet_play_pause_button));
        stopped("paused");
        play();
        assertEquals(false, engine().settings.get("useCallback"));
        assertTrue("the warning is not shown again", dialogs().isEmpty());
    }

    @Test
    public void anUnknownListCodeGivesItsDialogAndAnUnreachableListerItsStatusPage() throws Exception {
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).agreed().launch().untilShown("Floor (English)");
        EditText search = app.activity().findViewById(R.id.channels_edit_id_search);
        // The venue has no list under this code. IME_ACTION_DONE submits it just as the keyboard's
        // done key would.
        search.setText("99999999");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.until("a dialog", () -> !dialogs().isEmpty());
        assertEquals(string(R.string.server_msg_ch_list_id_not_found) + code(ConnectTypeServerMessage.ChannelListIdNotFound),
                text(dialog(), android.R.id.message));
        assertEquals(string(R.string.warning_note), text(dialog(), androidx.appcompat.R.id.alertTitle));
        dismiss();
        assertTrue("the public list stays", service().isCurrentListPublic());

        // With the server stopped, the lister address from the link cannot be reached, so the list
        // shows a status page instead of a dialog.
        app.server.stop();
        app.host.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sst.mc://lister/127.0.0.1")));
        app.untilShown(string(R.string.channels_status_station_IP_not_found));
    }

    @Test
    public void eachMessageGetsItsDialogOrStatusPage() throws Exception {
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).agreed().launch().untilShown("Floor (English)");
        // A server message gets the server-message title, and its text ends with the code suffix.
        engineSays(d -> d.handleServerMessage(ConnectTypeServerMessage.ClientLimitExceeded));
        assertEquals(string(R.string.channels_server_message_title), text(dialog(), androidx.appcompat.R.id.alertTitle));
        assertEquals(string(R.string.channels_limit_reached_message) + code(ConnectTypeServerMessage.ClientLimitExceeded), text(dialog(), android.R.id.message));
        dismiss();
        engineSays(d -> d.handleServerMessage(ConnectTypeServerMessage.VersionMismatch));
        assertEquals(string(R.string.qr_code_event_version_mismatch_update), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dismiss();
        // These dialogs leave the list where it is: a connected app shows no status page.
        assertTrue("connected: no status page", app.shown("Floor (English)"));
        engineSays(d -> d.handleServerMessage(ConnectTypeServerMessage.ChannelListIdInvalid));
        // The neutral button leaves the list, so it is hidden while the public list is loaded.
        assertFalse("a public list offers no leaving", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        dismiss();
        // A QR connection error offers a retry and, as its neutral button, clearing the list.
        engineSays(d -> d.handleQRCodeEvent(ConnectTypeQRCodeEvent.ConnectionError));
        assertEquals(string(R.string.retry_button), dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(string(R.string.channel_list_clear_button), dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dismiss();
        engineSays(d -> d.handleNotification(ConnectTypeNotification.DspFailure));
        assertEquals(string(R.string.random_error_restart_app), text(dialog(), android.R.id.message));
        dismiss();
        // NotFound only matters after a lister code has been given. Once the lister link is
        // followed, the same message brings the status page.
        engineSays(d -> d.handleServerMessage(ConnectTypeServerMessage.NotFound));
        assertTrue("no lister code scanned: nothing to tell", dialogs().isEmpty() && app.shown("Floor (English)"));
        app.host.activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sst.mc://lister/127.0.0.1")));
        app.run(500).untilShown("Floor (English)");
        engineSays(d -> d.handleServerMessage(ConnectTypeServerMessage.NotFound));
        app.untilShown(string(R.string.channels_status_correct_QR_not_found));
        // AppMisMatch is shown as a status page rather than a dialog.
        engineSays(d -> d.handleServerMessage(ConnectTypeServerMessage.AppMisMatch));
        assertTrue(dialogs().isEmpty());
        app.untilShown(string(R.string.channels_app_mismatch_message));
    }

    @Test
    public void dialogsComeOneAtATimeFromAQueueOfFiveWithoutBackToBackRepeats() throws Exception {
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).agreed().launch().untilShown("Floor (English)");
        // All eight events are delivered in one delegate call, before the app gets to run, so they
        // pile up behind the first dialog.
        ConnectTypeNotification[] said = {ConnectTypeNotification.ChannelUpdate, ConnectTypeNotification.DspFailure,
                ConnectTypeNotification.SwitchControlConnectionFailure, ConnectTypeNotification.SwitchControlConnectionFailure};
        ConnectTypeServerMessage[] messages = {ConnectTypeServerMessage.AccessRightRevoked, ConnectTypeServerMessage.ChannelListIdNotFound,
                ConnectTypeServerMessage.ChannelListIdAcceptanceTimeout, ConnectTypeServerMessage.ClientLimitExceeded};
        engineSays(d -> {
            for (ConnectTypeNotification n : said) d.handleNotification(n);
            for (ConnectTypeServerMessage m : messages) d.handleServerMessage(m);
        });
        List<String> seen = new ArrayList<>();
        // Each pass reads the one showing dialog and then dismisses it. Trace: ChannelUpdate shows
        // at once. Of the seven behind it, the second SwitchControlConnectionFailure repeats the
        // one before it and is left out, leaving six. Keeping the last five drops DspFailure.
        while (!dialogs().isEmpty()) {
            seen.add(text(dialog(), android.R.id.message));
            dismiss();
        }
        // the first shows at once; of the seven others (a repeat left out) the queue keeps the last five
        assertEquals(List.of(string(R.string.channel_status_channel_changed_hint), string(R.string.channels_status_establish_connection_failed_title),
                string(R.string.server_msg_access_right_revoked) + code(messages[0]),
                string(R.string.server_msg_ch_list_id_not_found) + code(messages[1]),
                string(R.string.server_msg_ch_list_id_acceptance_timeout) + code(messages[2]),
                string(R.string.channels_limit_reached_message) + code(messages[3])), seen);
    }

    @Test
    public void aFailedStaticConnectionLeavesTheChannelAndOffersResumeOnceConnectedAgainOrLeavingTheList() throws Exception {
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).agreed();
        // The stored lookup code is written before launch, so the app starts on the Expo desk
        // list.
        prefs().edit().putString("LAST_SC_QR_CODE", "EXPO-DESK").commit();
        app.launch();
        listening("Expo desk");
        // The events come in the order the engine would send them: playback stops, the connection
        // drops, then the static connection fails. The app answers by leaving the channel for the
        // list.
        engineSays(d -> {
            d.handleUpdatedPlaybackState(ConnectTypePlayback.Stopped);
            d.handleUpdatedState(ConnectTypeState.Disconnected);
            d.handleQRCodeEvent(ConnectTypeQRCodeEvent.ConnectionFailed);
        });
        assertTrue(app.screenFragment() instanceof ChannelsFragment);
        Dialog failed = dialog();
        assertEquals(string(R.string.channels_status_establish_connection_failed_title), text(failed, R.id.dialog_static_con_fail_headline));
        // The resume button is hidden while disconnected. It becomes visible once the state
        // changes to Connected.
        assertNull("no resume while disconnected", text(failed, R.id.dialog_static_con_fail_button_resume));
        engineSays(d -> d.handleUpdatedState(ConnectTypeState.Connected));
        failed.findViewById(R.id.dialog_static_con_fail_button_resume).performClick();
        app.until("back in the channel", () -> app.screenFragment() instanceof ChannelFragment);
        assertTrue(dialogs().isEmpty());

        app.back().until("list", () -> app.screenFragment() instanceof ChannelsFragment);
        engineSays(d -> d.handleQRCodeEvent(ConnectTypeQRCodeEvent.ConnectionError));
        // The neutral button of the connection-error dialog clears the static list. The public
        // list returns and the stored lookup code is removed.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        app.untilShown("Floor (English)");
        assertNull(prefs().getString("LAST_SC_QR_CODE", null));
    }

    @Test
    public void focusLossesActAsTheServiceCodesThem() throws Exception {
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).agreed().launch();
        listening("Floor (English)");
        // A duckable loss leaves playback running, a transient loss stops it, and a later focus
        // gain does not resume that stop.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals("the system ducks, playing goes on", ConnectTypePlayback.Playing, playback());
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        stopped("stopped for a call");
        focus(AudioManager.AUDIOFOCUS_GAIN);
        app.run(500);
        assertEquals("a stop is not resumed", ConnectTypePlayback.Stopped, playback());
    }

    @Test
    public void aChangedPinLeavesTheChannelAndTheListAsksForTheNewOne() throws Exception {
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).agreed().launch();
        listening("Floor (English)");
        // A PIN change leaves the channel screen. The list then opens the PIN sheet with the
        // changed-PIN hint.
        engineSays(d -> d.handleServerMessage(ConnectTypeServerMessage.PinChanged));
        app.until("list", () -> app.screenFragment() instanceof ChannelsFragment);
        app.until("the PIN sheet", () -> ((ChannelsFragment) app.screenFragment()).getCurrentPinRequest() != null);
        // The PIN sheet is itself a dialog, so it is the first entry in dialogs().
        assertEquals(string(R.string.enter_pin_incorrect_pin_changed_hint), text(dialogs().get(0), R.id.pin_sheet_text));
    }
}
