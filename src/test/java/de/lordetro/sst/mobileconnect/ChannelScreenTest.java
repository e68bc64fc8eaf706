/*
 * Drives the channel screen end to end: each test builds the venue from ChannelListTest.venue,
 * optionally edited by a lambda, launches the app, opens a channel from the list and checks
 * playback, the player sheet, the media notification, the caption feeds and the clarity/input-gain
 * setter. The helpers read state from the activity, from Robolectric's notification shadow and
 * from the ShadowConnectReceiver of the running service. Waits go through app.until where
 * possible. The driver sits in a field so the @After hook can close it, and a test that closes it
 * itself nulls the field.
 */
package de.lordetro.sst.mobileconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.lordetro.connect.connectframework.ConnectTypePlayback;

import de.lordetro.sst.mobileconnect.ui.DraggablePHASetterView;

import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.connect.ShadowConnectReceiver;

/** The channel screen: through the app as the start launches it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChannelScreenTest {
    /**
     * Null until start assigns it, and null again after a test has closed the app itself.
     */
    private AppDriver app;

    @After
    public void close() {
        // The null check covers a test that failed before start ran and the last test, which
        // closes the app on its own to read what was written on close.
        if (app != null) app.close();
    }

    /**
     * Returns the driver before launch so callers can chain stored(...) preferences first, as most
     * tests do with ASK_FOR_AUTOPLAY.
     */
    private AppDriver start(Consumer<JSONObject> change) throws Exception {
        app = new AppDriver(ChannelListTest.venue(change)).agreed();
        return app;
    }

    private void open(String channel) throws Exception {
        // Waits for the list row before clicking, then for a ChannelFragment that shows the name,
        // so the list row itself does not count as arrival.
        app.untilShown(channel).click(channel)
                .until(channel, () -> app.screenFragment() instanceof ChannelFragment && app.shown(channel));
    }

    private View view(int id) {
        return app.activity().findViewById(id);
    }

    private ConnectTypePlayback playback() {
        return app.activity().getCurrentPlaybackState();
    }

    private int sheet() {
        return BottomSheetBehavior.from(view(R.id.player_sheet)).getState();
    }

    private void listen() throws InterruptedException {
        app.click(view(R.id.channel_al_button));
        untilPlaying();
    }

    private void untilPlaying() throws InterruptedException {
        // All three conditions are needed because the sheet stays hidden right after the click and
        // only appears once the stream plays.
        app.until("playing with the sheet open", () -> playback() == ConnectTypePlayback.Playing
                && view(R.id.player_sheet).isShown() && sheet() == BottomSheetBehavior.STATE_EXPANDED);
    }

    /** The media notification's title and first action, or null. */
    private String notification() {
        NotificationManager nm = (NotificationManager) app.host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Null when nothing is posted, which the tests use to check that stopping removes the
        // notification.
        if (all.isEmpty()) return null;
        Notification n = all.get(0);
        // Only the first notification is read. While playing "Floor (Deutsch)" this gives "Floor
        // (Deutsch) / Pause", and with no actions it gives "Floor (Deutsch) / ".
        return n.extras.getString(Notification.EXTRA_TITLE) + " / " + (n.actions == null ? "" : n.actions[0].title);
    }

    private ShadowConnectReceiver engine() {
        return ShadowConnectReceiver.of(app.host.service.get());
    }

    private String pha() {
        // Joins the two values the engine last received as clarity/inputGain, for example "5/2" on
        // a fresh start.
        return engine().settings.get("clarity") + "/" + engine().settings.get("inputGain");
    }

    private DraggablePHASetterView setter() {
        ViewGroup grid = (ViewGroup) view(R.id.player_sheet_grid_container);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof DraggablePHASetterView) return (DraggablePHASetterView) grid.getChildAt(i);
        }
        // Fails with a readable message instead of a later NullPointerException when the grid
        // holds no setter.
        throw new AssertionError("no clarity setter in the player sheet");
    }

    /** A drag of the setter by this much, as a finger does it (down on its centre, a move, up); the values sent while moving. */
    private String drag(float dx, float dy) throws InterruptedException {
        View setter = setter();
        // The same half-width serves as both x and y of the touch point.
        float c = setter.getWidth() / 2f;
        touch(setter, MotionEvent.ACTION_DOWN, c, c);
        touch(setter, MotionEvent.ACTION_MOVE, c + dx, c + dy);
        // 200 ms lets the values sent during the move reach the engine before they are read.
        app.run(200);
        // Read before the finger lifts, because a release near the neutral point snaps the values
        // back.
        String moving = pha();
        touch(setter, MotionEvent.ACTION_UP, c + dx, c + dy);
        // 600 ms after the up lets the snap-back or the final send settle before the caller reads
        // pha().
        app.run(600);
        return moving;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Unlike the coordinate overload, this one takes explicit down and event times at a fixed
     * point, so tap timing can be controlled.
     */
    private static void touch(View v, long down, long at, int action) {
        MotionEvent e = MotionEvent.obtain(down, at, action, 10, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        // Two 50 ms taps whose downs are 150 ms apart, within the platform's default double-tap
        // timeout of 300 ms.
        touch(v, t, t, MotionEvent.ACTION_DOWN);
        touch(v, t, t + 50, MotionEvent.ACTION_UP);
        touch(v, t + 150, t + 150, MotionEvent.ACTION_DOWN);
        touch(v, t + 150, t + 200, MotionEvent.ACTION_UP);
    }

    /** An id typed into the list's search, then Done. */
    private void searchFor(String id) throws InterruptedException {
        EditText search = app.activity().findViewById(R.id.channels_edit_id_search);
        search.requestFocus();
        search.setText(id);
        // Lets the text change be processed before Done submits it.
        app.run(100);
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private SharedPreferences prefs() {
        return app.host.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    private void peaksUntil(String what, float level) throws InterruptedException {
        // A 0.02 tolerance because the peak is a float that need not hit the level exactly.
        app.until(what, () -> Math.abs(app.activity().getNextPeak() - level) < 0.02f);
    }

    @Test
    public void listeningPlaysWithItsNotificationPausesAndStops() throws Exception {
        // With ASK_FOR_AUTOPLAY stored as false the autoplay popup stays out of the way.
        start(v -> {}).stored("ASK_FOR_AUTOPLAY", false).launch();
        open("Floor (Deutsch)");
        View al = view(R.id.channel_al_button);
        // performClick followed by immediate asserts checks the state before the stream starts:
        // the button is activated and already reads Pause while the sheet is still hidden.
        al.performClick();
        assertTrue(al.isActivated());
        assertFalse("the sheet waits for the stream", view(R.id.player_sheet).isShown());
        assertEquals("Pause", view(R.id.player_sheet_play_pause_button).getContentDescription());
        untilPlaying();
        assertEquals("Floor (Deutsch) / Pause", notification());
        peaksUntil("the waveform's peaks at the channel's level", 0.4f);

        SeekBar volume = (SeekBar) view(R.id.player_sheet_volume_slider);
        AudioManager audio = (AudioManager) app.host.app.getSystemService(Context.AUDIO_SERVICE);
        // Because the slider's max equals the music stream's max, progress maps one to one onto
        // the stream volume, so progress 3 gives volume 3.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        volume.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        app.click(view(R.id.player_sheet_play_pause_button));
        // Pausing reports Stopped, yet the sheet stays shown, unlike the full stop further down.
        app.until("paused", () -> playback() == ConnectTypePlayback.Stopped);
        assertEquals("Play", view(R.id.player_sheet_play_pause_button).getContentDescription());
        assertTrue(view(R.id.player_sheet).isShown());
        peaksUntil("no peaks while paused", 0f);
        app.click(view(R.id.player_sheet_play_pause_button));
        untilPlaying();
        assertEquals("Pause", view(R.id.player_sheet_play_pause_button).getContentDescription());

        // The channel button stops completely: it is deactivated, the sheet is hidden and the
        // notification is removed.
        app.click(al).until("stopped", () -> playback() == ConnectTypePlayback.Stopped);
        assertFalse(al.isActivated());
        assertFalse(view(R.id.player_sheet).isShown());
        assertNull(notification());
        app.back().until("the list", () -> app.screenFragment() instanceof ChannelsFragment);
    }

    @Test
    public void theFirstStartAsksForAutoplayWhichPlaysASingleChannelListByItself() throws Exception {
        // No stored ASK_FOR_AUTOPLAY, so the first listen asks about autoplay.
        start(v -> {}).launch();
        app.untilShown("Floor (English)");
        // This id leads to a list with a single channel, which opens by itself.
        searchFor("12345678");
        app.until("the single channel opened", () -> app.screenFragment() instanceof ChannelFragment && app.shown("Board meeting"));
        app.run(500);
        assertEquals("autoplay is off", ConnectTypePlayback.Stopped, playback());

        listen();
        assertTrue(view(R.id.channel_autoplay_popup).isShown());
        app.click(view(R.id.channel_autoplay_check));
        assertEquals("Autoplay on", ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.channel_autoplay_popup).isShown());
        // Ticking the popup stores AUTOPLAY and clears ASK_FOR_AUTOPLAY, so a later start neither
        // asks again nor waits for a tap.
        assertTrue(prefs().getBoolean("AUTOPLAY", false));
        assertFalse(prefs().getBoolean("ASK_FOR_AUTOPLAY", true));

        app.click(view(R.id.channel_al_button)).until("stopped", () -> playback() == ConnectTypePlayback.Stopped);
        app.back().until("the private list", () -> app.screenFragment() instanceof ChannelsFragment);
        // Clearing the connection returns to the public list. The same search then plays at once,
        // without the popup, because autoplay is now on.
        app.click(view(R.id.channels_clear_connection_button)).untilShown("Floor (English)");
        searchFor("12345678");
        untilPlaying();
        assertEquals("Board meeting / Pause", notification());
        assertFalse(view(R.id.channel_autoplay_popup).isShown());
    }

    @Test
    public void aChannelAtItsStreamingLimitRefusesToPlayWithTheServersMessage() throws Exception {
        start(v -> {
            // Only the German channel is at StreamingLimit. The English one carries CtrlConnLimit
            // and still plays.
            ChannelListTest.set(ChannelListTest.node(v, "c-de"), "status", "StreamingLimit");
            ChannelListTest.set(ChannelListTest.node(v, "c-en"), "status", "CtrlConnLimit");
        }).stored("ASK_FOR_AUTOPLAY", false).launch();
        open("Floor (Deutsch)");
        // 500 ms gives the refusal time to arrive and raise its dialog.
        app.click(view(R.id.channel_al_button)).run(500);
        assertTrue(dialogMessage().startsWith("The server has reached its limit of streams."));
        assertFalse(view(R.id.channel_al_button).isActivated());
        assertFalse(view(R.id.player_sheet).isShown());
        assertEquals(ConnectTypePlayback.Stopped, playback());
        assertNull(notification());

        // Dismissed first so the back press reaches the screen, not the dialog.
        ShadowDialog.getLatestDialog().dismiss();
        app.back().until("the list", () -> app.screenFragment() instanceof ChannelsFragment);
        open("Floor (English)");
        listen();
        assertEquals("Floor (English) / Pause", notification());
    }

    @Test
    public void captionsShowTheFeedsInTheSheetAndFullscreen() throws Exception {
        start(v -> {}).stored("ASK_FOR_AUTOPLAY", false).launch();
        open("Floor (English)");
        listen();
        app.click(view(R.id.player_sheet_captions_button));
        assertTrue(view(R.id.player_sheet_feed_list_view).isShown());
        app.click("Live captions");
        ViewGroup container = (ViewGroup) view(R.id.player_sheet_feed_web_container);
        assertTrue(container.isShown());
        WebView web = null;
        // Finds the WebView among the container's children; if there are several, the last one
        // found is kept.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof WebView) web = (WebView) container.getChildAt(i);
        }
        assertEquals("https://example.org/captions/hall", shadowOf(web).getLastLoadedUrl());

        // The fullscreen button and a double tap on the WebView each start FullscreenFeedActivity
        // with the feed's url as an extra.
        app.click(view(R.id.player_sheet_feed_fullscreen_button));
        Intent fullscreen = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(FullscreenFeedActivity.class.getName(), fullscreen.getComponent().getClassName());
        assertEquals("https://example.org/captions/hall", fullscreen.getStringExtra("url"));
        doubleTap(web);
        assertEquals("https://example.org/captions/hall",
                shadowOf(app.activity()).getNextStartedActivity().getStringExtra("url"));

        // Builds the fullscreen activity from the captured intent, so it is checked on its own.
        FullscreenFeedActivity feed = Robolectric.buildActivity(FullscreenFeedActivity.class, fullscreen).setup().get();
        WebView page = feed.findViewById(R.id.feed_fullscreen_web_view);
        assertEquals("https://example.org/captions/hall", shadowOf(page).getLastLoadedUrl());
        long t = SystemClock.uptimeMillis();
        // A single tap only shows the navigation, while the double tap below finishes the
        // activity.
        touch(page, t, t, MotionEvent.ACTION_DOWN);
        touch(page, t, t + 50, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, feed.findViewById(R.id.feed_fullscreen_navigation).getVisibility());
        assertFalse(feed.isFinishing());
        doubleTap(page);
        assertTrue(feed.isFinishing());
    }

    @Test
    public void clarityAndInputGainFollowTheSetterAndAreKeptForTheNextChannel() throws Exception {
        // Removing the last public entry leaves this channel without feeds, as the captions
        // button's GONE check shows.
        start(v -> v.optJSONArray("public").remove(v.optJSONArray("public").length() - 1))
                .stored("ASK_FOR_AUTOPLAY", false).launch();
        open("Floor (English)");
        listen();
        assertEquals("no feeds, no captions", View.GONE, view(R.id.player_sheet_captions_button).getVisibility());
        assertEquals("5/2", pha());

        // A small drag sends new values while moving but falls back to 5/2 on release. The larger
        // one sticks.
        assertNotEquals("moving sends new values", "5/2", drag(18, -12));
        assertEquals("near the neutral point it snaps back", "5/2", pha());
        String dragged = drag(95, -34);
        assertEquals(dragged, pha());
        assertNotEquals("5/2", dragged);
        // The position is recorded to compare with where the setter is placed on the next channel.
        float x = setter().getX(), y = setter().getY();

        app.click(view(R.id.channel_al_button)).back().until("the list", () -> app.screenFragment() instanceof ChannelsFragment);
        open("Floor (Deutsch)");
        listen();
        assertEquals(dragged, pha());
        // The tolerance is one scale step: with a grid 300 px wide it is 300 * 0.66 / 2 / 4.5 = 22
        // px.
        float step = ((View) setter().getParent()).getWidth() * 0.66f / 2 / 4.5f; // the grid's radius over the 1..10 scale
        assertEquals("where it was left", x, setter().getX(), step);
        assertEquals("where it was left", y, setter().getY(), step);

        // Closing writes the values under LAST_CLARITY and LAST_INPUT_GAIN. The field is nulled so
        // @After does not close the app a second time.
        app.close();
        assertEquals(dragged, prefs().getInt("LAST_CLARITY", 0) + "/" + prefs().getInt("LAST_INPUT_GAIN", 0));
        app = null;
    }
}
