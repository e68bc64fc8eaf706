/*
 * Bridges a native receiver library to Android. The constructor creates Wi-Fi, multicast and
 * partial wake locks, requests a Wi-Fi network that need not reach the internet and binds the
 * process to it, and tracks Wi-Fi in wifiConnected. It then hands native init a delegate wrapper,
 * the ConnectivityManager and an MdnsDiscoverer. Native events come back through DelegateWrapper,
 * which reposts them onto the constructing thread's Looper. The play methods take the locks before
 * calling native code and a Stopped report drops them, while the mDNS methods share the multicast
 * lock through mdnsDiscoRunning.
 */
package com.lordetro.connect.connectframework;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.util.Locale;
import java.util.Objects;

/**
 * Passed to MdnsDiscoverer as its listener, so discovery results arrive on this object, whose
 * onMdnsDiscovery is native.
 */
public class ConnectReceiver implements MdnsDiscoverer.NativeDiscoveryListener {
    /**
     * Used as the log tag and handed to MdnsDiscoverer; the lock names reuse the same literal.
     */
    private static final String TAG = "ConnectReceiverJava";

    private final WifiManager wifiManager;
    /**
     * High-performance Wi-Fi lock, taken in acquireWakeLock and dropped in releaseWakeLock through
     * its own isHeld check.
     */
    private final WifiManager.WifiLock wifiLock;
    /**
     * Created only on API 29 (Q) and newer, where WIFI_MODE_FULL_LOW_LATENCY exists; it stays null
     * on older devices.
     */
    private WifiManager.WifiLock wifiLockLowLatency;
    /**
     * Shared by the mDNS pair of methods and the wake-lock pair; because it is reference counted,
     * every acquire needs its own release.
     */
    private WifiManager.MulticastLock multicastLock;
    /**
     * Partial wake lock acquired with no timeout, so it holds the CPU until releaseWakeLock runs.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Static, so each new ConnectReceiver overwrites it for every instance, and
     * unregisterCallbacks and the network callbacks use whichever value was stored last.
     */
    public static ConnectivityManager connectionManager;

    // Native handle
    private long connectReceiver;

    /**
     * Written by the network callback on a system thread and read through isConnectedToNetwork,
     * hence volatile.
     */
    private volatile boolean wifiConnected = false;

    /**
     * Last state native code reported through DelegateWrapper.handleUpdatedState; starts null and
     * is checked when Wi-Fi comes back.
     */
    private volatile ConnectTypeState            receiverState    = null;
    /**
     * Holds the DelegateWrapper, not the caller's delegate, so replayed states also go through the
     * handler.
     */
    private ConnectReceiverDelegate              receiverDelegate = null;

    /**
     * True while an mDNS discoverer claims the multicast lock; the wake-lock methods then leave
     * that lock alone.
     */
    private boolean mdnsDiscoRunning = false;

    // The Wi-Fi request's callback, released in onDestroy
    private ConnectivityManager.NetworkCallback wifiRequestCallback;

    /**
     * Must run on a thread with a Looper, since the no-argument Handlers created here bind to it
     * and all delegate calls are posted there. Native init comes last so it receives the finished
     * wrapper and discoverer after both network callbacks are registered.
     */
    public ConnectReceiver(Context context, ConnectReceiverDelegate delegate, String clientId, String appVersion) {
        // requireNonNull throws at once if the application context offers no Wi-Fi service.
        wifiManager = (WifiManager) Objects.requireNonNull(context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ConnectReceiverJava");
		// Only API 29 and newer get the low-latency lock.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wifiLockLowLatency = Objects.requireNonNull(wifiManager).createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "ConnectReceiverJava");
        }

        multicastLock = wifiManager.createMulticastLock("ConnectReceiverJava");
        // Worked trace: play takes the lock (count 1); mDNS starting finds it held and only sets
        // the flag; releaseWakeLock skips it because the flag is set; releaseMulticastLockForMdns,
        // with no wake lock held, releases it (count 0).
        multicastLock.setReferenceCounted(true);

        PowerManager pm = Objects.requireNonNull((PowerManager) context.getSystemService(Context.POWER_SERVICE));
        // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may turn off.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ConnectReceiverJava:wakeLock");

        connectionManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A request for Wi-Fi with the internet, captive-portal and SUPL capabilities removed and
        // cellular excluded, so a local Wi-Fi without internet access can still satisfy it.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_SUPL);
        builder.removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);

        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        connectionManager.requestNetwork(builder.build(), wifiRequestCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.i(TAG, "Callback is triggered for Connection Manager bindNetwork");
                // Binds the whole process, so sockets it opens afterwards use this Wi-Fi even when
                // another network is the system default.
                connectionManager.bindProcessToNetwork(network);
            }
        });

        // A second, listen-only registration for any Wi-Fi network; unlike requestNetwork it does
        // not ask the system to bring a network up, and it only drives wifiConnected.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build();

        // networkCallback is declared further down, but field initializers run before the
        // constructor body, so it is already set here.
        connectionManager.registerNetworkCallback(networkRequest, networkCallback);

        // The discoverer gets a Handler on this thread's Looper and this object as its listener.
        MdnsDiscoverer mdnsDiscoverer = new MdnsDiscoverer(context, TAG, this, new Handler());
        // Wrapping happens before init so native code is given only the wrapper, never the
        // caller's delegate.
        receiverDelegate = new DelegateWrapper(context, delegate);

        // Init native state
        init(receiverDelegate, clientId, appVersion, connectionManager, mdnsDiscoverer);
    }

    // If you have an mDNS Discoverer in your implementation, use the following two functions at every start/stop of your discoverer
    public void acquireMulticastLockForMdns() {
        // The flag is set even when the playback path already holds the lock, so releaseWakeLock
        // will then leave the lock for the mDNS release.
        mdnsDiscoRunning = true;
        if (!this.multicastLock.isHeld())
            multicastLock.acquire();
    }

    /**
     * Clearing the flag afterwards hands multicast handling back to acquireWakeLock and
     * releaseWakeLock. While the wake lock is held, the lock stays for releaseWakeLock to let go.
     */
    public void releaseMulticastLockForMdns() {
        if (multicastLock.isHeld() && !wakeLock.isHeld())
            multicastLock.release();
        mdnsDiscoRunning = false;
    }

    /**
     * Called before every native play; the isHeld checks stop the reference-counted wake lock from
     * stacking on repeated calls. The multicast lock is taken only with the first wake-lock
     * acquire and only when mDNS has not claimed it.
     */
    private void acquireWakeLock() {
        if (!wakeLock.isHeld()) {
            if (!mdnsDiscoRunning)
                multicastLock.acquire();
            wakeLock.acquire();
        }

        // Checked apart from the wake lock, so the Wi-Fi lock is retaken even when the wake lock
        // was already held.
        if (!wifiLock.isHeld())
            wifiLock.acquire();
    }

    /**
     * Runs when native code reports Stopped and mirrors acquireWakeLock: the multicast lock goes
     * with the wake lock unless mDNS has claimed it, in which case releaseMulticastLockForMdns
     * releases it later.
     */
    private void releaseWakeLock() {
        if (wakeLock.isHeld()) {
            if (!mdnsDiscoRunning)
                multicastLock.release();
            wakeLock.release();
        }

        if (wifiLock.isHeld())
            wifiLock.release();
    }

    // Forwards native callbacks to the wrapped delegate through the handler
    private class DelegateWrapper implements ConnectReceiverDelegate {
        /**
         * Created on the constructing thread, so posted delegate calls run on that thread's Looper
         * rather than on the native caller's thread.
         */
        private final Handler handler;
        private final Context context;
        private final ConnectReceiverDelegate delegate;

        DelegateWrapper(Context context, ConnectReceiverDelegate delegate) {
            this.handler = new Handler();
            this.context = context;
            this.delegate = delegate;
        }

        /**
         * Each handle method posts and returns at once; the delegate runs later, in posting order,
         * with the captured arguments.
         */
        public void handleAppCustomization(AppCustomization appCustomization) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleAppCustomization(appCustomization);
                }
            });
        }

        public void handleUpdatedMedia(ConnectGroup connectGroup) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUpdatedMedia(connectGroup);
                }
            });
        }

        public void handleUpdatedMdnsMedia(ConnectMdnsGroup connectMdnsGroup) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUpdatedMdnsMedia(connectMdnsGroup);
                }
            });
        }

        public void handleUpdatedBufferLevel(float bufferLevel, float minBufferLevel, float targetBufferLevel, float realBufferLevel) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUpdatedBufferLevel(bufferLevel, minBufferLevel, targetBufferLevel, realBufferLevel);
                }
            });
        }

        public void handleUpdatedPlcCount(float avgLatency) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUpdatedPlcCount(avgLatency);
                }
            });
        }

        public void handleUpdatedXrunCount(int count) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUpdatedXrunCount(count);
                }
            });
        }

        public void handleUplinkStaticGainEstimation(float gainInDB) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUplinkStaticGainEstimation(gainInDB);
                }
            });
        }

        public void handleUplinkAGCMaxGainEstimation(float gainInDB) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUplinkAGCMaxGainEstimation(gainInDB);
                }
            });
        }

        public void handleUplinkCalibrationChanged(int calibrationResult) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUplinkCalibrationChanged(calibrationResult);
                }
            });
        }

        public void handleUpdatedDuckerStates(float gain) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUpdatedDuckerStates(gain);
                }
            });
        }

        public void handleUpdatedAGCTarget(float targetLevel, float factor) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUpdatedAGCTarget(targetLevel, factor);
                }
            });
        }

        public void handleUpdatedAGCStates(float gain, float level) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUpdatedAGCStates(gain, level);
                }
            });
        }

        public void handleUpdatedSADStates(float fastLevel, float threshold, float noiseLevel, float sredLevel, float crestFactor, boolean isActive) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUpdatedSADStates(fastLevel, threshold, noiseLevel, sredLevel, crestFactor, isActive);
                }
            });
        }

        public void handleUpdatedDecoderTime(float currentprocessTime, float meanSchedulingLatency) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUpdatedDecoderTime(currentprocessTime, meanSchedulingLatency);
                }
            });
        }

        public void handleUpdatedPacketTimingsAndLoss(float lowestTimingVariance, float highestTimingVariance, int maxLostPackets) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUpdatedPacketTimingsAndLoss(lowestTimingVariance, highestTimingVariance, maxLostPackets);
                }
            });
        }

        public void handleUpdatedBadPacketRatio(float ratio) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUpdatedBadPacketRatio(ratio);
                }
            });
        }

        public void handleUpdatedState(ConnectTypeState state) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUpdatedState(state);
                }
            });
            // Stored on the calling thread right away, before the posted delegate call runs, so
            // networkCallback can replay the newest state.
            receiverState = state;
        }

        public void handleUpdatedStreamStatus(ConnectTypeStreamStatus streamStatus) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUpdatedStreamStatus(streamStatus);
                }
            });
        }

        public void handleUpdatedPlaybackState(ConnectTypePlayback state) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUpdatedPlaybackState(state);
                }
            });
            // Only Stopped drops the locks, synchronously on the calling thread; Stopping, paused
            // and uplink states keep them held.
            if (state == ConnectTypePlayback.Stopped) {
                releaseWakeLock();
            }
        }

        public void handleOpenFeed(String url) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleOpenFeed(url);
                }
            });
        }

        public void handleServerMessage(ConnectTypeServerMessage message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleServerMessage(message);
                }
            });
        }

        public void handleQRCodeEvent(ConnectTypeQRCodeEvent qrCodeEvent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleQRCodeEvent(qrCodeEvent);
                }
            });
        }

        public void handleNotification(ConnectTypeNotification notification) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleNotification(notification);
                }
            });
        }

        public void handleStreamRestartDueToXRuns() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleStreamRestartDueToXRuns();
                }
            });
        }

        public void handleUplinkError(final ConnectTypeUplinkError error) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUplinkError(error);
                }
            });
        }

        public void handleUplinkStreamError(final ConnectTypeUplinkStreamError error) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUplinkStreamError(error);
                }
            });
        }

        public void handleUplinkTokenLifetime(final ConnectTypeUplinkTokenLifetime lifetime) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUplinkTokenLifetime(lifetime);
                }
            });
        }

        public void handleUplinkSpeakerMute(final ConnectTypeUplinkSpeakerMuteState speakerMute) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUplinkSpeakerMute(speakerMute);
                }
            });
        }

        public void handleUplinkTalkPermission(final ConnectTypeUplinkTalkPermission talkPermission) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUplinkTalkPermission(talkPermission);
                }
            });
        }

        public void handleUplinkWaitingQueuePosition(int queuePosition, boolean isFuzzy) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUplinkWaitingQueuePosition(queuePosition, isFuzzy);
                }
            });
        }

        public void handleUplinkMuteState(ConnectTypeUplinkMuteState muteState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.handleUplinkMuteState(muteState);
                }
            });
        }

        public void storeCurrentStandaloneQRCode() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.storeCurrentStandaloneQRCode();
                }
            });
        }



        /**
         * Reads the sticky ACTION_BATTERY_CHANGED intent, which registerReceiver returns without
         * registering when the receiver is null, and returns level over scale: 42 of 100 gives
         * 0.42. With no sticky intent it returns 0.
         */
        public float getBatteryLevel() {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = this.context.registerReceiver(null, ifilter);
            if (batteryStatus != null) {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                return level / (float) scale;
            }
            return 0.0f;
        }

        /**
         * Language code of the default locale, such as en; this and the queries below answer
         * directly on the calling thread instead of posting.
         */
        public String getPreferredLanguage() {
            return Locale.getDefault().getLanguage();
        }

        public boolean hasLowLatencyPath() {
            return this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
        }

        /**
         * Treats the mere presence of /proc/net/igmp as IGMP support; the file is not read.
         */
        public boolean isIgmpAvailable() {
            return (new File("/proc/net/igmp")).exists();
        }

        /**
         * The 48000 literal is used only when no AudioManager is available; otherwise the device's
         * output-rate string is parsed, for example "44100" gives 44100.
         */
        public int getPreferredSampleRate() {
            String sampleRate = "48000";
            AudioManager am = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            }
            return Integer.parseInt(sampleRate);
        }

        /**
         * Parses the device's output frames-per-buffer string, for example "256" gives 256.
         */
        public int getPreferredFrameSize() {
            AudioManager am = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            return Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        }

        /**
         * Reports the flag kept by networkCallback, not a fresh connectivity query.
         */
        public boolean isConnectedToNetwork() {
            return wifiConnected;
        }
    }

    /**
     * Locks are taken before native playback starts and are released only when native code reports
     * Stopped.
     */
    void play(ConnectChannel channel) {
        acquireWakeLock();
        playChannel(channel);
    }

    void play() {
        acquireWakeLock();
        playNative();
    }

    /**
     * Locks are taken whichever way the toggle goes; only a Stopped report releases them.
     */
    void togglePlayPause() {
        acquireWakeLock();
        togglePlayPauseNative();
    }
    /**
     * Removes the listen and request callbacks, then passes null to bindProcessToNetwork so the
     * process returns to default routing.
     */
    private void unregisterCallbacks() {
        this.connectionManager.unregisterNetworkCallback(networkCallback);
        this.connectionManager.unregisterNetworkCallback(wifiRequestCallback);
        this.connectionManager.bindProcessToNetwork(null);
    }

    /**
     * Wi-Fi tracking and the Wi-Fi request are removed and the process is no longer bound to that
     * network, then native state is freed.
     */
    public void onDestroy() {
        this.unregisterCallbacks();
        destroy();
    }

    /**
     * Listen-only callback behind wifiConnected. onAvailable acts only on a false-to-true change,
     * and if the last reported state was ServiceDiscovery it sends that state to the delegate
     * again once Wi-Fi returns; onUnavailable and onLost clear the flag.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            if (!wifiConnected) {
                wifiConnected = true;

                // The replay goes through the wrapper, so it is posted to the handler and rewrites
                // receiverState with the same value.
                if (receiverState == ConnectTypeState.ServiceDiscovery)
                    receiverDelegate.handleUpdatedState(receiverState);
            }

            super.onAvailable(network);
        }

        @Override
        public void onUnavailable() {
            wifiConnected = false;
            super.onUnavailable();
        }

        @Override
        public void onLost(Network network) {
            wifiConnected = false;
            super.onLost(network);
        }
    };

    // Native part
    static {
        // Loads the connectframework library when the class is initialized, before any native
        // method can be called.
        System.loadLibrary("connectframework");
    }

    /**
     * Static, so it can be called without constructing a receiver.
     */
    public static native String getVersion();
	public native boolean isNextGen();

    public native String getForcedBackendIP();
    public native void restartDiscoveryWith(String opcodes, String ipAddress, String channelListId);
    public native void processLookupQRCode(String qrCode, boolean alreadyValid, boolean station);
    public native boolean isCurrentListStatic();
    public native boolean isCurrentListPublic();

    /**
     * Native stop; the Java locks are released only when native code later reports Stopped through
     * handleUpdatedPlaybackState.
     */
    public native void stop();

    public native void setExclusiveCore(int coreId);
    public native void setInitialAudioParams(String json);
    public native void setBufferLevel(float level, boolean activeAdjustment);
    /**
     * Unlike play, pause neither takes nor drops any lock.
     */
    public native void pause();
    public native int getClarity();
    public native void setClarity(int clarity);
    public native void setDSPParameter(String key, float value);
    public native void restartAudioStream();
    public native void setUplinkMaxGain(float maxGain);
    public native void setUplinkInputDamping(float inputDamping);
    public native boolean openUplinkSession(ConnectChannel channel);
    public native void closeUplinkSession();
    public native void startUplinkTalk(ConnectChannel channel, boolean voipMode);
    public native void startUplinkTalkWithDevice(ConnectChannel channel, boolean voipMode, int audioDeviceId, int audioSource);
    public native void requestUplinkTalkPermission();
    public native void returnUplinkTalkPermission();
    public native void neverMindPreviousDownlinkStream();
    public native void stopUplinkTalk();
    public native void enableStatsPlotting(boolean isEnabled);
    public native void enableHearingSupport(boolean isEnabled);
    public native boolean isHearingSupportEnabled();
    public native void setInputGain(int inputGain);
    public native int getInputGain();
    public native void shouldUseCallback(boolean shouldUse);
    public native void mdnsCutControlConnection();
    public native void verifyPin(ConnectChannel channel, String pin);
    /**
     * Called once from the constructor, with the wrapper in place of the raw delegate.
     */
    private native void init(ConnectReceiverDelegate delegate, String clientId, String appVersion, ConnectivityManager connectionManager, MdnsDiscoverer mdnsDiscoverer);

    /**
     * These private play entry points are reached only through play and togglePlayPause, which
     * take the locks first.
     */
    private native void playNative();
    private native void playChannel(ConnectChannel channel);
    private native void togglePlayPauseNative();
    public native void goToBackground();
    public native void goToForeground();
    public native void goToForegroundSilently();
    public native void acknowledgeTalkPermission();
    public native void resetSADThresholdMin();
    public native void leaveServiceDeniedState();
    public native float getNextAudioPeak();
    public native boolean isChannelPlaying(ConnectChannel channel);
    /**
     * Called only from onDestroy, after the network callbacks are removed.
     */
    private native void destroy();

    // Callback
    public native void onMdnsDiscovery(final String name, final int reason, final String qrCode);
}
