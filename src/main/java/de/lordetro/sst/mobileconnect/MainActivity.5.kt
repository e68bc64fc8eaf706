package de.lordetro.sst.mobileconnect

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.ServiceConnection
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lordetro.connect.connectframework.ConnectChannel
import com.lordetro.connect.connectframework.ConnectGroup
import com.lordetro.connect.connectframework.ConnectMdnsGroup
import com.lordetro.connect.connectframework.ConnectReceiverDelegate
import com.lordetro.connect.connectframework.ConnectReceiverService
import com.lordetro.connect.connectframework.ConnectTypeNotification
import com.lordetro.connect.connectframework.ConnectTypeState
import com.lordetro.connect.connectframework.ConnectTypeUplinkMuteState
import com.lordetro.connect.connectframework.Foreground
import de.lordetro.sst.mobileconnect.ui.DraggablePHASetterView

class MainActivity : FragmentActivity(),
    ConnectReceiverDelegate,
    SettingsFragment.OnSettingsInteractionListener,
    SettingsFragment.ChangeDesignDialog.OnDesignChangeListener,
    ChannelsFragment.OnChannelsFragmentInteractionListener,
    ChannelFragment.OnChannelFragmentInteractionListener,
    UplinkFragment.OnUplinkFragmentInteractionListener,
    DraggablePHASetterView.OnPHAChangeListener,
    QRScannerFragment.QRUpdateListener {

    private val handler = Handler(Looper.getMainLooper())

    private var connectStatus: String? = null
    internal var connectReceiverService: ConnectReceiverService? = null
    private var serviceBound = false
    private var rootConnectGroup: ConnectGroup? = null
    private var activeMdnsConnectGroup: ConnectGroup? = null
    private var rootConnectMdnsGroup: ConnectMdnsGroup? = null

    private var currentFragment: Fragment? = null
    private var previousChannelsFragment: ChannelsFragment? = null
    private var selectedChannel: ConnectChannel? = null
    private var muteState: ConnectTypeUplinkMuteState? = null

    private var lastTypedId: String? = null
    private var lastChannelWaitingForPinVerification: ConnectChannel? = null

    private var prevColor: Int? = null
    private var colorAnimator: ValueAnimator? = null

    private var lastCoreNotification: ConnectTypeNotification? = null
    private var currentCoreState: ConnectTypeState? = null
    private var lastActiveChannel: ConnectChannel? = null

    private var staticConnectionErrorDialog: AlertDialog? = null
    private var staticConnectionFailedDialog: AlertDialog? = null

    private var isNextGen: Boolean = false
    private var isUplinkAvailable: Boolean = false
    private var standaloneStreamStoppedByFrontend: Boolean = false
    private var uplinkHadSubscribeTimeout: Boolean = false
    private var uplinkHasNoControlConnection: Boolean = false
    private var measuringStreamDuration: Boolean = false
    private var measuringUplinkDuration: Boolean = false
    internal var lastPeak = 0f

    // MDNS vars
    private var mdnsMode = false

    private val serviceConnection: ServiceConnection = ServiceConnectionHandler(this)

    private val foregroundListener = ForegroundHandler(this)

    private var disableChannelList = false
    private var inBackground = false
    private var leaveChannelImmediately = false
    private var qrLookupAlreadyValid = false

    private var staticBackendIP: String? = null
    private var staticUplinkGainEstimation = 0f
    private var agcMaxGainEstimation = 0f
    private var forceSingleInputForAudienceMic = false

    /**
     * Unbinds only while bound. Without the flag a second unbind would throw
     * IllegalArgumentException.
     */
    override fun onDestroy() {
        super.onDestroy()

        Foreground.get(application).removeListener(foregroundListener)

        if (serviceBound) {
            // The delegate is reset before unbinding so the service stops calling back into this
            // destroyed activity.
            connectReceiverService?.resetDelegate()
            unbindService(serviceConnection)
            serviceBound = false
        }
    }

    override fun closeKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Returns without doing anything when no view has focus, because there is no window token
        // to hide the keyboard from.
        val view = currentFocus?.windowToken ?: return

        imm.hideSoftInputFromWindow(view, 2)
    }

    // On Backend IP changes the discovery will be restarted with the new IP
    override fun setBackendIP(ip: String) {
        // An empty ip clears the stored address. staticBackendIP becomes "" rather than null.
        if (ip.isEmpty()) {
            connectReceiverService?.restartDiscoveryWith("d0", ip, "")
            staticBackendIP = ""
            Log.d("connect_app", "Previously stored IP address deleted")
        } else {
            connectReceiverService?.restartDiscoveryWith(
                "r0",
                ip,
                ""
            )
            staticBackendIP = ip

            // Posted to the main looper so the Toast is shown on the UI thread whichever thread
            // calls this.
            handler.post {
                Toast.makeText(this, getString(R.string.settings_backend_ip_valid), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun closeUplinkSession() {
        isUplinkAvailable = false
        connectReceiverService?.closeUplinkSession()
    }

    override fun isPlaybackPausing(): Boolean {
        return connectReceiverService?.isPlaybackPausing() ?: false
    }

    fun updateStatusBarColor(
        color: Int,
        darkColor: Boolean,
        anim: Boolean = false,
        duration: Long = 400
    ) {
        window.run {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }

            // On the first call there is no earlier color, so an animation would run from color to
            // color with no visible change.
            if (prevColor == null) {
                prevColor = color
            }

            if (anim) {
                // Cancels a running animation so two animators never write statusBarColor at the
                // same time.
                colorAnimator?.cancel()
                colorAnimator = ValueAnimator
                    .ofObject(ArgbEvaluator(), prevColor, color).apply {
                        this.duration = duration
                        addUpdateListener { statusBarColor = it.animatedValue as Int }
                    }
                colorAnimator?.start()
            } else {
                statusBarColor = color
            }
            // Stores the target, not the color currently shown. A new animation that starts
            // mid-way therefore begins at the previous target color.
            prevColor = color

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The mask limits the change to the light-status-bar bit and leaves other
                // appearance flags untouched.
                insetsController?.setSystemBarsAppearance(
                    if (darkColor) {
                        // If background color is dark, make status bar icons light
                        0x00
                    } else {
                        // If background color is light, make status bar icons dark
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    },
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                )
            } else {
                // Only the light-status-bar bit is set or cleared. All other visibility flags are
                // kept.
                var flags = decorView.systemUiVisibility
                if (darkColor) {
                    flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                } else {
                    flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
                decorView.systemUiVisibility = flags
            }
        }
    }

    /**
     * Returns the last peak and starts a [NextPeakThread] from the main looper
     */
    fun getNextPeak(): Float {
        // Returns the value from the previous measurement, so the first call after resetPeak gives
        // 0 and the new peak arrives on a later call.
        val peak = lastPeak

        handler.post { NextPeakThread(this).start() }

        return peak
    }

    override fun startUplinkTalk(channel: ConnectChannel) {
        val audioManager = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // From API 27 the session is bound to the built-in mic, found by id. External inputs are
        // ignored instead of rejected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            var builtinMic: Int? = null
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            for (device in devices) {
                if (device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                    builtinMic = device.id
                    break
                }
            }

            // Use BUILTIN_MIC of Android device if available
            if (builtinMic != null) {
                // Damping and max gain are set before the session starts so that they apply to it.
                connectReceiverService?.setUplinkInputDamping(staticUplinkGainEstimation)
                connectReceiverService?.setUplinkMaxGain(agcMaxGainEstimation)
                connectReceiverService?.startUplinkTalkWithDevice(
                    channel,
                    forceSingleInputForAudienceMic,
                    builtinMic,
                    MediaRecorder.AudioSource.UNPROCESSED
                )
            } else {
                val msg = getString(R.string.uplink_stream_error_external_mic_not_supported)
                showMessage(msg, getString(R.string.warning_note))
                logProhibitedInputDevice("NO_TYPE_BUILTIN_MIC_AVAILABLE")
            }
        } else {
            // Before API 27 only built-in and telephony inputs are accepted
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            // Before API 27, any input device other than a built-in or telephony one stops the
            // start, even when a built-in mic is also present. With no input devices at all, the
            // start goes ahead.
            for (device in devices) {
                if (device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC || device.type == AudioDeviceInfo.TYPE_TELEPHONY) {
                    // Allowed input device
                } else {
                    // Any other input device is not supported
                    val msg = getString(R.string.uplink_stream_error_external_mic_not_supported)
                    showMessage(msg, getString(R.string.warning_note))
                    logProhibitedInputDevice(getTypeName(device.type))
                    return
                }
            }
            connectReceiverService?.setUplinkInputDamping(staticUplinkGainEstimation)
            connectReceiverService?.setUplinkMaxGain(agcMaxGainEstimation)
            connectReceiverService?.startUplinkTalk(channel, forceSingleInputForAudienceMic)
        }
    }

    override fun stopUplinkTalk() {
        // The SAD threshold is reset after the stream stops, so the next talk session starts from
        // the minimum.
        connectReceiverService?.stopUplinkTalk()
        connectReceiverService?.resetSADThresholdMin()
    }

    override fun resetPeak() {
        lastPeak = 0f
    }

    /**
     * Keeps the screen on by adding a flag to the main window
     *
     * @param keepAlive [Boolean]
     */
    override fun keepScreenAlive(keepAlive: Boolean) {
        if (keepAlive) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    override fun handleUpdatedState(state: ConnectTypeState?) {
        // A null state is ignored and currentCoreState keeps the previous value.
        if (state == null) {
            return
        }

        currentCoreState = state

        val topFragment = currentFragment

        when (state) {
            ConnectTypeState.NoNetwork -> {
                mdnsMode = false
                rootConnectGroup = null
                activeMdnsConnectGroup = null
                rootConnectMdnsGroup = null
                // If no fragment can show the status now, it is kept in connectStatus for later.
                if (topFragment is SplashFragment) {
                    connectStatus = "NO_WIFI"
                    leaveSplashIfTimeHasCome()
                } else if (topFragment is ChannelsFragment) {
                    topFragment.showStatus("NO_WIFI")
                } else {
                    connectStatus = "NO_WIFI"
                }
            }

            ConnectTypeState.ServiceDiscovery -> {
                mdnsMode = false
                // Clearing the last notification re-arms the duplicate checks in
                // handleNotification, so failures after a new discovery are shown again.
                lastCoreNotification = null
                clearPreviousConnection()
                if (topFragment is SplashFragment) {
                    leaveSplashIfTimeHasCome()
                } else if (topFragment is ChannelsFragment) {
                    topFragment.startServiceDiscoveryAnimation()
                } else if (topFragment is ChannelFragment || topFragment is UplinkFragment) {
                    leaveChannelImmediately()
                }
            }

            ConnectTypeState.Connected -> {
                if (qrLookupAlreadyValid) {
                    val failedDialog = staticConnectionFailedDialog
                    // The resume button appears only when the failed dialog is open, the stream
                    // was not stopped from the frontend, and a channel was active before.
                    if (failedDialog != null && !standaloneStreamStoppedByFrontend && lastActiveChannel != null) {
                        val staticFailedButtonResume =
                            failedDialog.findViewById<Button>(R.id.dialog_static_con_fail_button_resume)
                        val animation =
                            AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom)
                        staticFailedButtonResume?.startAnimation(animation)
                        staticFailedButtonResume?.visibility = View.VISIBLE
                    } else {
                        staticConnectionErrorDialog?.dismiss()
                    }
                }
                // Set after the check above, so the resume path can only be taken while the flag
                // is still false.
                standaloneStreamStoppedByFrontend = true
                // Defaults to true when no service is bound.
                this.isNextGen = connectReceiverService?.isNextGen() ?: true
                if (topFragment is ChannelsFragment) {
                    topFragment.showChannelList()
                    topFragment.setChannelListEnabled(true)
                } else if (topFragment is ChannelFragment) {
                    val channel = selectedChannel
                    if (channel != null) {
                        // If the selected channel has Uplink, open its uplink session
                        if (channel.hasUplink() && !isUplinkAvailable
                            && !uplinkHadSubscribeTimeout && !uplinkHasNoControlConnection
                        ) {
                            openUplinkSession(channel)
                        }
                    }
                } else if (topFragment is SplashFragment) {
                    leaveSplashIfTimeHasCome()
                }
                disableChannelList = false
            }

            ConnectTypeState.Disconnected -> {
                // A disconnect only acts while the uplink screen is showing. Other screens stay in
                // place.
                if (topFragment is UplinkFragment) {
                    handleBackEvent()
                    val msg = getString(R.string.uplink_stream_error_stream_stop_connection_loss)
                    showMessage(msg, getString(R.string.warning_note))
                }
            }

            ConnectTypeState.MDNS -> {
                mdnsMode = true
                // MDNS mode always counts as next-gen, whatever the service reports.
                this.isNextGen = true
                if (topFragment is ChannelsFragment) {
                    topFragment.showChannelList()
                    topFragment.setChannelListEnabled(true)
                } else if (topFragment is ChannelFragment || topFragment is UplinkFragment) {
                    leaveChannelImmediately()
                } else if (topFragment is SplashFragment) {
                    leaveSplashIfTimeHasCome()
                }
                disableChannelList = false
            }

            else -> {
            }
        }
    }

    /**
     * Pops the whole back stack and shows the channel list; while in background this is only marked
     */
    private fun leaveChannelImmediately(doMdnsDisconnect: Boolean = true) {
        // Fragment transactions are not run while the app is in the background. The flag records
        // that leaving is still pending.
        if (inBackground) {
            leaveChannelImmediately = true
            return
        }
        leaveChannelImmediately = false
        // The count is read before the loop, so each entry is popped exactly once even though the
        // stack shrinks during the loop.
        val backStackCount = supportFragmentManager.backStackEntryCount

        for (i in 0 until backStackCount) {
            supportFragmentManager.popBackStackImmediate()
        }

        // Channel-specific state is cleared after the pops so that fragments being removed no
        // longer see the old channel.
        muteState = null
        previousChannelsFragment = null
        selectedChannel = null
        uplinkHadSubscribeTimeout = false
        uplinkHasNoControlConnection = false

        if (doMdnsDisconnect) {
            disconnectFromMdnsChannelIfInMdnsMode()
        }
        // Runs last, so the channel list ends up on an empty back stack.
        showChannelsFragment()
    }

    private fun clearPreviousConnection() {
        rootConnectGroup = null
        activeMdnsConnectGroup = null
        rootConnectMdnsGroup = null
        // Clearing connectStatus stops an old status from being shown after the next connection.
        connectStatus = null
        measuringStreamDuration = false
        measuringUplinkDuration = false
        clearPreviousSelection()
    }

    private fun clearPreviousSelection() {
        lastTypedId = null
        lastChannelWaitingForPinVerification = null
    }

    override fun handleNotification(notification: ConnectTypeNotification?) {
        val topFragment = currentFragment
        when (notification) {
            ConnectTypeNotification.NoControlConnectionAvailable -> {
                // Shown only when the previous notification was different. Repeated identical
                // failures do not show the status again.
                if (lastCoreNotification != ConnectTypeNotification.NoControlConnectionAvailable) {
                    Log.w("connect_app", "Received a config without cc endpoints")
                    showStatus("STATUS_NO_CONTROL_CONNECTIONS")
                }
            }

            // This failure is not de-duplicated, so every occurrence shows the status.
            ConnectTypeNotification.EstablishControlConnectionFailure -> {
                Log.w("connect_app", "Establish control connection failed")
                showStatus("ESTABLISH_CONTROL_CONNECTION_FAILED")
            }

            ConnectTypeNotification.LoadChannelListFailure -> {
                if (lastCoreNotification != ConnectTypeNotification.LoadChannelListFailure) {
                    Log.w("connect_app", "Loading channel list failed")
                    showStatus("STATUS_LOAD_CHANNEL_LIST_FAILED")
                }
            }

            ConnectTypeNotification.ChannelUpdate -> {
                val msg = getString(R.string.channel_status_channel_changed_hint)
                showMessage(msg, getString(R.string.warning_note))
            }

            ConnectTypeNotification.DiscoveryFailure -> {
                if (lastCoreNotification != ConnectTypeNotification.DiscoveryFailure) {
                    Log.w("connect_app", "Service discovery failed")
                    showStatus("NO_SERVICE_DISCOVERED")
                }
            }

            ConnectTypeNotification.SwitchControlConnectionFailure -> {
                val msg = getString(R.string.channels_status_establish_connection_failed_title)
                showMessage(msg, getString(R.string.warning_note))
            }

            ConnectTypeNotification.DspFailure -> {
                val msg = getString(R.string.random_error_restart_app)
                showMessage(msg, getString(R.string.warning_note))
            }

            else -> Log.e(
                "connect_app",
                "Handle previously unknown notification $notification, in $topFragment"
            )
        }
        // Updated for every notification, including null and unknown ones. Any different
        // notification in between re-arms the duplicate checks above.
        lastCoreNotification = notification
    }
}
