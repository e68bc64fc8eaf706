/*
 * Runs as a bound Android service that owns one ConnectReceiver, forwards control calls to it and
 * relays its callbacks to a single attachable delegate. Most control methods post their work to a
 * Handler, so the receiver is driven from the service's creating thread. init must run first,
 * because it creates the receiver and fetches the AudioManager. Callbacks cache the latest media,
 * state, error and AGC values, so a delegate attached later gets them replayed once.
 * Playback-state callbacks drive audio focus, the headset-plug receiver and a foreground media
 * notification, while focus, noisy-audio and headset events feed back into play, pause, stop or
 * stream restarts.
 */
package com.lordetro.connect.connectframework;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.graphics.drawable.IconCompat;
import androidx.media.app.NotificationCompat;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the focus listener itself, so both the legacy and the request-based focus APIs call
 * back into onAudioFocusChange.
 */
public class ConnectReceiverService extends Service implements AudioManager.OnAudioFocusChangeListener
{
    /**
     * Handed out by onBind; every bind gets the same binder, which returns this service instance.
     */
    private final ConnectReceiverBinder connectReceiverBinder    = new ConnectReceiverBinder();
    /**
     * Single listener; set and cleared on the handler thread by setDelegate and resetDelegate, and
     * checked for null before every forward.
     */
    private       ConnectReceiverDelegate delegate                = null;
    /**
     * Starts as Stopped, so updateDelegate has a playback state to replay even before any
     * callback; the receivers and togglePlayPause read it to choose between pause, play, stop and
     * restart.
     */
    private       ConnectTypePlayback     playbackState           = ConnectTypePlayback.Stopped;
    private final BroadcastReceiver       pluginBroadcastReceiver = new HeadphonePluginBroadcastReceiver();
    /**
     * Guards registration so the headset receiver is registered at most once and unregistered only
     * while registered; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private final AtomicBoolean           pluginReceiverRegistered = new AtomicBoolean(false);
    /**
     * Set only inside the posted task of play(channel); its name is shown in the notification when
     * playback reaches Playing, and a null value there only logs a warning.
     */
    private       ConnectChannel          currentChannel          = null;
    private ConnectReceiver           connectReceiver           = null;
    private InternalBroadcastReceiver internalBroadcastReceiver;
    private AudioManager              audioManager              = null;
    /**
     * Optional group label for the notification, set by setCurrentGroupOnNotification and cleared
     * whenever the state becomes Connected.
     */
    private String                    currentGroup              = null;
    /**
     * Drawn once in onCreate: playPaddingIcon on API 31 and later, playIcon and pauseIconLarge
     * below it; each build path of showNotificationWith reads only the bitmaps of its own API
     * range.
     */
    private Bitmap                    pauseIconLarge;
    private Bitmap                    playIcon;
    private Bitmap                    playPaddingIcon;

    // stored delegate updates for later setDelegate() call
    private       AppCustomization             appCustomization        = null;
    private       ConnectGroup                 connectGroup            = null;
    private       ConnectMdnsGroup             connectMdnsGroup        = null;
    private       ConnectTypeState             state                   = null;
    private       ConnectTypeStreamStatus      streamStatus            = null;
    private       ConnectTypeServerMessage     serverMessage           = null;
    private       ConnectTypeUplinkError       uplinkError             = null;
    private       ConnectTypeUplinkStreamError uplinkStreamError       = null;
    private       ConnectTypeUplinkMuteState   uplinkMuteState         = null;
    private       ConnectTypeUplinkTalkPermission uplinkTalkPermission = null;
    private       ConnectTypeQRCodeEvent          qrEvent              = null;

    /**
     * Set only while no delegate is attached; a later value overwrites an earlier one, so the
     * replay delivers just the last target.
     */
    private boolean agcUpdateMissed   = false;
    private float   agcTarget         = 0.0F;
    private float   agcClose          = 0.0F;

    /**
     * True once a replay has run for the current delegate; resetDelegate clears it so the next
     * setDelegate replays again.
     */
    private boolean delegateUpdated          = false;
    /**
     * True from a user or focus pause until play, a Connected state or a stop; onAudioFocusChange
     * resumes only when both this and pauseDueAudioFocusLoss are set.
     */
    private boolean playbackPausing          = false;
    /**
     * pauseDueAudioFocusLoss keeps focus held across a duck pause so a regain can resume;
     * stoppedDueAudioFocusLoss turns a forced uplink stop into an AudioFocusLoss error. Both are
     * cleared by resetAudioFocusLossSession when playback or talk starts again.
     */
    private boolean pauseDueAudioFocusLoss   = false;
    private boolean stoppedDueAudioFocusLoss = false;
    /**
     * True only after startForeground accepted the notification; cancelNotification uses it to
     * decide whether stopForeground is needed.
     */
    private boolean notificationShown        = false;
    /**
     * Tracks an SCO link started through startBluetoothSco; the playback callback stops it once
     * the state leaves the uplink states.
     */
    private boolean btScoStarted             = false;

    /**
     * Resource ids from setNotificationLayout; -1 means not set, which makes showNotificationWith
     * skip the custom layout or the matching text view.
     */
    private int    notificationLayoutId = -1;
    private int    playPauseButtonId    = -1;
    private int    channelNameTextId    = -1;
    private int    groupTextId          = -1;
    /**
     * One id shared by notify, startForeground and cancel, so each new notification replaces the
     * previous one.
     */
    private static final int NOTIFICATION_ID = 237;

    /**
     * Plain action strings used both for the pending intents the notification fires and for the
     * receivers registered in onCreate.
     */
    private static final String NOTIFICATION_DELETED_ACTION = "NOTIFICATION_DELETED";
    private static final String ACTION_TOGGLE_PLAY_PAUSE    = "ACTION_TOGGLE_PLAY_PAUSE";
    /**
     * Kept only on API 26 and later, from the latest focus request, so the same object can be
     * passed to abandonAudioFocusRequest; null when no request is held.
     */
    private AudioFocusRequest audioFocusRequest = null;

    /**
     * Implementation of a broadcast receiver which reacts to the intent that should cancel the media notification
     */
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The delete intent fires when the notification is swiped away; stopping here also
            // clears a pending pause and its notification.
            stop();
        }
    };

    /**
     * Implementation of a broadcast receiver which reacts to the intent to toggle play/pause from the notification
     */
    private final BroadcastReceiver togglePlaybackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the cached state, so a toggle pressed just after a state change acts on the
            // last callback value.
            if (playbackState == ConnectTypePlayback.Playing) {
                pause();
            } else {
                play();
            }
        }
    };

    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs the
     * service. Control methods post here to keep receiver calls and delegate changes on that one
     * thread, and API 26 focus changes are delivered on it too.
     */
    private final Handler handler = new Handler();

    /**
     * Replay runs only for the first delegate after construction or after resetDelegate. For
     * example, setDelegate(a) replays the cached values to a, but a following setDelegate(b)
     * without a reset only swaps the target, and b receives nothing until the next callback.
     */
    public void setDelegate (final ConnectReceiverDelegate delegate) {
        handler.post(() -> {
            this.delegate = delegate;
            if (!delegateUpdated) {
                updateDelegate();
            }
            delegateUpdated = true;
        });
    }

    /**
     * Posted like setDelegate, so a reset followed by a set from the same thread keeps that order.
     */
    public void resetDelegate () {
        handler.post(() -> {
            this.delegate = null;
            this.delegateUpdated = false;
        });
    }

    /**
     * Replays each cached value that is not null, in a fixed order, to the current delegate;
     * callers must make sure delegate is not null. Values the callbacks do not cache, such as
     * buffer levels or packet stats, are never replayed.
     */
    private void updateDelegate () {
        if (appCustomization != null) {
            delegate.handleAppCustomization(appCustomization);
        }
        if (connectGroup != null) {
            delegate.handleUpdatedMedia(connectGroup);
        }
        if (connectMdnsGroup != null) {
            delegate.handleUpdatedMdnsMedia(connectMdnsGroup);
        }
        if (playbackState != null) {
            delegate.handleUpdatedPlaybackState(playbackState);
        }
        if (state != null) {
            delegate.handleUpdatedState(state);
        }
        if (streamStatus != null) {
            delegate.handleUpdatedStreamStatus(streamStatus);
        }
        if (serverMessage != null) {
            delegate.handleServerMessage(serverMessage);
        }
        if (uplinkError != null) {
            delegate.handleUplinkError(uplinkError);
        }
        if (uplinkStreamError != null) {
            delegate.handleUplinkStreamError(uplinkStreamError);
        }
        if (uplinkMuteState != null) {
            delegate.handleUplinkMuteState(uplinkMuteState);
        }
        if (uplinkTalkPermission != null) {
            delegate.handleUplinkTalkPermission(uplinkTalkPermission);
        }
        if (qrEvent != null) {
            delegate.handleQRCodeEvent(qrEvent);
        }

        if (agcUpdateMissed) {
            delegate.handleUpdatedAGCTarget(agcTarget, agcClose);
            agcUpdateMissed = false;
        }
    }

    /**
     * Registers the noisy-audio receiver and the two notification-action receivers, then draws the
     * notification icons; onDestroy unregisters the same three receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        internalBroadcastReceiver = new InternalBroadcastReceiver();
        final IntentFilter internalIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(internalBroadcastReceiver, internalIntentFilter);

        // From API 33 the not-exported flag limits these action receivers to broadcasts from this
        // app, which is where the notification's pending intents come from.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cancelReceiver, new IntentFilter(NOTIFICATION_DELETED_ACTION), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(togglePlaybackReceiver, new IntentFilter(ACTION_TOGGLE_PLAY_PAUSE), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cancelReceiver, new IntentFilter(NOTIFICATION_DELETED_ACTION));
            registerReceiver(togglePlaybackReceiver, new IntentFilter(ACTION_TOGGLE_PLAY_PAUSE));
        }

        // One white fill paint serves all icon paths.
        Paint p = new Paint();
        p.setColor(Color.WHITE);
        p.setStyle(Paint.Style.FILL);

        // create small notification icon with padding
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // A 32 by 48 bitmap with the play triangle spanning y 8 to 40, leaving 8 pixels of
            // empty margin above and below.
            Bitmap source = Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(source);
            Path   path   = new Path();
            path.moveTo(4, 8);
            path.lineTo(4, 40);
            path.lineTo(32, 24);
            path.moveTo(32, 24);
            path.lineTo(4, 40);
            path.close();
            canvas.drawPath(path, p);
            playPaddingIcon = source;
        } else {
            // Below API 31 a tight 32 by 32 play triangle is drawn for the small icon, and a 64 by
            // 64 pause symbol is drawn for the custom layout button.
            Bitmap source_small = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            Bitmap source_large = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            Canvas c_small = new Canvas(source_small);
            Canvas c_large = new Canvas(source_large);
            Path   play    = new Path();
            play.moveTo(2, 0);
            play.lineTo(2, 32);
            play.lineTo(30, 16);
            play.moveTo(30, 16);
            play.lineTo(2, 32);
            play.close();
            // Each pause bar is filled from two triangles: one bar covers x 4 to 24 over the full
            // 64 pixel height, the other x 40 to 60.
            Path pause = new Path();
            pause.moveTo(4, 0);
            pause.lineTo(4, 64);
            pause.lineTo(24, 0);
            pause.moveTo(24, 64);
            pause.lineTo(24, 0);
            pause.lineTo(4, 64);
            pause.moveTo(40, 64);
            pause.lineTo(60, 64);
            pause.lineTo(40, 0);
            pause.moveTo(60, 0);
            pause.lineTo(40, 0);
            pause.lineTo(60, 64);
            pause.close();
            c_small.drawPath(play, p);
            c_large.drawPath(pause, p);
            playIcon = source_small;
            pauseIconLarge = source_large;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(internalBroadcastReceiver);
        unregisterReceiver(cancelReceiver);
        unregisterReceiver(togglePlaybackReceiver);

        // The receiver is stopped before its own onDestroy runs, and the field is cleared so any
        // task posted later sees null and does nothing.
        if (connectReceiver != null) {
            connectReceiver.stop();
            connectReceiver.onDestroy();
            connectReceiver = null;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task drops the notification, including the foreground state if one
        // was taken.
        cancelNotification();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return connectReceiverBinder;
    }

    /**
     * Must run before any method that uses audioManager, such as play or the focus handlers. The
     * receiver is created only on the first call; later calls refresh audioManager but ignore a
     * new clientId and appVersion.
     */
    public void init(String clientId, String appVersion) {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        if (connectReceiver == null) {
            // Each callback below stores its value in the service when it is one of the replayed
            // kinds, then forwards it if a delegate is attached; callbacks without a cached field
            // are dropped while no delegate is set.
            connectReceiver = new ConnectReceiver(getApplicationContext(), new ConnectReceiverDelegate() {
                @Override
                public void handleAppCustomization(AppCustomization appCustomization) {
                    ConnectReceiverService.this.appCustomization = appCustomization;
                    if (delegate != null) {
                        delegate.handleAppCustomization(appCustomization);
                    }
                }

                @Override
                public void handleUpdatedMedia(ConnectGroup connectMedia) {
                    ConnectReceiverService.this.connectGroup = connectMedia;
                    if (delegate != null) {
                        delegate.handleUpdatedMedia(connectMedia);
                    }
                }

                @Override
                public void handleUpdatedMdnsMedia(ConnectMdnsGroup connectMedia) {
                    ConnectReceiverService.this.connectMdnsGroup = connectMedia;
                    if (delegate != null) {
                        delegate.handleUpdatedMdnsMedia(connectMedia);
                    }
                }

                @Override
                public void handleUpdatedBadPacketRatio(float ratio) {
                    if (delegate != null) {
                        delegate.handleUpdatedBadPacketRatio(ratio);
                    }
                }

                @Override
                public void handleUpdatedBufferLevel(float minA, float minL, float targetLatency, float maxL) {
                    if (delegate != null) {
                        delegate.handleUpdatedBufferLevel(minA, minL, targetLatency, maxL);
                    }
                }

                @Override
                public void handleUpdatedDecoderTime(float value, float maxValue) {
                    if (delegate != null) {
                        delegate.handleUpdatedDecoderTime(value, maxValue);
                    }
                }

                @Override
                public void handleUpdatedXrunCount(int value) {
                    if (delegate != null) {
                        delegate.handleUpdatedXrunCount(value);
                    }
                }

                @Override
                public void handleUplinkStaticGainEstimation(float agcGain) {
                    if (delegate != null) {
                        delegate.handleUplinkStaticGainEstimation(agcGain);
                    }
                }

                @Override
                public void handleUplinkAGCMaxGainEstimation(float maxGain) {
                    if (delegate != null) {
                        delegate.handleUplinkAGCMaxGainEstimation(maxGain);
                    }
                }

                @Override
                public void handleUplinkCalibrationChanged(int calibrationState) {
                    if (delegate != null) {
                        delegate.handleUplinkCalibrationChanged(calibrationState);
                    }
                }

                @Override
                public void handleUpdatedDuckerStates(float value) {
                    if (delegate != null) {
                        delegate.handleUpdatedDuckerStates(value);
                    }
                }

                @Override
                public void handleUpdatedAGCTarget(float value, float closing) {
                    // The AGC target is cached only while no delegate is attached, and
                    // updateDelegate replays it once on the next setDelegate.
                    if (delegate != null) {
                        delegate.handleUpdatedAGCTarget(value, closing);
                    } else {
                        ConnectReceiverService.this.agcTarget = value;
                        ConnectReceiverService.this.agcClose = closing;
                        agcUpdateMissed = true;
                    }
                }

                @Override
                public void handleUpdatedAGCStates(float agc, float iterative) {
                    if (delegate != null) {
                        delegate.handleUpdatedAGCStates(agc, iterative);
                    }
                }

                @Override
                public void handleUpdatedSADStates(float signal, float noise, float min, float max, float current, boolean active) {
                    if (delegate != null) {
                        delegate.handleUpdatedSADStates(signal, noise, min, max, current, active);
                    }
                }

                @Override
                public void handleUpdatedPacketTimingsAndLoss(float mPPS, float maxGap, int lossrate) {
                    if (delegate != null) {
                        delegate.handleUpdatedPacketTimingsAndLoss(mPPS, maxGap, lossrate);
                    }
                }

                @Override
                public void handleUpdatedPlcCount(float value) {
                    if (delegate != null) {
                        delegate.handleUpdatedPlcCount(value);
                    }
                }

                @Override
                public void handleUpdatedState(ConnectTypeState state) {
                    ConnectReceiverService.this.state = state;
                    // Connected clears the pause flag and the group label, so the next
                    // notification starts without a group; ServiceDiscovery removes any
                    // notification.
                    if (state == ConnectTypeState.Connected) {
                        playbackPausing = false;
                        currentGroup = null;
                    }
                    if (state == ConnectTypeState.ServiceDiscovery) {
                        cancelNotification();
                    }
                    if (delegate != null) {
                        delegate.handleUpdatedState(state);
                    }
                }

                @Override
                public void handleUpdatedStreamStatus(ConnectTypeStreamStatus status) {
                    ConnectReceiverService.this.streamStatus = status;
                    if (delegate != null) {
                        delegate.handleUpdatedStreamStatus(status);
                    }
                }

                @Override
                public void handleUpdatedPlaybackState(ConnectTypePlayback playbackState) {
                    // Handles focus, the headset receiver, the notification and SCO from the new
                    // state before storing it, so the delegate hears the state only after those
                    // side effects.
                    try {
                        // uplinkState covers Uplink and PausedForUplink; the two Waiting states
                        // count as an external pause, during which focus, receiver and
                        // notification are left as they are.
                        boolean uplinkState = playbackState == ConnectTypePlayback.Uplink || playbackState == ConnectTypePlayback.PausedForUplink;
                        boolean audioState = playbackState == ConnectTypePlayback.Playing;
                        boolean isPausedExternally = playbackState == ConnectTypePlayback.WaitingForConnectOk ||
                                                     playbackState == ConnectTypePlayback.WaitingForStreamingOk;

                        if (audioState || uplinkState) {
                            // Registered for any playing or uplink state on API 27 and later, but
                            // below that only for uplink states. reset runs first so the receiver
                            // ignores the sticky headset-plug intent delivered at registration.
                            if (!pluginReceiverRegistered.get() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 || uplinkState)) {
                                final IntentFilter pluginIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                                ((HeadphonePluginBroadcastReceiver)pluginBroadcastReceiver).reset();
                                getApplicationContext().registerReceiver(pluginBroadcastReceiver, pluginIntentFilter);
                                pluginReceiverRegistered.set(true);
                            }
                        } else {
                            // Focus is kept after a duck pause so the later AUDIOFOCUS_GAIN can
                            // resume playback. Example: a user pause leads to a non-playing state
                            // with pauseDueAudioFocusLoss false, so focus is abandoned and the
                            // headset receiver removed; after a duck-loss pause the flag is true
                            // and both are kept.
                            if (!isPausedExternally && !pauseDueAudioFocusLoss) {
                                // Below API 26 the listener itself identifies the focus holder, so
                                // the abandon needs no stored request.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                    audioManager.abandonAudioFocus(ConnectReceiverService.this);
                                } else if (audioFocusRequest != null) {
                                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                                    audioFocusRequest = null;
                                }
                                if (pluginReceiverRegistered.get()) {
                                    pluginReceiverRegistered.set(false);
                                    getApplicationContext().unregisterReceiver(pluginBroadcastReceiver);
                                }
                            }
                        }
                        if (audioState) {
                            // On API 26 and later focus is requested again when none is held, or
                            // when the held request is the exclusive one from uplink talk, which
                            // it replaces with plain media focus; a held media request is reused.
                            // Below API 26, play or togglePlayPause has already taken focus.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (audioFocusRequest == null || audioFocusRequest.getFocusGain() == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)) {
                                requestAudioFocus();
                            }
                            if (currentChannel != null) {
                                showNotificationWith(currentChannel.getName(), currentGroup);
                            } else {
                                Log.w("connect", "UpdatedPlaybackState == Playing, but currentChannel == null");
                            }
                        } else if (!isPausedExternally){
                            cancelNotification();
                        }
                        // An SCO link is stopped once the state is neither Uplink nor
                        // PausedForUplink.
                        if (btScoStarted && !uplinkState) {
                            stopBluetoothSco();
                        }
                    } catch (InvalidNativeStateException e) {
                        e.printStackTrace();
                    }
                    // Stored only after the side effects, so the code above still sees the
                    // previous state in this field.
                    ConnectReceiverService.this.playbackState = playbackState;
                    if (delegate != null) {
                        delegate.handleUpdatedPlaybackState(playbackState);
                    }
                }

                @Override
                public void handleOpenFeed(String data) {
                    if (delegate != null) {
                        delegate.handleOpenFeed(data);
                    }
                }

                @Override
                public void handleStreamRestartDueToXRuns() {
                    if (delegate != null) {
                        delegate.handleStreamRestartDueToXRuns();
                    }
                }

                @Override
                public void handleServerMessage(ConnectTypeServerMessage serverMsg) {
                    ConnectReceiverService.this.serverMessage = serverMsg;
                    if (delegate != null) {
                        delegate.handleServerMessage(serverMsg);
                    }
                }

                @Override
                public void handleQRCodeEvent(ConnectTypeQRCodeEvent qrCodeEvent) {
                    ConnectReceiverService.this.qrEvent = qrCodeEvent;
                    if (delegate != null) {
                        delegate.handleQRCodeEvent(qrCodeEvent);
                    }
                }

                @Override
                public void handleNotification(ConnectTypeNotification notification) {
                    if (delegate != null) {
                        delegate.handleNotification(notification);
                    }
                }

                @Override
                public void handleUplinkError(ConnectTypeUplinkError uplinkError) {
                    ConnectReceiverService.this.uplinkError = uplinkError;
                    if (delegate != null) {
                        delegate.handleUplinkError(uplinkError);
                    }
                }

                @Override
                public void handleUplinkStreamError(ConnectTypeUplinkStreamError uplinkStreamError) {
                    ConnectReceiverService.this.uplinkStreamError = uplinkStreamError;
                    if (delegate != null) {
                        // The cached value stays the raw error, so a replay through updateDelegate
                        // delivers StreamStopForced, while a live delegate gets AudioFocusLoss in
                        // its place when a focus loss caused the stop.
                        if (uplinkStreamError == ConnectTypeUplinkStreamError.StreamStopForced && stoppedDueAudioFocusLoss) {
                            delegate.handleUplinkStreamError(ConnectTypeUplinkStreamError.AudioFocusLoss);
                        } else {
                            delegate.handleUplinkStreamError(uplinkStreamError);
                        }
                    }
                }

                @Override
                public void handleUplinkTokenLifetime(ConnectTypeUplinkTokenLifetime uplinkTokenLifetime) {
                    if (delegate != null) {
                        delegate.handleUplinkTokenLifetime(uplinkTokenLifetime);
                    }
                }

                @Override
                public void handleUplinkSpeakerMute(ConnectTypeUplinkSpeakerMuteState uplinkSpeakerMuteState) {
                    if (delegate != null) {
                        delegate.handleUplinkSpeakerMute(uplinkSpeakerMuteState);
                    }
                }

                @Override
                public void handleUplinkTalkPermission(ConnectTypeUplinkTalkPermission permission) {
                    ConnectReceiverService.this.uplinkTalkPermission = permission;
                    if (delegate != null) {
                        delegate.handleUplinkTalkPermission(permission);
                    }
                }

                @Override
                public void handleUplinkWaitingQueuePosition(int queuePosition, boolean queuePositionIsFuzzy) {
                    if (delegate != null) {
                        delegate.handleUplinkWaitingQueuePosition(queuePosition, queuePositionIsFuzzy);
                    }
                }

                @Override
                public void handleUplinkMuteState(ConnectTypeUplinkMuteState uplinkMuteState) {
                    ConnectReceiverService.this.uplinkMuteState = uplinkMuteState;
                    if (delegate != null) {
                        delegate.handleUplinkMuteState(uplinkMuteState);
                    }
                }

                @Override
                public void storeCurrentStandaloneQRCode() {
                    if (delegate != null) {
                        delegate.storeCurrentStandaloneQRCode();
                    }
                }
            }, clientId, appVersion);
        }
    }

    /**
     * Static, so it can be read without binding or init.
     */
    public static String getVersion () { return ConnectReceiver.getVersion(); }

    /**
     * These getters call the receiver directly on the caller's thread and return defaults when
     * init has not created the receiver.
     */
    public String getForcedBackendIP() {
        return connectReceiver != null ? connectReceiver.getForcedBackendIP() : "";
    }

    public float getNextAudioPeak() {
        return connectReceiver != null ? connectReceiver.getNextAudioPeak() : 0.0F;
    }

    /**
     * Foreground and background transitions are posted, so they run in call order with the other
     * posted control calls.
     */
    public void goToForegroundSilently () {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.goToForegroundSilently();
            }
        });
    }

    public void goToForeground () {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.goToForeground();
            }
        });
    }

    public void goToBackground () {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.goToBackground();
            }
        });
    }

    /**
     * Request audio focus for media playback (legacy + modern APIs)
     */
    private boolean requestAudioFocus()  {
        int result;
        // Below API 26 the service itself is the focus owner, so nothing is stored for a later
        // abandon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            result = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        } else {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // Stored before the result is known, so the next abandon uses this request even if it
            // was refused; focus changes for it are delivered through handler.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(this, handler)
                    .build();

            result = audioManager.requestAudioFocus(audioFocusRequest);
        }
        // Delayed gain is turned off, so only a direct GRANTED result counts as success.
        return (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }

    /**
     * Takes transient exclusive focus with speech attributes for uplink talk. The result is only
     * logged, so talk starts whether or not focus was granted, and handleUpdatedPlaybackState
     * later recognises the stored request by its exclusive gain.
     */
    private void requestExclusiveAudioFocus () {
        int result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            result = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        } else {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(false)
                    .setOnAudioFocusChangeListener(this, handler)
                    .build();

            result = audioManager.requestAudioFocus(audioFocusRequest);
        }
        Log.d("connect", "requestExclusiveAudioFocus result: " + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED));
    }

    /**
     * Focus is requested at once on the caller's thread; if it is refused, the channel is not
     * stored and nothing is posted. On success the pause and focus-loss flags are cleared before
     * the posted play runs.
     */
    public void play(ConnectChannel channel) {
        if (requestAudioFocus()) {
            playbackPausing = false;
            resetAudioFocusLossSession();
            handler.post(() -> {
                if (connectReceiver != null) {
                    currentChannel = channel;  // save channel for notification
                    connectReceiver.play(channel);
                }
            });
        } else {
            Log.e("connect", "can't get audio focus");
        }
    }

    /**
     * Posted without any focus request or flag change.
     */
    public void verifyPin(ConnectChannel channel, String pin) {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.verifyPin(channel, pin);
            }
        });
    }

    /**
     * Same focus gate and flag reset as play(channel), but resumes without changing
     * currentChannel.
     */
    public void play () {
        if (requestAudioFocus()) {
            playbackPausing = false;
            resetAudioFocusLossSession();
            handler.post(() -> {
                if (connectReceiver != null) {
                    connectReceiver.play();
                }
            });
        } else {
            Log.e("connect", "can't get audio focus");
        }
    }

    /**
     * playbackPausing is set before the posted pause runs; clearing stoppedDueAudioFocusLoss means
     * a later forced stop reaches the delegate unchanged.
     */
    public void pause () {
        playbackPausing = true;
        stoppedDueAudioFocusLoss = false;
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.pause();
            }
        });
    }

    /**
     * A stop after a pause removes the notification here without waiting for a state callback.
     * Clearing pauseDueAudioFocusLoss means a later focus gain will not resume playback, and the
     * next non-playing state abandons focus.
     */
    public void stop () {
        if (playbackPausing) {
            playbackPausing = false;
            cancelNotification();
        }
        pauseDueAudioFocusLoss = false;
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.stop();
            }
        });
    }

    /**
     * Posted; the headset and noisy-audio receivers also trigger it.
     */
    public void restartAudioStream() {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.restartAudioStream();
            }
        });
    }

    /**
     * The uplink session calls are posted and only forwarded; focus is requested later, in
     * startUplinkTalk.
     */
    public void openUplinkSession (ConnectChannel channel) {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.openUplinkSession(channel);
            }
        });
    }

    public void closeUplinkSession () {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.closeUplinkSession();
            }
        });
    }

    public void requestUplinkTalkPermission () {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.requestUplinkTalkPermission();
            }
        });
    }

    public void acknowledgeTalkPermission() {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.acknowledgeTalkPermission();
            }
        });
    }

    public void returnUplinkTalkPermission () {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.returnUplinkTalkPermission();
            }
        });
    }

    public void startUplinkTalk (ConnectChannel channel, boolean voipMode) {
        // Exclusive focus is requested before the talk starts, and the focus-loss flags are reset,
        // so a stop from an earlier loss does not change this session's error reporting.
        requestExclusiveAudioFocus();
        resetAudioFocusLossSession();
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.startUplinkTalk(channel, voipMode);
            }
        });
    }

    /**
     * Same as startUplinkTalk, but also forwards the chosen input device id and audio source
     * unchanged.
     */
    public void startUplinkTalkWithDevice (ConnectChannel channel, boolean voipMode, int audioDeviceId, int audioSource) {
        requestExclusiveAudioFocus();
        resetAudioFocusLossSession();
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.startUplinkTalkWithDevice(channel, voipMode, audioDeviceId, audioSource);
            }
        });
    }

    /**
     * Start and stop keep btScoStarted in step with the platform SCO calls.
     */
    private void startBluetoothSco() {
        audioManager.startBluetoothSco();
        btScoStarted = true;
    }

    private void stopBluetoothSco() {
        audioManager.stopBluetoothSco();
        btScoStarted = false;
    }

    /**
     * Returns true only when an input device with this id exists and has the Bluetooth SCO type;
     * an id of 0, or one not among the current inputs, gives false.
     */
    private boolean isScoInputDevice (int preferredDeviceId) {
        if (preferredDeviceId == 0) {
            return false;
        }
        AudioDeviceInfo[] inDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (AudioDeviceInfo deviceInfo : inDevices) {
            if (deviceInfo.getId() == preferredDeviceId) {
                return deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
            }
        }
        return false;
    }

    /**
     * Clears pauseDueAudioFocusLoss so no later focus gain resumes playback on its own.
     */
    public void stopUplinkTalk () {
        pauseDueAudioFocusLoss = false;
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.stopUplinkTalk();
            }
        });
    }

    /**
     * This setter and the tuning setters after it are posted and forwarded unchanged; with no
     * receiver they are dropped silently.
     */
    public void resetSADThresholdMin() {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.resetSADThresholdMin();
            }
        });
    }

    public void setDSPParameter(String key, float value)
    {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.setDSPParameter(key, value);
            }
        });
    }

    public void setUplinkInputDamping(float tau) {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.setUplinkInputDamping(tau);
            }
        });
    }

    public void setUplinkMaxGain(float newMaxGain) {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.setUplinkMaxGain(newMaxGain);
            }
        });
    }

    /**
     * The JSON string is passed through without being parsed here.
     */
    public void setInitialAudioParams(String customInitializationJson) {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.setInitialAudioParams(customInitializationJson);
            }
        });
    }

    public void shouldUseCallback(boolean shouldUse) {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.shouldUseCallback(shouldUse);
            }
        });
    }

    /**
     * Audio focus is requested only when the toggle does not pause playing audio. playbackPausing
     * follows what the toggle does, and the focus-loss flags are cleared.
     */
    public void togglePlayPause () {
        // Example: state Playing gives pausing true, so focus is not requested and playbackPausing
        // becomes true; any other state requests focus, and if that is refused the toggle does
        // nothing.
        final boolean pausing = playbackState == ConnectTypePlayback.Playing;
        if (pausing || requestAudioFocus()) {
            playbackPausing = pausing;
            resetAudioFocusLossSession();
            handler.post(() -> {
                if (connectReceiver != null) {
                    connectReceiver.togglePlayPause();
                }
            });
        }
    }

    /**
     * Called whenever playback or talk starts, so stale focus-loss flags from an earlier session
     * neither trigger a resume nor rewrite an error.
     */
    private void resetAudioFocusLossSession() {
        pauseDueAudioFocusLoss   = false;
        stoppedDueAudioFocusLoss = false;
    }

    public void leaveServiceDeniedState() {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.leaveServiceDeniedState();
            }
        });
    }

    public void mdnsCutControlConnection() {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.mdnsCutControlConnection();
            }
        });
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // GAIN resumes only a pause that a duck loss caused. A duckable loss pauses only below API
        // 26, where the platform does not duck automatically. A transient loss always stops, while
        // a permanent loss stops only in Playing or an uplink state.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Both flags are needed, because playbackPausing alone would also resume a user
                // pause.
                if (playbackPausing && pauseDueAudioFocusLoss) {
                    play();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (playbackState == ConnectTypePlayback.Playing && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    pause();
                    // Set after pause, which leaves this flag alone; it keeps focus held in the
                    // next state callback so the regain can reach the GAIN case.
                    pauseDueAudioFocusLoss = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                stop();
                // Set after stop, which clears only pauseDueAudioFocusLoss; the flag makes a
                // resulting StreamStopForced reach the delegate as AudioFocusLoss.
                stoppedDueAudioFocusLoss = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                switch (playbackState) {
                    case Uplink:
                    case PausedForUplink:
                    case Playing:
                        stoppedDueAudioFocusLoss = true;
                        stop();
                        break;
                    // Other states ignore a permanent loss.
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Runs on the caller's thread and reports false without a receiver.
     */
    public boolean isChannelPlaying (ConnectChannel channel) {
        return connectReceiver != null ? connectReceiver.isChannelPlaying(channel) : false;
    }

    /**
     * Answers through callback on handler's thread with a Message whose data bundle holds the
     * boolean under the key result; false when no receiver exists.
     */
    public void isHearingSupportEnabled(final Handler.Callback callback) {
        handler.post(() -> {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putBoolean("result", connectReceiver != null ? connectReceiver.isHearingSupportEnabled() : false);
            message.setData(bundle);
            callback.handleMessage(message);
        });
    }

    public boolean isPlaybackPausing() { return playbackPausing; }

    /**
     * Without a receiver isCurrentListPublic defaults to true and the other two to false.
     */
    public boolean isNextGen () { return connectReceiver != null && connectReceiver.isNextGen(); }

    public boolean isCurrentListPublic () { return connectReceiver == null || connectReceiver.isCurrentListPublic(); }

    public boolean isCurrentListStatic () { return connectReceiver != null && connectReceiver.isCurrentListStatic(); }

    /**
     * Unlike most control methods, this one and processLookupQRCode call the receiver directly on
     * the caller's thread without posting.
     */
    public void restartDiscoveryWith(final String opcodes, final String ipAddress, final String channelListId) {
        if (connectReceiver != null) {
            connectReceiver.restartDiscoveryWith(opcodes, ipAddress, channelListId);
        }
    }

    public void processLookupQRCode(final String qrCode, final boolean alreadyValid, final boolean station) {
        if (connectReceiver != null) {
            connectReceiver.processLookupQRCode(qrCode, alreadyValid, station);
        }
    }


    /**
     * Stored only; the label appears in the next notification built and is dropped when the state
     * becomes Connected.
     */
    public void setCurrentGroupOnNotification(String currentGroup) {
        this.currentGroup = currentGroup;
    }

    public void enableHearingSupport(final boolean enabled) {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.enableHearingSupport(enabled);
            }
        });
    }

    /**
     * Same callback pattern as isHearingSupportEnabled, with an int under the key result and 0
     * when there is no receiver; getInputGain below works the same way.
     */
    public void getClarity(final Handler.Callback callback) {
        handler.post(() -> {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("result", connectReceiver != null ? connectReceiver.getClarity() : 0);
            message.setData(bundle);
            callback.handleMessage(message);
        });
    }

    public void setClarity(final int value) {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.setClarity(value);
            }
        });
    }

    public void getInputGain(final Handler.Callback callback) {
        handler.post(() -> {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("result", connectReceiver != null ? connectReceiver.getInputGain() : 0);
            message.setData(bundle);
            callback.handleMessage(message);
        });
    }

    public void setInputGain(final int value) {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.setInputGain(value);
            }
        });
    }

    public void enableStatsPlotting(final boolean statsPlottingEnabled) {
        // The cached group is cleared at once, so a later delegate replay does not deliver a group
        // from before the change.
        connectGroup = null;
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.enableStatsPlotting(statsPlottingEnabled);
            }
        });
    }

    public void setBufferLevel(final float latencyMS, final boolean isPlayback) {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.setBufferLevel(latencyMS, isPlayback);
            }
        });
    }

    public void setExclusiveCore(final int coreId) {
        handler.post(() -> {
            if (connectReceiver != null) {
                connectReceiver.setExclusiveCore(coreId);
            }
        });
    }

    /**
     * The overloads set more view ids in turn, and fields not passed keep their earlier values, so
     * a shorter call after a longer one leaves the old text ids in place. The layout is used only
     * below API 31.
     */
    public void setNotificationLayout(int layout, int playPauseButtonId) {
        notificationLayoutId = layout;
        this.playPauseButtonId = playPauseButtonId;
    }
    public void setNotificationLayout(int layout, int playPauseButtonId, int channelNameTextId) {
        notificationLayoutId = layout;
        this.playPauseButtonId = playPauseButtonId;
        this.channelNameTextId = channelNameTextId;
    }

    public void setNotificationLayout(int layout, int playPauseButtonId, int channelNameTextId, int groupTextId) {
        notificationLayoutId = layout;
        this.playPauseButtonId = playPauseButtonId;
        this.channelNameTextId = channelNameTextId;
        this.groupTextId = groupTextId;
    }

    /**
     * Builds and posts the playback notification only while a delegate is attached. Tapping it
     * launches the delegate's class as an activity, and swiping it away sends the delete broadcast
     * that stops playback. The build path depends on the API level; then the notification is
     * posted and the service goes foreground under the same id.
     */
    private void showNotificationWith(final String channel, final String group) {
        if (delegate != null) {
            Intent intent = new Intent(this, delegate.getClass());
            Intent cancel = new Intent(NOTIFICATION_DELETED_ACTION);
            final NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Prepare activity to show when finger gets dropped on notification
            Notification notification;
            // Stays null on API 31 and later, or when no layout id is set.
            RemoteViews view = null;

            // The custom layout's button shows the pause bitmap and sends the toggle broadcast
            // handled by togglePlaybackReceiver.
            if(notificationLayoutId != -1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                view = new RemoteViews(getPackageName(), notificationLayoutId);
                view.setImageViewBitmap(playPauseButtonId, pauseIconLarge);
                Intent togglePlaybackIntent = new Intent(ACTION_TOGGLE_PLAY_PAUSE);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, togglePlaybackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                view.setOnClickPendingIntent(playPauseButtonId, pendingIntent);
                if(channelNameTextId != -1)
                    view.setTextViewText(channelNameTextId, channel);
                // The group line is written only when there is both a group text id and a group,
                // and it gets a separator prefix.
                if (groupTextId != -1 && group != null) {
                    String dot = "  \u2022  ";
                    view.setTextViewText(groupTextId, dot + group);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_LOW;
                // The channel is created on every call; creating one with an existing id keeps
                // that channel, so repeated calls only refresh its name.
                NotificationChannel ncChannel = new NotificationChannel("de.lordetro.sst.mobileconnect", "Playback State", importance);
                if (mNotificationManager != null) {
                    mNotificationManager.createNotificationChannel(ncChannel);
                }
                // API 31 and later uses a compat media-style notification with the padded icon and
                // a Pause action at index 0 kept in the compact view; the custom layout is not
                // used here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Intent togglePlaybackIntent = new Intent(ACTION_TOGGLE_PLAY_PAUSE);
                    notification =
                            new androidx.core.app.NotificationCompat.Builder(
                                    this, "de.lordetro.sst.mobileconnect")
                                    .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                                    .setSmallIcon(IconCompat.createWithBitmap(playPaddingIcon))
                                    .setContentTitle(channel)
                                    .setContentText("Sennheiser MobileConnect")
                                    .addAction(android.R.drawable.ic_media_pause, "Pause",
                                            PendingIntent.getBroadcast(this,0,togglePlaybackIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                                    .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                                    .setDeleteIntent(PendingIntent.getBroadcast(this, 0, cancel, PendingIntent.FLAG_IMMUTABLE))
                                    .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0))
                                    .build();
                } else {
                    // API 26 to 30 uses the custom layout when it was built, and otherwise a plain
                    // title and fixed text.
                    Notification.Builder notificationBuilder = new Notification.Builder(this, "de.lordetro.sst.mobileconnect")
                            .setSmallIcon(Icon.createWithBitmap(playIcon))
                            .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                            .setDeleteIntent(PendingIntent.getBroadcast(this, 0, cancel, PendingIntent.FLAG_IMMUTABLE));
                    if(view != null) {
                        notificationBuilder.setCustomContentView(view);
                    } else {
                        notificationBuilder.setContentTitle(channel);
                        notificationBuilder.setContentText("Sennheiser MobileConnect");
                    }
                    notification = notificationBuilder.build();
                }
            } else {
                // Below API 26 the notification has no channel and always takes the custom view
                // prepared above.
                Notification.Builder notificationBuilder = new Notification.Builder(this)
                        .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                        .setDeleteIntent(PendingIntent.getBroadcast(this, 0, cancel, PendingIntent.FLAG_IMMUTABLE));
                notificationBuilder.setSmallIcon(Icon.createWithBitmap(playIcon));
                notificationBuilder.setCustomContentView(view);
                notification = notificationBuilder.build();
            }

            // Posting with notify first keeps the notification visible even when the
            // startForeground below fails, for example under background start limits; such a
            // failure is only logged.
            if (mNotificationManager != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
            try {
                startForeground(NOTIFICATION_ID, notification);
                notificationShown = true;
            } catch (Exception e) {
                Log.e("connect", "Tried to startForeground but failed due to: " + e.getMessage());
            }
        }
    }

    /**
     * stopForeground(true) removes a notification that startForeground accepted; one that it
     * refused was still posted with notify and is cancelled by its id.
     */
    private void cancelNotification() {
        if (notificationShown) {
            stopForeground(true);
            notificationShown = false;
        }
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Handles the becoming-noisy broadcast the platform sends when audio output is about to fall
     * back to the speaker. In uplink states the stream is restarted; while Playing, playback is
     * paused; other states ignore it.
     */
    private class InternalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                if (playbackState == ConnectTypePlayback.Uplink || playbackState == ConnectTypePlayback.PausedForUplink) {
                    restartAudioStream();
                    // The call below runs directly on the receiver's thread, before the restart
                    // task posted just above gets its turn on handler.
                    if (playbackState == ConnectTypePlayback.PausedForUplink && connectReceiver != null) {
                        // we maybe need to re-request downlink stream afterwards
                        connectReceiver.neverMindPreviousDownlinkStream();
                    }
                } else if (playbackState == ConnectTypePlayback.Playing) {
                    pause();
                }
            }
        }
    }

    /**
     * Local binder: clients in the same process call getService to reach this instance directly.
     */
    public class ConnectReceiverBinder extends Binder {
        public ConnectReceiverService getService() {
            return ConnectReceiverService.this;
        }
    }

    /**
     * Reacts to wired headset plug changes while the playback callback keeps it registered; the
     * state extra is 1 on plug-in.
     */
    private class HeadphonePluginBroadcastReceiver extends BroadcastReceiver {
        /**
         * False after reset, so the first delivery, the sticky intent replayed on registration, is
         * skipped and not treated as a real plug event.
         */
        private boolean notRegistrationCall = false;
        @Override
        public void onReceive(Context context, Intent intent) {
            if (notRegistrationCall) {
                // A plug-in during uplink reports AudioRouteChanged to the delegate and leaves the
                // stream alone; otherwise the playback stream is restarted.
                if (intent.getIntExtra("state", 0) == 1) {
                    if (playbackState == ConnectTypePlayback.Uplink || playbackState == ConnectTypePlayback.PausedForUplink) {
                        if (delegate != null) {
                            delegate.handleUplinkStreamError(ConnectTypeUplinkStreamError.AudioRouteChanged);
                        }
                    } else {
                        restartAudioStream();
                    }
                } else {
                    // An unplug during uplink reports the same route error; outside uplink it
                    // stops playback.
                    if (playbackState == ConnectTypePlayback.Uplink || playbackState == ConnectTypePlayback.PausedForUplink) {
                        if (delegate != null) {
                            delegate.handleUplinkStreamError(ConnectTypeUplinkStreamError.AudioRouteChanged);
                        }
                    } else {
                        stop();
                    }
                }
            } else {
                notRegistrationCall = true;
            }
        }

        /**
         * Called before each registration, so the next sticky delivery is ignored again.
         */
        public void reset() { notRegistrationCall = false; }
    }
}
