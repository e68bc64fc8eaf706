/*
 * Tests the app's talk-back path end to end under Robolectric. Each test builds an AppDriver over
 * a changed copy of the example venue, launches the app and opens the Q&A microphone channel. It
 * then drives the screens with taps and back presses. Calls to the test server's talk method play
 * other listeners taking and returning the floor, and calls on the delegate held by the shadow
 * engine play the engine's events. Results are read from the "MainActivity" preferences, the
 * engine's settings, the service's playbackState field, the shown texts and the latest alert
 * dialog. The @After method tears everything down so each test starts from a fresh server and
 * host.
 */
package de.lordetro.sst.mobileconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.Looper;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lordetro.connect.connectframework.ConnectReceiverDelegate;
import com.lordetro.connect.connectframework.ConnectTypePlayback;
import com.lordetro.connect.connectframework.ConnectTypeUplinkError;
import com.lordetro.connect.connectframework.ConnectTypeUplinkMuteState;
import com.lordetro.connect.connectframework.ConnectTypeUplinkSpeakerMuteState;
import com.lordetro.connect.connectframework.ConnectTypeUplinkStreamError;
import com.lordetro.connect.connectframework.ConnectTypeUplinkTalkPermission;
import com.lordetro.connect.connectframework.ConnectTypeUplinkTokenLifetime;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.connect.ShadowConnectReceiver;

/** Talking back to the venue: through the app as the start launches it, against the stand-in server's talk queue. */
@RunWith(RobolectricTestRunner.class)
public class UplinkTest {
    /**
     * TALK is the channel screen's talk text: it is waited on to know that screen is up, and
     * clicked to open the uplink screen. QA is the venue node id that qaFirst moves to the front
     * and that every server.talk call names.
     */
    private static final String TALK = "You can ask to speak to the room.", QA = "c-qa";
    private AppDriver app;

    @After
    public void close() {
        // app stays null when a test's AppDriver constructor throws, so nothing is closed then.
        if (app != null) app.close();
    }

    @Test
    public void talkTurnOnTheQandAMicrophone() throws Exception {
        // agreed() skips the legal terms; UPLINK_SHOW_INSTRUCTIONS is not stored here, so the
        // instructions page shows on the first visit.
        app = new AppDriver(AppDriver.venue(UplinkTest::qaFirst)).agreed();
        // The returned id is checked later against the engine's uplinkDevice setting.
        int mic = builtInMic();
        // onQandA(true) grants RECORD_AUDIO up front, so no permission dialog comes between Listen
        // and the talk button.
        onQandA(true).click("Listen").until("downlink", () -> playback() == ConnectTypePlayback.Playing);
        app.click(TALK).untilShown("Ask to talk, wait for your turn");
        // Don't show again both stores false under UPLINK_SHOW_INSTRUCTIONS and goes on to the
        // request text.
        app.click("Don't show again").untilShown("Tap the button to ask to talk.");
        assertFalse(prefs().getBoolean("UPLINK_SHOW_INSTRUCTIONS", true));

        // With "other" holding the floor, our request has to wait, so the queue position shows 1.
        app.server.talk("other", QA, "request"); // another listener holds the microphone
        app.click(view(R.id.uplink_button)).untilShown("Waiting for permission to talk…");
        app.until("queue position 1", () -> "1".equals(text(R.id.uplink_waiting_queue_position)));
        // Once "other" returns the floor, our waiting request is granted.
        app.server.talk("other", QA, "return");
        // While we talk the downlink is paused, not stopped, so it can resume afterwards.
        app.untilShown("You are talking.").until("downlink paused", () -> playback() == ConnectTypePlayback.PausedForUplink);
        assertEquals(mic, engine().settings.get("uplinkDevice"));
        assertEquals("Accepted", engine().settings.get("talkPermissionAcknowledged"));
        app.click("Keep talking"); // the talk token is temporary: the countdown asks
        assertFalse(app.shown("Keep talking"));
        // Stop talking goes back to the channel screen, and the paused downlink plays again.
        app.click("Stop talking").until("channel screen", () -> app.screenFragment() instanceof ChannelFragment).untilShown(TALK);
        app.until("downlink resumes", () -> playback() == ConnectTypePlayback.Playing);
        assertReturned();

        // Back leaves the uplink screen and the talk, here a waiting request; the instructions stay away.
        app.click(TALK).until("uplink screen", () -> app.screenFragment() instanceof UplinkFragment);
        // The false stored at 743 keeps the instructions away from the second visit.
        assertFalse(app.shown("Don't show again"));
        app.server.talk("other", QA, "request");
        app.click(view(R.id.uplink_button)).untilShown("Waiting for permission to talk…");
        // Back is pressed while our request waits in the queue.
        app.back().until("channel screen", () -> app.screenFragment() instanceof ChannelFragment);
        app.server.talk("other", QA, "return");
        // After "other" returns, a new listener is accepted at once, which shows that our waiting
        // request was withdrawn, not just left queued.
        assertReturned();
    }

    @Test
    public void talkAvailabilityAndMicrophonePermissionAnswers() throws Exception {
        app = new AppDriver(AppDriver.venue(UplinkTest::qaFirst)).agreed();
        // No permission is granted, so the first talk tap has to request RECORD_AUDIO.
        onQandA(false);
        // The engine's mute states are checked in turn: MuteOn and Null each disable the talk
        // button with their own text, and MuteOff enables it again.
        says().handleUplinkMuteState(ConnectTypeUplinkMuteState.MuteOn);
        app.untilShown("Talking is not possible at the moment.");
        assertFalse(view(R.id.channel_uplink_button).isEnabled());
        says().handleUplinkMuteState(ConnectTypeUplinkMuteState.Null);
        app.untilShown("The talk state is unknown.");
        assertFalse(view(R.id.channel_uplink_button).isEnabled());
        says().handleUplinkMuteState(ConnectTypeUplinkMuteState.MuteOff);
        app.untilShown(TALK);

        app.click(TALK);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(app.activity()).getLastRequestedPermission().requestedPermissions[0]);
        // answer feeds the denial back through the permission screen's activity result, the way
        // the system returns it.
        answer(PackageManager.PERMISSION_DENIED);
        assertEquals("The microphone is needed to talk.", dialogText());
        assertEquals(View.VISIBLE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // After the first denial the dialog offers Cancel, and its OK starts a second request.
        app.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE)); // OK asks again
        answer(PackageManager.PERMISSION_DENIED);
        // From the second denial on, the message gains the settings hint and loses Cancel.
        assertTrue(dialogText().endsWith("\n\nYou can allow it in the app's settings of your phone."));
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        app.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE)); // from the second denial on, OK only closes
        // No request is pending after OK, which shows that OK only closed the dialog; the counter
        // reads 2 after the two denials.
        assertNull(shadowOf(app.activity()).peekNextStartedActivityForResult());
        assertEquals(2, prefs().getInt("DENIED_MIC_PERMISSION_COUNTER", 0));

        // With the rationale flag set, the explanation dialog comes first and no request is
        // started until its OK.
        shadowOf(app.activity().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        app.click(TALK); // the rationale comes before any request
        assertTrue(dialogText().startsWith("The microphone is needed to talk."));
        assertNull(shadowOf(app.activity()).peekNextStartedActivityForResult());
        app.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        shadowOf(app.activity().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        app.click(TALK);
        // The grant is set on the shadow application and also returned as the answer, so later
        // permission checks agree with it.
        shadowOf(app.host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        answer(PackageManager.PERMISSION_GRANTED);
        // The uplink screen opens with its instructions ("Got it") because this test stored no
        // UPLINK_SHOW_INSTRUCTIONS value.
        app.until("uplink screen", () -> app.screenFragment() instanceof UplinkFragment).untilShown("Got it");
    }

    @Test
    public void queuePositionCountdownSpeakerMuteAndCalibration() throws Exception {
        // Storing false skips the instructions, so the uplink screen opens on its request text.
        app = new AppDriver(AppDriver.venue(UplinkTest::qaFirst)).agreed().stored("UPLINK_SHOW_INSTRUCTIONS", false);
        builtInMic();
        onQandA(true);
        says().handleUplinkStaticGainEstimation(0.8f); // above the limit of this (not whitelisted) phone
        app.run(100);
        // The estimate 0.8 is stored as 0.5, the limit for this phone.
        assertEquals(0.5f, prefs().getFloat("STATIC_UPLINK_GAIN", 0), 0);
        says().handleUplinkStaticGainEstimation(0.3f);
        says().handleUplinkAGCMaxGainEstimation(42f);
        says().handleUplinkCalibrationChanged(4);
        app.run(100);
        // 0.3 is under the limit and is kept. The AGC gain 42 is stored as 30, and the calibration
        // 4 unchanged.
        assertEquals(0.3f, prefs().getFloat("STATIC_UPLINK_GAIN", 0), 0);
        assertEquals(30f, prefs().getFloat("UPLINK_AGC_MAX_GAIN", 0), 0);
        assertEquals(4, prefs().getInt("UPLINK_IS_CALIBRATED", 0));

        app.click(TALK).untilShown("Tap the button to ask to talk.");
        app.server.talk("other", QA, "request");
        app.click(view(R.id.uplink_button)).until("queue position", () -> "1".equals(text(R.id.uplink_waiting_queue_position)));
        // A fuzzy position is shown with a leading "~" ("~3"), an exact one bare ("2").
        says().handleUplinkWaitingQueuePosition(3, true);
        app.until("fuzzy position", () -> "~3".equals(text(R.id.uplink_waiting_queue_position)));
        says().handleUplinkWaitingQueuePosition(2, false);
        app.until("position", () -> "2".equals(text(R.id.uplink_waiting_queue_position)));
        app.server.talk("other", QA, "return");
        app.untilShown("You are talking.");
        assertEquals(0.3f, engine().settings.get("uplinkInputDamping")); // the stored calibration is used
        assertEquals(30f, engine().settings.get("uplinkMaxGain"));
        // While touch exploration is off, the countdown's maximum is 10000.
        assertEquals(10000, ((ProgressBar) view(R.id.uplink_countdown)).getMax());
        assertTrue(app.shown("Keep talking"));

        // An infinite token removes the countdown and its Keep talking prompt.
        says().handleUplinkTokenLifetime(ConnectTypeUplinkTokenLifetime.Infinite);
        app.run(100);
        assertFalse(app.shown("Keep talking"));
        assertEquals(View.GONE, view(R.id.uplink_countdown).getVisibility());
        // Speaker mute swaps the talking text for the muted texts, and MuteOff brings the talking
        // text back.
        says().handleUplinkSpeakerMute(ConnectTypeUplinkSpeakerMuteState.MuteOn);
        app.untilShown("The venue has muted you for now.");
        assertTrue(app.shown("Keep this screen open until you are unmuted."));
        says().handleUplinkSpeakerMute(ConnectTypeUplinkSpeakerMuteState.MuteOff);
        app.untilShown("You are talking.");
        assertFalse(app.shown("Keep this screen open until you are unmuted."));

        // Touch exploration is switched on before the new temporary token, so the countdown built
        // for it gets the longer maximum, 30000.
        shadowOf((AccessibilityManager) app.activity().getSystemService(Context.ACCESSIBILITY_SERVICE)).setTouchExplorationEnabled(true);
        says().handleUplinkTokenLifetime(ConnectTypeUplinkTokenLifetime.Temporary);
        app.until("countdown", () -> app.shown("Keep talking"));
        assertEquals(30000, ((ProgressBar) view(R.id.uplink_countdown)).getMax());
        // Unanswered, the countdown ends the talk and leaves the screen.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31));
        app.until("channel screen", () -> app.screenFragment() instanceof ChannelFragment);
        assertReturned();
    }

    @Test
    public void busyDeniedRevokedAndErrorsLeaveTheTalkingState() throws Exception {
        // The venue is made to queue one request and to give each turn four seconds.
        app = new AppDriver(AppDriver.venue(v -> {
            qaFirst(v);
            put(v, "talkQueue", 1);
            // channel(v) is the first public node, which qaFirst has just made the Q&A microphone.
            put(channel(v), "talkSeconds", 4);
        })).agreed().stored("UPLINK_SHOW_INSTRUCTIONS", false);
        builtInMic();
        onQandA(true).click(TALK).untilShown("Tap the button to ask to talk.");

        app.server.talk("a", QA, "request");
        // With "a" talking and "b" holding the single queue place, our request is refused with the
        // busy message.
        app.server.talk("b", QA, "request"); // one talks, one waits: the queue is full
        app.click(view(R.id.uplink_button));
        assertIdleAfter("Someone else is talking. Try again later.");
        app.server.talk("b", QA, "return");
        app.server.talk("a", QA, "return");
        // "a" takes a fresh four-second turn, so our next request waits at position 1.
        app.server.talk("a", QA, "request"); // a new turn of four seconds

        app.click(view(R.id.uplink_button)).until("waiting", () -> "1".equals(text(R.id.uplink_waiting_queue_position)));
        // A Denied answer from the engine ends the wait with the declined message.
        says().handleUplinkTalkPermission(ConnectTypeUplinkTalkPermission.Denied);
        assertIdleAfter("Your request to talk was declined.");
        app.server.talk("a", QA, "return");
        // With "a" gone, assertReturned finds the floor free, so the denied request is not still
        // queued.
        assertReturned();

        app.click(view(R.id.uplink_button)).untilShown("You are talking."); // the venue allows four seconds
        // On a four-second turn, Keep talking is followed by the ended message, and playback stays
        // Stopped instead of resuming.
        app.click("Keep talking");
        assertIdleAfter("Your permission to talk has ended.");
        assertEquals(ConnectTypePlayback.Stopped, playback());

        app.click(view(R.id.uplink_button)).untilShown("You are talking.");
        // A stream error ends the talk with its own message and also stops playback.
        says().handleUplinkStreamError(ConnectTypeUplinkStreamError.StreamStopConnectionLoss);
        assertIdleAfter("The connection was lost. Talking has ended.");
        assertEquals(ConnectTypePlayback.Stopped, playback());
        assertReturned();

        app.click(view(R.id.uplink_button)).untilShown("You are talking.");
        // This error appears as a dialog over the channel screen, not the uplink screen, and the
        // talk stops.
        says().handleUplinkError(ConnectTypeUplinkError.TimeoutAcquire);
        app.until("message", () -> dialog() != null && dialog().isShowing());
        assertEquals("The microphone could not be opened in time.", dialogText());
        assertTrue(app.screenFragment() instanceof ChannelFragment);
        app.until("talk stopped", () -> playback() == ConnectTypePlayback.Stopped);
        assertReturned();
    }

    /** The example venue without its customization, its Q&A microphone first in the list. */
    static void qaFirst(JSONObject venue) {
        venue.remove("customization");
        JSONArray nodes = venue.optJSONArray("public"), first = new JSONArray();
        // The two passes put the Q&A node first and keep the remaining nodes in their order.
        for (int i = 0; i < nodes.length(); i++) if (QA.equals(nodes.optJSONObject(i).optString("id"))) first.put(nodes.opt(i));
        for (int i = 0; i < nodes.length(); i++) if (!QA.equals(nodes.optJSONObject(i).optString("id"))) first.put(nodes.opt(i));
        put(venue, "public", first);
    }

    private static JSONObject channel(JSONObject venue) {
        return venue.optJSONArray("public").optJSONObject(0);
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked for use in the Consumer
            // lambdas given to AppDriver.venue.
            throw new IllegalStateException(e);
        }
    }

    /** Launches the app, opens the Q&A microphone and waits for the talk button; with or without the microphone permission. */
    private AppDriver onQandA(boolean micPermission) throws Exception {
        if (micPermission) shadowOf(app.host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.launch().untilShown("Q&A microphone");
        return app.click("Q&A microphone").untilShown(TALK).until("talk enabled", () -> view(R.id.channel_uplink_button).isEnabled());
    }

    /** A built-in microphone in the phone's audio inputs; its device id. */
    private int builtInMic() {
        AudioDeviceInfo mic = AudioDeviceInfoBuilder.newBuilder().build();
        // The builder maps output types only: the port becomes the built-in microphone input here.
        ReflectionHelpers.setField(ReflectionHelpers.getField(mic, "mPort"), "mType", AudioSystem.DEVICE_IN_BUILTIN_MIC);
        // The phone's input devices become exactly this one microphone.
        shadowOf((AudioManager) app.host.app.getSystemService(Context.AUDIO_SERVICE)).setInputDevices(List.of(mic));
        return mic.getId();
    }

    private ShadowConnectReceiver engine() {
        return ShadowConnectReceiver.of(app.host.service.get());
    }

    /** What the engine tells the app, through the delegate that the service handed it. */
    private ConnectReceiverDelegate says() {
        // The engine keeps the delegate the service handed it; calling its handlers acts as the
        // engine's events.
        return ReflectionHelpers.getField(engine(), "delegate");
    }

    private ConnectTypePlayback playback() {
        // The service's own playback state, read by reflection as the tests' view of the downlink.
        return ReflectionHelpers.getField(app.host.service.get(), "playbackState");
    }

    private SharedPreferences prefs() {
        // The same preference file that AppDriver.stored writes.
        return app.host.app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    private View view(int id) {
        return app.activity().findViewById(id);
    }

    private String text(int id) {
        View v = view(id);
        // A missing or hidden view gives null, so assertNull on this means the view is not shown.
        return v != null && v.isShown() ? ((TextView) v).getText().toString() : null;
    }

    private AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is a showing AlertDialog, so callers can poll until one
        // appears.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    private String dialogText() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The system's answer to the app's pending permission request, as its permission screen returns it. */
    private void answer(int result) throws InterruptedException {
        ShadowActivity activity = shadowOf(app.activity());
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.RECORD_AUDIO})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        // The intent started for the pending permission request is answered with one name and one
        // result, as the system's permission screen returns them.
        activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
        // The app gets time to react to the answer before the test looks at the screen.
        app.run(200);
    }

    /** The message shows, and the uplink screen is back to its request button, not talking or waiting. */
    private void assertIdleAfter(String message) throws InterruptedException {
        // The dialog text must match the message exactly. The screen must be back at its request
        // state: request text, enabled button, no queue position, mic icon gone.
        app.until(message, () -> dialog() != null && message.equals(dialogText()));
        assertEquals("Tap the button to ask to talk.", text(R.id.uplink_text));
        assertTrue(view(R.id.uplink_button).isEnabled());
        assertNull(text(R.id.uplink_waiting_queue_position));
        assertEquals(View.GONE, view(R.id.uplink_mic_icon).getVisibility());
        // OK dismisses the message so the next step starts with no dialog open.
        app.click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The app gave the talk permission back: the next listener who asks talks at once. */
    private void assertReturned() throws InterruptedException {
        // Each poll asks as a new listener "next"; Accepted means our app holds no turn and no
        // queue place.
        app.until("permission returned", () -> "Accepted".equals(app.server.talk("next", QA, "request").optString("permission")));
        // "next" gives the floor back so later steps start with an empty queue.
        app.server.talk("next", QA, "return");
    }
}
