/*
 * Tests the legal consent screen, the legal sheet, settings and onboarding through AppDriver,
 * starting from the example venue or from one with its "customization" removed. They tap links,
 * rows and dialogs, then check the preferences in the "MainActivity" file, the HTML loaded into
 * the sheet's WebView and the theme's background colour. Some tests change the default Locale to
 * check which language the legal pages use, and @After restores the Locale captured when the class
 * loaded. Tests that close and relaunch check what a new start keeps.
 */
package de.lordetro.sst.mobileconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Legal consent, settings, onboarding: through the app as the start launches it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LegalSettingsTest {
    /**
     * Captured once at class load, before any test changes the default.
     */
    private static final Locale LOCALE = Locale.getDefault();
    private AppDriver app;

    @After
    public void close() {
        if (app != null) app.close();
        // Restored after every test, including failed ones, so a German or French default cannot
        // leak into later tests.
        Locale.setDefault(LOCALE);
    }

    private SharedPreferences prefs() {
        return app.host.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private View view(int id) {
        return app.activity().findViewById(id);
    }

    /** A tap on the link with this text in the legal screen's text. */
    private void tapLink(String link) throws InterruptedException {
        TextView text = (TextView) view(R.id.legal_text_view_2);
        Spanned spanned = (Spanned) text.getText();
        // Compares the text under each clickable span with the link and calls its onClick
        // directly, without locating the span on screen.
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(link)) {
                span.onClick(text);
                app.run(100);
                return;
            }
        }
        // Fails when no span carries exactly this text.
        throw new AssertionError("no link " + link);
    }

    /** The page the legal sheet shows: its style sheet and content. */
    private String sheet() {
        // The data of the last loadDataWithBaseURL call. The tests look for "notnight/style.css"
        // or "legal/night/style.css" in it to tell which design the sheet uses.
        return shadowOf((WebView) view(R.id.sheetWebView)).getLastLoadDataWithBaseURL().data;
    }

    private AlertDialog dialog() {
        // Casts the latest dialog, so it throws if that dialog is not an appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private int themeBackground() {
        TypedValue value = new TypedValue();
        // Resolves colorBackground through the activity's current theme, so it changes once a new
        // design is applied.
        app.activity().getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }

    private AppDriver settings() throws InterruptedException {
        return app.click(view(R.id.channels_settings_button)).until("settings", () -> app.screenFragment() instanceof SettingsFragment);
    }

    /** The design dialog's row with this text, tapped. */
    private void chooseDesign(String design) throws InterruptedException {
        app.click("Design");
        ListView rows = dialog().getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            // There is no break, so every matching row is clicked. If no row matches, nothing is
            // clicked and nothing fails here.
            if (rows.getItemAtPosition(i).equals(design)) shadowOf(rows).performItemClick(i);
        }
        app.run(100);
    }

    @Test
    public void firstStartAsksForConsentShowsTheLegalPagesAndIsNotAskedAgain() throws Exception {
        // Without agreed() the launch stops at the consent screen.
        app = new AppDriver().launch().untilShown("Agree"); // the example venue: its own onboarding waits for the consent
        tapLink("Licenses");
        // Passes the page as the failure message, so a mismatch shows what was loaded.
        assertTrue(sheet(), sheet().contains("notnight/style.css") && sheet().contains("<h1>Licenses</h1>"));
        app.click("Licenses of the libraries");
        assertEquals(OssLicensesMenuActivity.class.getName(), shadowOf(app.host.app).getNextStartedActivity().getComponent().getClassName());
        tapLink("Privacy Policy");
        assertTrue(sheet().contains("<h1>Privacy Policy</h1>"));
        assertFalse(view(R.id.legal_sheet_android_licenses_container).isShown());
        app.back();
        assertTrue(app.screenFragment() instanceof LegalFragment);

        // Both boxes ticked, so agreeing also stores SHARE_USER_DATA as true. The second box alone
        // is the one Agree requires.
        app.click(view(R.id.legal_checkbox_1)).click(view(R.id.legal_checkbox_2)).click("Agree");
        assertTrue(prefs().getBoolean("AGREED_ON_LEGAL_TERMS", false));
        assertTrue(prefs().getBoolean("SHARE_USER_DATA", false));
        app.untilShown("Welcome to Example Hall").click(view(R.id.custom_onboard_next_button))
                .click(view(R.id.custom_onboard_continue_button)).untilShown("Floor (English)");

        app.close(); // the next start goes past the consent, to the list (or the venue's onboarding again)
        // The consent is kept in the preferences, so the relaunch goes straight to the venue's
        // onboarding.
        app = new AppDriver().launch().untilShown("Welcome to Example Hall");
        app.click(view(R.id.custom_onboard_next_button)).click(view(R.id.custom_onboard_continue_button)).untilShown("Floor (English)");
    }

    @Test
    public void agreeNeedsTheRequiredBoxAndTheLegalPagesComeInTheDeviceLanguageElseEnglish() throws Exception {
        // With "customization" removed there is no venue onboarding, so Agree leads straight to
        // the list.
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).launch().untilShown("Agree");
        // The Locale is changed before each link tap. German and French get their own pages, while
        // Italian falls back to English.
        Locale.setDefault(Locale.GERMAN);
        tapLink("Privacy Policy");
        assertTrue(sheet(), sheet().contains("<h1>Datenschutzerklärung</h1>"));
        Locale.setDefault(Locale.FRENCH);
        tapLink("Licenses");
        assertTrue(sheet().contains("<h1>Licences</h1>"));
        Locale.setDefault(Locale.ITALIAN);
        tapLink("Privacy Policy");
        assertTrue(sheet().contains("<h1>Privacy Policy</h1>"));
        app.back();

        View agree = view(R.id.agree_button);
        app.click(view(R.id.legal_checkbox_1));
        // Box 1 alone does not enable Agree.
        assertFalse(agree.isEnabled());
        app.click(view(R.id.legal_checkbox_2));
        assertTrue(agree.isEnabled());
        assertEquals(1f, agree.getAlpha(), 0f);
        app.click(view(R.id.legal_checkbox_2));
        assertFalse(agree.isEnabled());
        // The disabled button is dimmed to 0.4 alpha and goes back to 1 when enabled.
        assertEquals(0.4f, agree.getAlpha(), 0f);
        // Box 1 is unticked and box 2 ticked, so consent is stored without sharing data.
        app.click(view(R.id.legal_checkbox_1)).click(view(R.id.legal_checkbox_2)).click("Agree").untilShown("Floor (English)");
        assertTrue(prefs().getBoolean("AGREED_ON_LEGAL_TERMS", false));
        assertFalse(prefs().getBoolean("SHARE_USER_DATA", true));
    }

    @Test
    public void settingsStoreEachChoiceAndApplyTheDesignWhenLeft() throws Exception {
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).agreed().launch().untilShown("Floor (English)");
        // The day background is captured before any design change, for the comparisons below.
        int day = themeBackground();
        settings();
        app.untilShown("Version 6.3.0 (standin-1.0)");
        assertFalse(view(R.id.settings_custom_onboarding_button).isShown());

        chooseDesign("Dark");
        assertTrue(prefs().getBoolean("DARK_MODE", false));
        assertFalse(prefs().getBoolean("DARK_MODE_FOLLOW_SYSTEM", true));
        // The choice is stored at once, but the theme stays until settings are left.
        assertEquals("applied only when settings are left", day, themeBackground());

        app.click("Start listening at once");
        assertTrue(prefs().getBoolean("AUTOPLAY", false));

        app.click(view(R.id.settings_imprint));
        assertTrue(sheet().contains("<h1>Imprint</h1>"));
        assertFalse(view(R.id.legal_sheet_data_sharing_option_container).isShown());
        app.back().click(view(R.id.settings_licenses));
        app.click("Licenses of the libraries");
        assertEquals(OssLicensesMenuActivity.class.getName(), shadowOf(app.host.app).getNextStartedActivity().getComponent().getClassName());
        app.back().click(view(R.id.settings_privacy));
        assertTrue(sheet().contains("legal/night/style.css") && sheet().contains("<h1>Privacy Policy</h1>"));
        app.click("Share anonymous usage data");
        // The toggle is held until the sheet closes, so the key is still absent here.
        assertFalse("stored when the sheet closes", prefs().contains("SHARE_USER_DATA"));
        app.back();
        assertTrue(prefs().getBoolean("SHARE_USER_DATA", false));

        app.click("Give feedback");
        assertTrue(app.shown("How was it?"));
        assertFalse(app.shown("Don't show again"));
        // 600 ms lets the sheet finish sliding before the fragment is checked.
        app.back().run(600); // the sheet slides away
        assertTrue(app.screenFragment() instanceof SettingsFragment);

        app.back().untilShown("Floor (English)");
        assertNotEquals(day, themeBackground());
    }

    @Test
    public void theDesignDialogStoresEachChoiceAndShowsTheStoredOne() throws Exception {
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).agreed().launch().untilShown("Floor (English)");
        settings();
        chooseDesign("Light");
        assertFalse(prefs().getBoolean("DARK_MODE", true));
        assertFalse(prefs().getBoolean("DARK_MODE_FOLLOW_SYSTEM", true));
        app.back().untilShown("Floor (English)");
        settings().click("Design");
        // "Light" is row 1 and "Dark" is row 0, as checked after the relaunch.
        assertEquals(1, dialog().getListView().getCheckedItemPosition());
        dialog().dismiss();
        chooseDesign("Like the system");
        // "Like the system" removes DARK_MODE rather than storing it as false.
        assertFalse(prefs().contains("DARK_MODE"));
        assertTrue(prefs().getBoolean("DARK_MODE_FOLLOW_SYSTEM", false));
        chooseDesign("Dark");
        app.back().untilShown("Floor (English)");
        int dark = themeBackground();

        app.close(); // the next start comes up in the stored design
        // There is no agreed() here, yet the list shows because the consent stored earlier is
        // kept.
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).launch().untilShown("Floor (English)");
        assertEquals(dark, themeBackground());
        settings().click("Design");
        assertEquals(0, dialog().getListView().getCheckedItemPosition());
    }

    /** The backend-IP dialog (a long press on the version): an IP as typed, with OK. */
    private void backendIp(String ip) throws InterruptedException {
        // A long press on the version opens the backend-IP dialog.
        view(R.id.settings_version).performLongClick();
        app.run(100);
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText(ip);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 300 ms gives the toast time to appear before the caller reads it.
        app.run(300);
    }

    @Test
    public void theBackendIpDialogTakesOnlyAnIpAndAnEmptyOneForgetsIt() throws Exception {
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).agreed().launch().untilShown("Floor (English)");
        settings();
        // An out-of-range octet and a host name are both rejected with the invalid toast, and the
        // forced IP stays empty.
        for (String invalid : new String[] {"256.1.1.1", "example.org"}) {
            backendIp(invalid);
            assertEquals(invalid, app.activity().getString(R.string.settings_backend_ip_invalid), ShadowToast.getTextOfLatestToast());
            assertEquals("", app.host.service.get().getForcedBackendIP());
        }
        backendIp("127.0.0.1");
        assertEquals(app.activity().getString(R.string.settings_backend_ip_valid), ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1", app.host.service.get().getForcedBackendIP());
        app.back().untilShown("Floor (English)");
        settings();
        // An empty entry clears the address stored before.
        backendIp("");
        assertEquals("", app.host.service.get().getForcedBackendIP());
    }

    @Test
    public void onboardingStepsThroughFourPagesAndLeavesToWhereItCameFrom() throws Exception {
        app = new AppDriver(AppDriver.venue(v -> v.remove("customization"))).agreed().launch().untilShown("Floor (English)");
        settings().click("How it works").until("onboarding", () -> app.screenFragment() instanceof OnboardingFragment);
        assertTrue(app.shown("Welcome"));
        // The first page has no back button.
        assertFalse(view(R.id.back_button).isShown());
        String[] headlines = {"Join the Wi-Fi", "Adjust the sound", "Talk"};
        // Three Next taps step through pages two to four.
        for (String headline : headlines) app.click("Next").untilShown(headline);
        // The last page hides both the dots and Next.
        assertFalse(view(R.id.onboard_dots).isShown());
        assertFalse(view(R.id.next_button).isShown());
        app.click("Back").untilShown("Adjust the sound");
        assertTrue(view(R.id.onboard_dots).isShown());
        // The system back also steps back one page, like the Back button.
        app.back().untilShown("Join the Wi-Fi");
        app.click("Next").untilShown("Adjust the sound").click("Next").untilShown("Talk").click("Continue").until("settings", () -> app.screenFragment() instanceof SettingsFragment);
        app.click("How it works").until("onboarding", () -> app.screenFragment() instanceof OnboardingFragment);
        // Back on the first page leaves onboarding to settings, where it came from.
        app.back().until("settings", () -> app.screenFragment() instanceof SettingsFragment);
    }
}
