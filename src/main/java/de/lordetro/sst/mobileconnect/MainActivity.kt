package de.lordetro.sst.mobileconnect

import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.lordetro.connect.connectframework.ConnectChannel
import com.lordetro.connect.connectframework.ConnectGroup
import com.lordetro.connect.connectframework.ConnectMdnsGroup
import com.lordetro.connect.connectframework.ConnectReceiverDelegate
import com.lordetro.connect.connectframework.ConnectReceiverService
import com.lordetro.connect.connectframework.ConnectTypeNotification
import com.lordetro.connect.connectframework.ConnectTypePlayback
import com.lordetro.connect.connectframework.ConnectTypeState
import com.lordetro.connect.connectframework.ConnectTypeUplinkMuteState
import com.lordetro.connect.connectframework.CustomOnboardingPage
import com.lordetro.connect.connectframework.Foreground
import de.lordetro.sst.mobileconnect.ui.DraggablePHASetterView
import java.util.LinkedList
import java.util.Queue
import org.json.JSONObject

// This file holds one part of the MainActivity class: its nested types, constants and state
// fields, plus the service connection and foreground listener it creates. The members below are
// declared in other parts of the class and are used by the code in this part:
//   private fun processLookupQRCode(lookupQRCode: String, alreadyValid: Boolean)
//   private fun initNativeAnalytics()
//   private fun isPhoneWhitelisted(): Boolean
//   private fun setNewClarity(clarity: Int)
//   private fun setNewInputGain(inputGain: Int)
//   fun stickWithUplinkControlConnectionInBackground(stick: Boolean)
//   private fun getVersionName(): String
//   fun handleBackEvent()
//   fun closeUplinkSession()
//   fun leaveChannelImmediately(immediately: Boolean = false)
//   private fun getExclusiveCores(): IntArray?
//   fun handleUplinkStaticGainEstimation(newStaticUplinkGainEstimationCandidate: Float)
//   class FeedListAdapter : ArrayAdapter<ConnectFeed>
//   enum class DialogType
class MainActivity :
    FragmentActivity(),
    ConnectReceiverDelegate,
    SettingsFragment.OnSettingsInteractionListener,
    SettingsFragment.ChangeDesignDialog.OnDesignChangeListener,
    ChannelsFragment.OnChannelsFragmentInteractionListener,
    ChannelFragment.OnChannelFragmentInteractionListener,
    UplinkFragment.OnUplinkFragmentInteractionListener,
    DraggablePHASetterView.OnPHAChangeListener,
    QRScannerFragment.QRUpdateListener {

    private var serviceBound = false
    private val handler = Handler(Looper.getMainLooper())

    private var lastPeak = 0f
    private var previousFragment: Fragment? = null
    private var currentFragment: Fragment? = null
    private var previousChannelsFragment: ChannelsFragment? = null
    private var currentPlaybackState: ConnectTypePlayback? = null
    private var muteState: ConnectTypeUplinkMuteState? = null
    private var standaloneStreamStoppedByFrontend = true
    private var selectedChannel: ConnectChannel? = null
    private var lastActiveChannel: ConnectChannel? = null
    private var lastCoreNotification: ConnectTypeNotification? = null
    /**
     * Null means no value has been recorded yet, which is different from false.
     */
    private var wasShowingActiveChannelSearch: Boolean? = null
    private var isUplinkAvailable = false
    private var agcTarget = -30.0f
    private var wasPausedForUplink = false
    private var rootConnectGroup: ConnectGroup? = null
    private var rootConnectMdnsGroup: ConnectMdnsGroup? = null
    private var activeMdnsConnectGroup: ConnectGroup? = null
    private var disableChannelList = false
    private var needToShowCustomOnboarding = false
    var customOnboardingAvailable = false
    private var customLogo: Bitmap? = null
    private var customLogoWidth = 0
    private var customLogoHeight = 0
    private var customOnboardingPages: Array<CustomOnboardingPage>? = null
    private var customOnboardingPageCount = 0
    var customBackgroundColor: Int? = null
    var customOverlayColor: Int? = null
    var customHighlightColor: Int? = null
    var customOverlayDark: Boolean = false
    var customizationActive = false
    var customizationWasActive = false
    private var qrLookupReady: String? = null
    private var qrLookupAlreadyValid: Boolean = false
    private var leaveChannelImmediately = false
    private var connectStatus: String? = null
    private var inBackground = false
    private var splashShownForMinTime = false
    private var forceSingleInputForAudienceMic = false
    private var isNextGen = true
    /**
     * The core state starts as NoNetwork until the service reports otherwise.
     */
    private var currentCoreState = ConnectTypeState.NoNetwork
    private var currentListPublic = true
    private var lastTypedId: String? = null
    private var staticBackendIP = ""
    private var staticConnectionErrorDialog: AlertDialog? = null
    private var staticConnectionFailedDialog: AlertDialog? = null

    // region dark mode
    private var oldDarkMode = false
    private var darkMode = false
    private var followSystemDarkMode = true
    private var updateDarkModeOnNextOccasion = false
    private var colorAnimator: ValueAnimator? = null
    private var prevColor: Int? = null

    /**
     * Stays null until onServiceConnected runs, so every call goes through ?. and does nothing
     * before then.
     */
    internal var connectReceiverService: ConnectReceiverService? = null

    // endregion

    private var feedAdapter: FeedListAdapter? = null

    // region QR scanner
    enum class PinResult {
        MISSING,
        INVALID,
        CHANGED,
        VERIFIED,
        CANCELED
    }

    private var pinResult: PinResult? = null
    private var lastChannelWaitingForPinVerification: ConnectChannel? = null
    private var lastScannedIdentKey: String? = null

    private val qrUniversalScheme = "sst.mc"
    private val qrChannelHost = "join"
    private val qrChannelPrefix = "$qrUniversalScheme://$qrChannelHost/"
    private val qrListerHost = "lister"
    private val qrListerPrefix = "$qrUniversalScheme://$qrListerHost/"
    private val qrLookupHost = "lookup"
    private val qrLookupPrefix = "$qrUniversalScheme://$qrLookupHost/"

    // endregion

    // region permissions
    private var deniedMicPermissionCounter = 0
    private var deniedCameraPermissionCounter = 0
    // endregion

    // region audio
    private val foregroundListener = object : Foreground.Listener {
        override fun onBecameForeground() {
            Log.i(TAG, "onBecameForeground")
            // Read once at entry, so the steps below use this value even if leaving the channel
            // changes selectedChannel.
            val uplinkHappening = selectedChannel?.hasUplink() ?: false

            if (leaveChannelImmediately) {
                leaveChannelImmediately()
            }

            // An uplink that sticks with its control connection goes to the foreground silently;
            // every other case goes through the normal goToForeground.
            if (uplinkHappening && stickWithCC4Uplink) {
                connectReceiverService?.goToForegroundSilently()
            } else {
                connectReceiverService?.goToForeground()
            }

            // Only the first exclusive core is passed on; a null or empty result leaves the
            // service's core setting unchanged.
            val exclusiveCores = getExclusiveCores()
            if (exclusiveCores != null && exclusiveCores.isNotEmpty()) {
                connectReceiverService?.setExclusiveCore(exclusiveCores[0])
            }

            if (uplinkHappening) {
                // leave the uplink screen, or reset the uplink UI on the channel screen
                (currentFragment as? UplinkFragment)?.let {
                    handleBackEvent()
                } ?: (currentFragment as? ChannelFragment)?.let { fragment ->
                    if (!stickWithCC4Uplink) {
                        fragment.resetUplinkUi()
                    }
                }

                // The sticky mode lasts for one background period only and is switched off once
                // the app is back in front.
                if (stickWithCC4Uplink) {
                    stickWithUplinkControlConnectionInBackground(false)
                }
            }
        }

        override fun onBecameBackground() {
            Log.i(TAG, "onBecameBackground")
            val uplinkHappening = selectedChannel?.hasUplink() ?: false

            // Without sticky mode the uplink is closed on backgrounding, and the mute state is
            // cleared so it is not reused for a later session.
            if (uplinkHappening && !stickWithCC4Uplink) {
                closeUplinkSession()
                muteState = null
            } else if (mdnsMode && stickWithCC4Uplink) {
                return // do not go to background
            }

            connectReceiverService?.goToBackground()
        }
    }

    /** Defines callbacks for service binding */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Cast the IBinder to get the ConnectReceiverService instance
            val binder = service as ConnectReceiverService.ConnectReceiverBinder
            connectReceiverService = binder.service
            val versionName = getVersionName()
            connectReceiverService?.init("MobileConnect", versionName)
            connectReceiverService?.setNotificationLayout(R.layout.notification, R.id.notification_play_button, R.id.notification_channel_name, R.id.notification_group_name)
            connectReceiverService?.setDelegate(this@MainActivity)
            // Set only after the delegate is attached. It becomes false again on disconnect or
            // when the binding dies.
            serviceBound = true
            connectReceiverService?.enableHearingSupport(true)
            // Reapplies the last clarity and input gain after hearing support is enabled.
            setNewClarity(lastClarity)
            setNewInputGain(lastInputGain)
            // An empty staticBackendIP means no static backend, so discovery is only restarted
            // when an address has been set.
            if (staticBackendIP.isNotEmpty()) {
                connectReceiverService?.restartDiscoveryWith("r0", staticBackendIP, "")
            }
            // Whitelisted phones keep the defaults: limit 1, AGC target -30, and no gain values
            // written to audioConfig here.
            val manufacturer = Build.MANUFACTURER.uppercase()
            if (isPhoneWhitelisted()) {
                Log.d(TAG, "$manufacturer ${Build.MODEL} IS A WHITE LISTED DEVICE -> NO AGC TARGET DECREASE OR INPUT DAMPING APPLIED")
            } else {
                if (manufacturer == "HUAWEI" || manufacturer == "XIAOMI") {
                    Log.d(TAG, "ACTIVATE INTENSE UPLINK INPUT DAMPING BECAUSE OF MANUFACTURER: $manufacturer")
                    // The estimation is only ever lowered to the limit, never raised. For example,
                    // an estimation of 0.8 becomes 0.25 on these manufacturers and 0.5 on the
                    // rest, while 0.3 stays 0.3 on the rest.
                    staticUplinkGainLimit = 0.25f

                    if (staticUplinkGainEstimation > staticUplinkGainLimit) {
                        handleUplinkStaticGainEstimation(staticUplinkGainLimit)
                    }
                } else {
                    Log.d(TAG, "ACTIVATE UPLINK INPUT DAMPING BECAUSE OF MANUFACTURER: $manufacturer")
                    staticUplinkGainLimit = 0.5f

                    if (staticUplinkGainEstimation > staticUplinkGainLimit) {
                        handleUplinkStaticGainEstimation(staticUplinkGainLimit)
                    }
                }

                Log.d(TAG, "AGC TARGET DECREASE BECAUSE OF MANUFACTURER: $manufacturer")
                // Lowers the AGC target from the default -30 to -35 for every phone that is not
                // whitelisted.
                agcTarget = -35f
                audioConfig.put("AGCTarget", agcTarget)
                audioConfig.put("StaticGain", staticUplinkGainEstimation)
            }

            // The audioConfig entries above must be written before this call, since it sends the
            // config as a JSON string.
            connectReceiverService?.setInitialAudioParams(audioConfig.toString())

            // Posted to the main looper, so it runs after this callback returns, once the service
            // fields above are set. A lookup QR code stored before binding is processed here.
            handler.post {
                initNativeAnalytics()
                // Process the QR code after service binding is successful
                qrLookupReady?.let {
                    processLookupQRCode(it, qrLookupAlreadyValid)
                }
            }
        }

        override fun onServiceDisconnected(className: ComponentName) {
            serviceBound = false
        }

        override fun onBindingDied(name: ComponentName) {
            serviceBound = false
        }
    }
    // endregion

    // region mdns
    private var requestedConnectMdnsChannelSingleChannelListId = ""
    // endregion

    // region counters to trigger user feedback
    private var sharedPreferences: SharedPreferences? = null
    private var agreedOnLegalTerms = false
    private var shareUserData = false
    private var problematicDevices: MutableSet<String> = mutableSetOf()
    private var autoplay = false
    private var autoplaySingleChannelList = false
    private var qualifiedForAutoplay = false
    /**
     * Feedback thresholds: streamCount starts at 5 and uplinkCount at 3, below the minimum counts
     * of 10 and 5.
     */
    private val minStreamCountFeedback = 10
    private val minStreamLengthFeedback = 60
    private val minUplinkCountFeedback = 5
    private val minUplinkLengthFeedback = 3
    private var askForFeedback = true
    private var askForAutoplay = true
    private var shouldShowBluetoothWarning = true
    /**
     * Seeded with the same placeholder as boringOnboardingIdDefault, so the set is never empty.
     */
    private var boringOnboardingIds: MutableSet<String> = mutableSetOf("00000000-0000-0000-0000-000000000000-INVALID")
    private val boringOnboardingIdDefault = "00000000-0000-0000-0000-000000000000-INVALID"
    /**
     * Matches the five BORING_ONBOARDING_ID_n keys in the companion object.
     */
    private val boringOnboardingIdsStoredMax = 5
    private var boringOnboardingArrayWriteIndex = 0
    private var customOnboardingId = ""
    private var streamStartTime = 0L
    private var measuringStreamDuration = false
    private var streamCount = 5
    private var bluetoothDevice = ""
    private var bluetoothDeviceCount = 0
    // endregion

    // region uplink control connection
    private var lastScannedLookupQRCode: String? = null
    private var waitingForQRCode = false
    private var stickWithCC4Uplink = false
    private var uplinkHasNoControlConnection = false
    private var uplinkHadSubscribeTimeout = false
    private var uplinkStartTime = 0L
    private var measuringUplinkDuration = false
    private var uplinkCount = 3
    private var uplinkLengthQualifiesForFeedback = false
    // endregion

    // region static uplink gain
    val initialClarity = 5
    val initialInputGain = 2
    /**
     * The last clarity and input gain start at the initial defaults, 5 and 2, and are sent to the
     * service on connect.
     */
    private var lastClarity = initialClarity
    private var lastInputGain = initialInputGain
    private var lastLoggedInputGain = initialInputGain
    private var staticUplinkGainUpdateCount = 0
    /**
     * Both start at 1, and onServiceConnected lowers the limit to 0.5 or 0.25 for phones that are
     * not whitelisted.
     */
    private var staticUplinkGainEstimation = 1f
    private var staticUplinkGainLimit = 1f
    private var uplinkNumCalibrationSteps = 0
    private var agcMaxGainUpdateCount = 0
    /**
     * Start and limit equal UPLINK_AGC_MAX_GAIN_START and UPLINK_AGC_MAX_GAIN_MAX, so change them
     * together.
     */
    private var agcMaxGainEstimation = 6.0f
    private var agcMaxGainLimit = 26.0f
    private var uplinkShowInstructions = true
    // endregion

    // region audio config
    private var mdnsMode = false
    private var audioConfig = JSONObject()
    // endregion

    // region Firebase Analytics
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var firebaseTrackerInitialized = false
    // endregion

    private class DialogMessage(message: String, headline: String, type: DialogType) {
        val message = message
        val headline = headline
        val type = type
    }

    /**
     * Pending dialog messages waiting to be shown; MESSAGE_QUEUE_LIMIT in the companion object is
     * 5.
     */
    private val messageQueue: Queue<DialogMessage> = LinkedList()
    private var messageDialogShown = false
    private var lastMessage: String = ""

    companion object {
        private const val AUTOPLAY_KEY = "AUTOPLAY"
        private const val DARK_MODE_KEY = "DARK_MODE"
        private const val DARK_MODE_FOLLOW_SYSTEM_KEY = "DARK_MODE_FOLLOW_SYSTEM"
        private const val AGREED_ON_LEGAL_TERMS_KEY = "AGREED_ON_LEGAL_TERMS"
        private const val PROBLEMATIC_DEVICE_LIST_KEY = "PROBLEMATIC_DEVICE_LIST"
        private const val SHARE_USER_DATA_KEY = "SHARE_USER_DATA"
        private const val STREAM_COUNT_KEY = "STREAM_COUNT"
        private const val ASK_FOR_FEEDBACK_KEY = "ASK_FOR_FEEDBACK"
        private const val ASK_FOR_AUTOPLAY_KEY = "ASK_FOR_AUTOPLAY"
        private const val SHOW_BLUETOOTH_WARNING_KEY = "SHOW_BLUETOOTH_WARNING"
        private const val BORING_ONBOARDING_ID_0_KEY = "BORING_ONBOARDING_ID_0"
        @Suppress("unused")
        private const val BORING_ONBOARDING_ID_1_KEY = "BORING_ONBOARDING_ID_1"
        @Suppress("unused")
        private const val BORING_ONBOARDING_ID_2_KEY = "BORING_ONBOARDING_ID_2"
        @Suppress("unused")
        private const val BORING_ONBOARDING_ID_3_KEY = "BORING_ONBOARDING_ID_3"
        @Suppress("unused")
        private const val BORING_ONBOARDING_ID_4_KEY = "BORING_ONBOARDING_ID_4"
        private const val BORING_ONBOARDING_INDEX_KEY = "BORING_ONBOARDING_INDEX"
        private const val UPLINK_COUNT_KEY = "UPLINK_COUNT"
        private const val DENIED_MIC_PERMISSION_COUNTER_KEY = "DENIED_MIC_PERMISSION_COUNTER"
        private const val DENIED_CAMERA_PERMISSION_COUNTER_KEY = "DENIED_CAMERA_PERMISSION_COUNTER"
        private const val UPLINK_SHOW_INSTRUCTIONS_KEY = "UPLINK_SHOW_INSTRUCTIONS"
        private const val UPLINK_IS_CALIBRATED_KEY = "UPLINK_IS_CALIBRATED"
        private const val IS_PLAYING_KEY = "IS_PLAYING"
        private const val STATIC_UPLINK_GAIN_KEY = "STATIC_UPLINK_GAIN"
        private const val STATIC_UPLINK_GAIN_UPDATE_COUNT_KEY = "STATIC_UPLINK_GAIN_UPDATE_COUNT"
        private const val UPLINK_AGC_MAX_GAIN_KEY = "UPLINK_AGC_MAX_GAIN"
        private const val UPLINK_AGC_MAX_GAIN_UPDATE_COUNT_KEY = "UPLINK_AGC_MAX_GAIN_UPDATE_COUNT"
        private const val LAST_CLARITY_KEY = "LAST_CLARITY"
        private const val LAST_INPUT_GAIN_KEY = "LAST_INPUT_GAIN"
        private const val LAST_SC_QR_CODE_KEY = "LAST_SC_QR_CODE"

        private const val UPLINK_AGC_MAX_GAIN_START = 6.0f
        private const val UPLINK_AGC_MAX_GAIN_MAX = 26.0f

        private const val MESSAGE_QUEUE_LIMIT = 5

        const val TAG = "connect_app"
        const val FRAGMENT_DIALOG = "FRAGMENT_DIALOG"

        const val ANIMATION_DURATION = 400
    }
}
