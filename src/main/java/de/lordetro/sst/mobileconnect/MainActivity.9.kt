package de.lordetro.sst.mobileconnect

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.lordetro.connect.connectframework.ConnectChannel
import com.lordetro.connect.connectframework.ConnectReceiverDelegate
import com.lordetro.connect.connectframework.ConnectReceiverService
import com.lordetro.connect.connectframework.ConnectTypeUplinkError
import com.lordetro.connect.connectframework.ConnectTypeUplinkMuteState
import com.lordetro.connect.connectframework.ConnectTypeUplinkSpeakerMuteState
import com.lordetro.connect.connectframework.ConnectTypeUplinkStreamError
import com.lordetro.connect.connectframework.ConnectTypeUplinkTalkPermission
import com.lordetro.connect.connectframework.ConnectTypeUplinkTokenLifetime
import de.lordetro.sst.mobileconnect.ui.DraggablePHASetterView
import kotlin.math.log10

class MainActivity : FragmentActivity(), ConnectReceiverDelegate,
    SettingsFragment.OnSettingsInteractionListener,
    SettingsFragment.ChangeDesignDialog.OnDesignChangeListener,
    ChannelsFragment.OnChannelsFragmentInteractionListener,
    ChannelFragment.OnChannelFragmentInteractionListener,
    UplinkFragment.OnUplinkFragmentInteractionListener,
    DraggablePHASetterView.OnPHAChangeListener,
    QRScannerFragment.QRUpdateListener {

    private var bluetoothDeviceCount: Int = 0
    internal var connectReceiverService: ConnectReceiverService? = null
    private var currentFragment: Fragment? = null
    private var darkMode: Boolean = false
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var forceSingleInputForAudienceMic: Boolean = false
    private var isUplinkAvailable: Boolean = false
    private var lastScannedLookupQRCode: String? = null
    private var mdnsMode: Boolean = false
    private var muteState: ConnectTypeUplinkMuteState? = null
    private var qrLookupAlreadyValid: Boolean = false
    private var selectedChannel: ConnectChannel? = null
    private var shareUserData: Boolean = false
    private var sharedPreferences: SharedPreferences? = null
    private var staticUplinkGainUpdateCount: Int = 0
    private var uplinkHadSubscribeTimeout: Boolean = false
    private var uplinkHasNoControlConnection: Boolean = false
    /**
     * Bound to the main looper, so posted callbacks from the receiver service run on the UI
     * thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    private var bluetoothDevice: String = ""
    private var followSystemDarkMode: Boolean = false
    private var staticUplinkGainEstimation: Float = 0f
    private var staticUplinkGainLimit: Float = 0f

    /**
     * Returns whether any Bluetooth SCO, A2DP or BLE output exists, leaving the last matching
     * product name in bluetoothDevice and the count in bluetoothDeviceCount.
     */
    private fun checkForBluetoothDevices(): Boolean {
        bluetoothDevice = ""
        bluetoothDeviceCount = 0
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val deviceInfos = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        for (deviceInfo in deviceInfos) {
            when (deviceInfo.type) {
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER -> {
                    // Each name is compared only with the last matched name, so a device listed as
                    // two routes in a row (for example SCO then A2DP) is counted once.
                    if (bluetoothDevice != deviceInfo.productName.toString()) {
                        bluetoothDevice = deviceInfo.productName.toString()
                        bluetoothDeviceCount++
                    }
                }
                else -> continue
            }
        }
        return bluetoothDeviceCount > 0

    }

    override fun handleStreamRestartDueToXRuns() {
        checkForBluetoothDevices()
        // A device is recorded as problematic only when exactly one Bluetooth output is present.
        // With several, the culprit cannot be told apart.
        when (bluetoothDeviceCount) {
            0 -> logOutputDeviceNeedsSyncWrite("not_bluetooth")
            1 -> {
                addProblematicDevice(bluetoothDevice)
                logOutputDeviceNeedsSyncWrite(bluetoothDevice)
            }
            else -> Log.d("connect_app", "Multiple bluetooth output devices connected. We do not know which is problematic")
        }
    }

    override fun handleUplinkError(error: ConnectTypeUplinkError?) {
        Log.d("connect_app", "Uplink Error: $error")
        when (error) {
            ConnectTypeUplinkError.NoError -> {}
            ConnectTypeUplinkError.ControlConnectionLost -> {
                if (currentFragment is UplinkFragment || currentFragment is ChannelFragment) {
                    leaveChannelImmediately()
                    showMessage(getString(R.string.random_error_try_again), getString(R.string.warning_note))
                }
            }
            ConnectTypeUplinkError.AcquireTimeout -> {
                returnToChannelDetails()
                showMessage(getString(R.string.uplink_stream_error_timeout_acquire), getString(R.string.warning_note))
            }
            ConnectTypeUplinkError.SubscribeTimeout -> {
                muteState = null
                // Copied into a local so the smart cast to ChannelFragment holds; the mutable
                // property cannot be smart cast.
                val currentFragment = currentFragment
                if (currentFragment is ChannelFragment) {
                    uplinkHadSubscribeTimeout = true
                    currentFragment.hideTalkButton()
                }
                showMessage(getString(R.string.uplink_stream_error_timeout_subscribe), getString(R.string.warning_note))
            }
            ConnectTypeUplinkError.NoControlConnection -> {
                muteState = null
                if (currentFragment is UplinkFragment) {
                    handleBackEvent()
                }
                // Read again after handleBackEvent, so the check sees whichever fragment is
                // current once back navigation has run.
                val currentFragment = currentFragment
                if (currentFragment is ChannelFragment) {
                    uplinkHasNoControlConnection = true
                    currentFragment.hideTalkButton()
                }
                showMessage(getString(R.string.uplink_stream_error_no_control_connection), getString(R.string.warning_note))
            }
            ConnectTypeUplinkError.NeedAcquire -> {
                val newMuteState = ConnectTypeUplinkMuteState.Null
                muteState = newMuteState
                val currentFragment = currentFragment
                if (currentFragment is ChannelFragment) {
                    currentFragment.handleUplinkMuteState(newMuteState)
                }
            }
            ConnectTypeUplinkError.OtherError -> {
                returnToChannelDetails()
                showMessage(getString(R.string.random_error_try_again), getString(R.string.warning_note))
                // After leaving the uplink screen, a ChannelFragment has its uplink UI reset and a
                // new session opened, but only for a channel that still has an uplink.
                val currentFragment = currentFragment
                if (currentFragment is ChannelFragment) {
                    val channelFragment = currentFragment
                    channelFragment.resetUplinkUi()
                    val channel = channelFragment.channel
                    if (channel != null && channel.hasUplink()) {
                        openUplinkSession(channel)
                    }
                }
            }
            ConnectTypeUplinkError.InternalError -> {
                returnToChannelDetails()
                showMessage(getString(R.string.random_error_restart_app), getString(R.string.warning_note))
            }
            else -> {
                returnToChannelDetails()
                showMessage(getString(R.string.random_error_try_again), getString(R.string.warning_note))
            }
        }
    }

    private fun returnToChannelDetails() {
        if (currentFragment is UplinkFragment) {
            handleBackEvent()
        }
    }

    private fun logNoInputOnUplinkToFireBase() {
        // Analytics events are sent only when the user agreed to share data. The same check guards
        // every logging helper here.
        if (!shareUserData) {
            return
        }
        val params = Bundle()
        params.putBoolean("no_input", true)
        firebaseAnalytics?.logEvent("audience_mic_config", params)
    }

    override fun handleUplinkStreamError(error: ConnectTypeUplinkStreamError?) {
        // A missing input signal shows no message. The flag makes the next stream start with a
        // single (mono) input instead.
        if (error == ConnectTypeUplinkStreamError.NoInput) {
            Log.d("connect_app", "No input signal on standard uplink configuration " + "- next stream should start with mono input configuration")
            forceSingleInputForAudienceMic = true
            logNoInputOnUplinkToFireBase()
            return

        }
        val streamError: String = when (error) {
            ConnectTypeUplinkStreamError.AudioFocusLoss -> getString(R.string.uplink_stream_error_audio_focus_loss)
            ConnectTypeUplinkStreamError.StreamStopConnectionLoss -> getString(R.string.uplink_stream_error_stream_stop_connection_loss)
            ConnectTypeUplinkStreamError.SettingsNotSupportedNoAGC -> getString(R.string.uplink_stream_error_audience_mic_switched_off)
            ConnectTypeUplinkStreamError.SettingsNotSupported -> getString(R.string.uplink_stream_error_sample_rate)
            ConnectTypeUplinkStreamError.AudioRouteChanged -> getString(R.string.uplink_stream_error_audio_route_changed)
            ConnectTypeUplinkStreamError.AAudioStreamError -> getString(R.string.uplink_stream_error_callback_size)
            ConnectTypeUplinkStreamError.AAudioStreamErrorForcedSampleRate -> getString(R.string.uplink_stream_error_callback_size_forced_sample_rate)
            else -> error.toString()
        }
        showMessage(streamError, getString(R.string.warning_note))
        val currentFragment = currentFragment
        // An audio route change is only reported. The uplink screen is left running and the status
        // bar colour stays unchanged.
        if (currentFragment is UplinkFragment && error != ConnectTypeUplinkStreamError.AudioRouteChanged) {
            currentFragment.handleUplinkStreamError()
            updateStatusBarColor(getColor(R.color.colorPrimaryDark), true)
        }
    }

    /**
     * Handles a new uplink speaker mute state.
     * [muteState] the new uplink speaker mute state.
     */
    override fun handleUplinkSpeakerMute(muteState: ConnectTypeUplinkSpeakerMuteState?) {
        val currentFragment = currentFragment
        if (currentFragment is UplinkFragment) {
            currentFragment.handleUplinkSpeakerMute(muteState)
        } else {
            Log.w("connect_app", "handleUplinkSpeakerMute called while not in UplinkFragment")
        }
    }

    /**
     * Handles the new uplink session length.
     * [lifetime] the new uplink session length state.
     */
    override fun handleUplinkTokenLifetime(lifetime: ConnectTypeUplinkTokenLifetime?) {
        val currentFragment = currentFragment
        if (currentFragment is UplinkFragment) {
            currentFragment.handleUplinkTokenLifetime(lifetime)
        } else {
            Log.w("connect_app", "handleUplinkTokenLifetime called while not in UplinkFragment")
        }
    }

    /**
     * Handles the new uplink talk permission state in the main thread.
     * [talkPermission] the new uplink talk permission state.
     */
    override fun handleUplinkTalkPermission(talkPermission: ConnectTypeUplinkTalkPermission?) {
        // Delivered on the main thread. If no uplink screen is shown, an accepted permission is
        // handed straight back, so it is not held with no UI to use it.
        handler.post(Runnable {
            val currentFragment = currentFragment
            if (currentFragment is UplinkFragment) {
                currentFragment.handleUplinkTalkPermission(talkPermission)
            } else {
                if (talkPermission == ConnectTypeUplinkTalkPermission.Accepted) {
                    connectReceiverService?.returnUplinkTalkPermission()
                }
            }
        })
    }

    /**
     * Handles the new uplink waiting queue position in the main thread.
     * [queuePos] the new uplink waiting queue position.
     */
    override fun handleUplinkWaitingQueuePosition(queuePos: Int, fuzzyPos: Boolean) {
        handler.post {
            val currentFragment = currentFragment
            if (currentFragment is UplinkFragment) {
                currentFragment.handleUplinkWaitingQueuePosition(queuePos, fuzzyPos)
            } else {
                Log.w("connect_app", "handleUplinkWaitingQueuePosition called while not in UplinkFragment")
            }
        }
    }

    /**
     * Return uplink talk permission to the uplink source.
     */
    override fun returnUplinkTalkPermission() {
        connectReceiverService?.returnUplinkTalkPermission()
    }

    override fun handleUplinkMuteState(muteState: ConnectTypeUplinkMuteState?) {
        // The mute state and availability flag are updated at once on the calling thread, while
        // fragment updates are posted to the main thread.
        this.muteState = muteState
        isUplinkAvailable = muteState == ConnectTypeUplinkMuteState.MuteOff
        handler.post {
            val currentFragment = currentFragment
            if (currentFragment is ChannelFragment) {
                currentFragment.handleUplinkMuteState(muteState)
            } else if (currentFragment is UplinkFragment) {
                when (muteState) {
                    // Only NoRemote leaves the uplink screen; other mute states are ignored there.
                    ConnectTypeUplinkMuteState.NoRemote -> {
                        handleBackEvent()
                        showMessage(getString(R.string.uplink_request_to_talk_not_available), getString(R.string.warning_note))
                    }
                    else -> {
                        // nothing to do
                    }
                }
            } else {
                // With neither channel nor uplink screen showing, the session is closed and the
                // stored mute state becomes Null.
                closeUplinkSession()
                this.muteState = ConnectTypeUplinkMuteState.Null
            }
        }
    }

    override fun disconnectFromMdnsChannelIfInMdnsMode() {
        // The control connection is cut only in mDNS mode; otherwise the call does nothing.
        if (mdnsMode) {
            connectReceiverService?.mdnsCutControlConnection()
        }
    }

    override fun storeCurrentStandaloneQRCode() {
        // The scanned code is written at most once until qrLookupAlreadyValid is cleared, which
        // avoids rewriting the same value on every call.
        if (!qrLookupAlreadyValid) {
            val editor = sharedPreferences?.edit()
            editor?.putString("LAST_SC_QR_CODE", lastScannedLookupQRCode)
            editor?.apply()
            qrLookupAlreadyValid = true
        }
    }

    override fun onChangeDesign(newDesign: SettingsFragment.Design) {
        val currentFragment = currentFragment
        if (currentFragment is SettingsFragment) {
            currentFragment.changeDesign(newDesign)
        }
    }

    override fun getCheckedDesignItem(): Int {
        val currentFragment = currentFragment
        return if (currentFragment is SettingsFragment) {
            currentFragment.designItemPos
        } else {
            // Fallback radio index when the settings screen is not shown: 2 follows the system, 0
            // is dark and 1 is light.
            if (followSystemDarkMode) 2 else if (darkMode) 0 else 1
        }
    }

    override fun getSelectedChannel(): ConnectChannel? {
        return selectedChannel
    }

    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val currentFragment = currentFragment
        // Losing window focus pauses the uplink screen directly, even while the activity itself
        // stays resumed.
        if (!hasFocus && currentFragment is UplinkFragment) {
            currentFragment.onPause()
        }
    }

    private fun logStaticUplinkGainToFireBase(actualGain: Float, estimatedGain: Float) {
        if (!shareUserData) {
            return
        }
        val params = Bundle()
        // Linear gains are sent in decibels: 1.0 becomes 0 dB and 2.0 about 6.02 dB. A gain of 0
        // gives negative infinity.
        params.putFloat("actual_gain", 20.0F * log10(actualGain))
        params.putFloat("estimated_gain", 20.0F * log10(estimatedGain))
        firebaseAnalytics?.logEvent("static_uplink_gain", params)
    }

    private fun logUplinkAGCMaxGainToFireBase(actualGain: Float) {
        if (!shareUserData) {
            return
        }
        val params = Bundle()
        params.putFloat("actual_max_gain", actualGain)
        firebaseAnalytics?.logEvent("agc_max_gain", params)

    }

    private fun logUplinkCalibrationStepsToFireBase(numCalibrationSteps: Int) {
        if (!shareUserData) {
            return
        }
        val params = Bundle()
        // Only 0, 2 and 4 steps map to a reported status. Any other count logs a warning and sends
        // no event.
        when (numCalibrationSteps) {
            0 -> params.putString("calibration_steps", "not_yet_started")
            2 -> params.putString("calibration_steps", "halfway_done")
            4 -> params.putString("calibration_steps", "done")
            else -> {
                Log.w("connect_app", "Unexpected num of uplink calibration steps")
                return
            }
        }
        firebaseAnalytics?.logEvent("calibration_status", params)
    }

    private fun logUplinkCalibrationStatusToFireBase(agcMaxGain: Float) {
        if (!shareUserData) {
            return
        }
        val params = Bundle()
        params.putFloat("calibration_agc_max_gain", agcMaxGain)
        firebaseAnalytics?.logEvent("calibration_done", params)
    }

    /**
     * The candidate is capped at staticUplinkGainLimit before it is compared, stored or logged.
     * For example, with a limit of 4.0 a candidate of 6.0 is stored as 4.0. Once five updates have
     * been counted, analytics gets about 12.04 dB actual against 15.56 dB estimated.
     */
    override fun handleUplinkStaticGainEstimation(newStaticUplinkGainEstimationCandidate: Float) {
        val newStaticUplinkGainEstimation = newStaticUplinkGainEstimationCandidate.coerceAtMost(staticUplinkGainLimit)
        // Nothing is written when the capped value equals the current one, so repeated candidates
        // above the limit cause no preference writes.
        if (newStaticUplinkGainEstimation != staticUplinkGainEstimation) {
            staticUplinkGainEstimation = newStaticUplinkGainEstimation
            val editor = sharedPreferences?.edit()
            editor?.putFloat("STATIC_UPLINK_GAIN", staticUplinkGainEstimation)
            // The first five changes only raise and persist the update counter. From the sixth
            // change on, every change is logged to analytics, and the counter stays at 5.
            if (staticUplinkGainUpdateCount >= 5) {
                logStaticUplinkGainToFireBase(staticUplinkGainEstimation, newStaticUplinkGainEstimationCandidate)
            } else {
                ++staticUplinkGainUpdateCount
                editor?.putInt("STATIC_UPLINK_GAIN_UPDATE_COUNT", staticUplinkGainUpdateCount)
            }
            editor?.apply()
            Log.d("connect_app", "Set static uplink gain to $staticUplinkGainEstimation")
        }
    }

}
