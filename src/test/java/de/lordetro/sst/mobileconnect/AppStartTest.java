/*
 * Runs the app under Robolectric through AppDriver, against a venue with its "customization" entry
 * removed, clicking through screens and waiting for each one to settle. One test takes a fresh
 * start to the channel list: splash, legal terms, list. The other starts with agreement already
 * stored and checks that each back press returns to the screen that opened the current one.
 */
package de.lordetro.sst.mobileconnect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, and back: through the app as the start launches it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private AppDriver app;

    @After
    public void close() {
        if (app != null) app.close();
    }

    @Test
    public void firstStartShowsSplashThenLegalThenTheServersChannels() throws Exception {
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).launch();
        // Checked right after launch, before the looper has run, so the splash must be the first
        // fragment shown.
        assertTrue(app.screenFragment() instanceof SplashFragment);
        app.untilShown("Agree");
        assertFalse(app.activity().findViewById(R.id.agree_button).isEnabled());
        // Only the second checkbox is ticked; that alone is enough for Agree to work here.
        app.click(app.activity().findViewById(R.id.legal_checkbox_2)).click("Agree");
        app.untilShown("Floor (English)");
        assertTrue(app.shown("Floor (Deutsch)"));
        // The same key AppDriver.agreed() seeds, so a later start with it set skips the legal
        // screen.
        assertTrue(app.host.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE)
                .getBoolean("AGREED_ON_LEGAL_TERMS", false));
    }

    @Test
    public void backLeavesChannelGroupSettingsAndOnboardingToWhereTheyCameFrom() throws Exception {
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).agreed().launch().untilShown("Floor (English)");
        app.click("Floor (English)").until("channel screen", () -> app.screenFragment() instanceof ChannelFragment);
        app.back().until("list", () -> app.screenFragment() instanceof ChannelsFragment);

        app.click(app.activity().findViewById(R.id.channels_settings_button))
                .until("settings", () -> app.screenFragment() instanceof SettingsFragment);
        app.click(app.activity().findViewById(R.id.settings_onboarding_button))
                .until("onboarding", () -> app.screenFragment() instanceof OnboardingFragment);
        app.back().until("settings again", () -> app.screenFragment() instanceof SettingsFragment);
        app.back().until("list again", () -> app.screenFragment() instanceof ChannelsFragment);
        app.untilShown("Floor (English)");
    }
}
