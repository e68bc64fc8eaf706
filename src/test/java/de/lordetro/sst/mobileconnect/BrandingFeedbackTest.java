/*
 * Drives the app under Robolectric to check four things: venue branding, the memory behind the
 * onboarding's "Don't show again", the feedback sheet after long streams, and how the data-sharing
 * choice switches Firebase collection. Each test writes a venue variant and, to stand for an
 * earlier run, seeds the "MainActivity" preferences before launch. It then clicks through and
 * waits with AppDriver.until. Stream length comes from advancing ShadowSystemClock while a channel
 * plays. The app's Analytics events are captured by a measurement listener as "name key=value"
 * strings that tests wait for or compare.
 */
package de.lordetro.sst.mobileconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lordetro.connect.connectframework.ConnectTypePlayback;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import stubs.connect.ConnectServer;

/**
 * Server branding, feedback, analytics: through the app as the start launches it, against the stand-in
 * server. MainActivity's clock (System.currentTimeMillis, which times streams) is the host's, so that a test can let
 * a stream run for minutes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "de.lordetro.sst.mobileconnect.MainActivity")
public class BrandingFeedbackTest {
    /**
     * The venue's branding object; a venue without it makes the app use its default look.
     */
    private static final String CUSTOMIZATION = "customization";
    private AppDriver app;
    /**
     * Set only when a test starts a second server; null otherwise, so close() skips it.
     */
    private ConnectServer other;

    @After
    public void close() {
        if (app != null) app.close();
        if (other != null) other.stop();
    }

    private SharedPreferences prefs() {
        return app.host.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private <T extends View> T view(int id) {
        return app.activity().findViewById(id);
    }

    /**
     * Null when the background is not a plain ColorDrawable, so assertNotEquals against a brand
     * colour also passes for a default background of another kind.
     */
    private Integer background(int id) {
        Drawable d = view(id).getBackground();
        return d instanceof ColorDrawable ? ((ColorDrawable) d).getColor() : null;
    }

    private AppDriver settings() throws InterruptedException {
        // Needs the channel list on screen, since its settings button opens the settings.
        return app.click(view(R.id.channels_settings_button)).until("settings", () -> app.screenFragment() instanceof SettingsFragment);
    }

    private static String venueWithout(String key) throws Exception {
        return AppDriver.venue(v -> v.remove(key));
    }

    /** The example venue, with this value in its customization. */
    private static String venueWith(String key, String value) throws Exception {
        // JSONException is checked and a Consumer cannot throw it, so it is rethrown unchecked;
        // the example venue must already hold a customization object.
        return AppDriver.venue(v -> {
            try {
                v.getJSONObject("customization").put(key, value);
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void theServersBrandingColoursTheScreensAndAnEmptyOneRestoresTheDefault() throws Exception {
        // A "dark" font colour is what gives the black headlines asserted below; without branding
        // they are white.
        app = new AppDriver(venueWith("primaryFontColor", "dark"))
                .agreed().launch().untilShown("Welcome to Example Hall");
        // The first onboarding page never offers "Don't show again"; the next page does, but only
        // when onboarding comes at start, not when opened from settings.
        assertFalse(app.shown("Don't show again"));
        assertEquals(Integer.valueOf(0xFFF5A623), background(R.id.custom_onboard_divider));
        app.click(view(R.id.custom_onboard_next_button)).untilShown("Ask a question");
        assertTrue(app.shown("Don't show again"));
        app.click("Continue").untilShown("Floor (English)");
        assertEquals(Integer.valueOf(0xFF0E2A47), background(R.id.channels_view));
        assertEquals(Color.BLACK, ((TextView) view(R.id.channels_headline)).getCurrentTextColor());
        // A 48-pixel bitmap shows that the server's logo was loaded; with branding gone the logo
        // is no longer a BitmapDrawable.
        assertEquals(48, ((BitmapDrawable) ((ImageView) view(R.id.channels_logo)).getDrawable()).getBitmap().getWidth());

        settings();
        assertEquals(Integer.valueOf(0xFF0E2A47), background(R.id.settings_background));
        assertEquals(Color.BLACK, ((TextView) view(R.id.settings_name)).getCurrentTextColor());
        app.click("About this event").untilShown("Welcome to Example Hall");
        app.click(view(R.id.custom_onboard_next_button)).untilShown("Ask a question");
        assertFalse("not from settings", app.shown("Don't show again"));
        app.click("Continue").until("settings", () -> app.screenFragment() instanceof SettingsFragment);

        // the listener points the app at another server, one without branding
        other = ConnectServer.start(venueWithout(CUSTOMIZATION), 0);
        // Only the port changes; the address typed into the dialog below supplies the host, so the
        // app reaches the other server.
        System.setProperty(ConnectServer.PORT, String.valueOf(other.port()));
        view(R.id.settings_version).performLongClick();
        app.run(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText("127.0.0.1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The custom onboarding button hiding is the sign that settings were redrawn from the
        // venue without branding.
        app.until("default settings", () -> !view(R.id.settings_custom_onboarding_button).isShown());
        assertNotEquals(Integer.valueOf(0xFF0E2A47), background(R.id.settings_background));
        app.back().untilShown("Floor (English)");
        assertNotEquals(Integer.valueOf(0xFF0E2A47), background(R.id.channels_view));
        assertEquals(Color.WHITE, ((TextView) view(R.id.channels_headline)).getCurrentTextColor());
        assertFalse(((ImageView) view(R.id.channels_logo)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void dontShowAgainIsRememberedForThatOnboardingIdInARingOfFive() throws Exception {
        app = new AppDriver().agreed();
        // Seeds a full ring: five stored ids with the index at 0, so the next saved id overwrites
        // slot 0 and moves the index to 1.
        SharedPreferences.Editor earlier = prefs().edit().putInt("BORING_ONBOARDING_INDEX", 0);
        for (int i = 0; i < 5; i++) earlier.putString("BORING_ONBOARDING_ID_" + i, "old-" + i);
        earlier.commit();
        app.launch().untilShown("Welcome to Example Hall");
        app.click(view(R.id.custom_onboard_next_button)).click("Don't show again").untilShown("Floor (English)");
        // The example venue's onboarding id replaced "old-0" in slot 0.
        assertEquals("example-hall-1", prefs().getString("BORING_ONBOARDING_ID_0", null));
        assertEquals(1, prefs().getInt("BORING_ONBOARDING_INDEX", 0));

        app.close();
        app = new AppDriver().launch();
        // With the id remembered there is no welcome text to wait for, so the wait is on the
        // branded list; the extra 500 ms gives a late welcome time to appear.
        app.until("branding", () -> app.screenFragment() instanceof ChannelsFragment
                && Integer.valueOf(0xFF0E2A47).equals(background(R.id.channels_view)));
        app.run(500);
        assertFalse(app.shown("Welcome to Example Hall"));

        app.close(); // the oldest id made room
        // "old-0" was dropped from the ring, so a venue with that id gets its onboarding again.
        app = new AppDriver(venueWith("onboardingId", "old-0"))
                .launch().untilShown("Welcome to Example Hall");
    }

    /** The first channel opened, listened to for this long, and stopped. */
    private void listen(int seconds) throws InterruptedException {
        // The channel button plays and stops alike; the closing run lets the stop's follow-ups,
        // such as the sheet and the event, arrive.
        play(seconds);
        app.click(view(R.id.channel_al_button)).until("stopped", () -> app.activity().getCurrentPlaybackState() == ConnectTypePlayback.Stopped);
        app.run(200);
    }

    private void play(int seconds) throws InterruptedException {
        // Opens the first channel only when not already on a channel screen, so calls in a row
        // reuse the open one.
        if (!(app.screenFragment() instanceof ChannelFragment)) {
            app.click("Floor (English)").until("channel screen", () -> app.screenFragment() instanceof ChannelFragment);
        }
        app.click(view(R.id.channel_al_button)).until("playing", () -> app.activity().getCurrentPlaybackState() == ConnectTypePlayback.Playing);
        // The stream is timed on the clock moved here, so 101 seconds gives the event "stream
        // duration=101" with no real wait.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }

    private List<String> events() {
        List<String> events = new CopyOnWriteArrayList<>();
        // Keeps only events whose origin is "app" and drops parameters starting with "_", e.g.
        // "feedback" with experience good becomes "feedback experience=good"; the copy-on-write
        // list lets tests read it while the listener adds.
        AppMeasurementSdk.getInstance(app.host.app).registerOnMeasurementEventListener((origin, name, params, time) -> {
            if (origin.equals("app")) events.add(name + params.keySet().stream().filter(k -> !k.startsWith("_"))
                    .map(k -> " " + k + "=" + params.get(k)).reduce("", String::concat));
        });
        return events;
    }

    @Test
    public void afterTheThirdLongStreamTheSheetAsksAndGoodLeadsToTheReview() throws Exception {
        app = new AppDriver(venueWithout(CUSTOMIZATION)).agreed().stored("SHARE_USER_DATA", true);
        // With a count of 2, the next stream over 100 seconds is the third and brings the sheet.
        prefs().edit().putInt("STREAM_COUNT", 2).commit(); // two long streams on earlier starts
        app.launch().untilShown("Floor (English)");
        List<String> events = events();
        listen(101);
        assertTrue(app.shown("How was it?"));
        app.click(view(R.id.feedback_good)).until("thanks", () -> "Thank you for your feedback.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.shown("How was it?"));
        // The events come in asynchronously, so the test waits for them instead of checking once.
        app.until("events", () -> events.contains("stream duration=101") && events.contains("feedback experience=good"));
    }

    @Test
    public void onlyStreamsOverAHundredSecondsCountAndDontShowAgainStopsTheSheetForGood() throws Exception {
        app = new AppDriver(venueWithout(CUSTOMIZATION)).agreed().stored("SHARE_USER_DATA", true);
        // From 1: the first 101-second stream makes 2 (no sheet), 100 seconds does not count, and
        // the next 101-second stream is the third.
        prefs().edit().putInt("STREAM_COUNT", 1).commit();
        app.launch().untilShown("Floor (English)");
        listen(101);
        assertFalse("the second", app.shown("How was it?"));
        listen(100);
        assertFalse("too short", app.shown("How was it?"));
        play(101); // and leave the channel, which stops it: the list asks
        // Once the channel screen is left, the sheet appears on the list instead.
        app.back().back().until("list", () -> app.screenFragment() instanceof ChannelsFragment).untilShown("How was it?");
        app.click("Don't show again");
        assertFalse(prefs().getBoolean("ASK_FOR_FEEDBACK", true));

        app.close();
        // The count is set so the next long stream would be the third; the stored ASK_FOR_FEEDBACK
        // false must still keep the sheet away.
        prefs().edit().putInt("STREAM_COUNT", 2).commit();
        app = new AppDriver(venueWithout(CUSTOMIZATION)).launch().untilShown("Floor (English)");
        listen(101);
        assertFalse(app.shown("How was it?"));
    }

    /** Whether Firebase collects: Crashlytics says so, and Analytics passes an event on (only then). */
    private boolean collecting(List<String> events) throws InterruptedException {
        // A probe left from an earlier call is removed first, so only a fresh one counts. It is
        // then waited for for up to a second and removed again, so events keeps only the app's own
        // entries.
        events.remove("probe");
        FirebaseAnalytics.getInstance(app.host.app).logEvent("probe", null);
        for (int i = 0; i < 10 && !events.contains("probe"); i++) app.run(100);
        // Crashlytics and Analytics must switch together; a mismatch fails here.
        assertEquals(events.contains("probe"), FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        return events.remove("probe");
    }

    @Test
    public void sharingSwitchesFirebaseCollectionAndTheAppsEventsWithIt() throws Exception {
        app = new AppDriver(venueWithout(CUSTOMIZATION));
        prefs().edit().putInt("STREAM_COUNT", 2).commit();
        // Not agreed yet, so the legal screen appears and sharing has not been chosen.
        app.launch().untilShown("Agree");
        // Firebase's state outlives a test here; a new process starts as the manifest says, without collection
        FirebaseAnalytics.getInstance(app.host.app).setAnalyticsCollectionEnabled(false);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        List<String> events = events();
        assertFalse(collecting(events));
        // Ticking the first checkbox as well turns sharing on, and collection follows once agreed.
        app.click(view(R.id.legal_checkbox_1)).click(view(R.id.legal_checkbox_2)).click("Agree").untilShown("Floor (English)");
        assertTrue(collecting(events));
        settings().click("Give feedback").click(view(R.id.feedback_bad));
        assertEquals("Thank you for your feedback.", ShadowToast.getTextOfLatestToast());
        app.until("feedback event", () -> events.contains("feedback experience=bad"));

        // Unticking sharing in the privacy screen must both store false and stop collection.
        app.click(view(R.id.settings_privacy)).click("Share anonymous usage data").back();
        assertFalse(prefs().getBoolean("SHARE_USER_DATA", true));
        assertFalse(collecting(events));
        app.back().untilShown("Floor (English)");
        listen(101);
        assertFalse("no stream counts without sharing", app.shown("How was it?"));
        // With sharing off, the 101-second stream logs nothing and is not counted; probes were
        // removed, so only the earlier feedback event remains.
        assertEquals(List.of("feedback experience=bad"), events);

        app.back().untilShown("Floor (English)");
        settings().click(view(R.id.settings_privacy)).click("Share anonymous usage data").back();
        // Ticking sharing again turns collection back on.
        assertTrue(collecting(events));
    }
}
