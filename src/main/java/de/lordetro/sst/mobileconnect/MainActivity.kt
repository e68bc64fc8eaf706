/*
 * Hosts every screen of the app as fragments and acts as the delegate through which the bound
 * ConnectReceiverService reports connection state, playback, channel lists, server messages, QR
 * events and uplink events. onCreate restores settings and counters from the activity's
 * SharedPreferences, shows the splash screen and binds the service. When the binding completes,
 * serviceConnection configures the service with the audio parameters and runs any QR lookup saved
 * for later. Service callbacks change shared fields such as mdnsMode, currentCoreState and
 * selectedChannel, then pass work on to whichever fragment currentFragment holds. showFragment and
 * handleBackEvent keep currentFragment and previousFragment themselves instead of asking the
 * fragment manager. Dialogs go one at a time through showMessage, which queues them on the
 * main-looper handler.
 */
package de.lordetro.sst.mobileconnect

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.net.InetAddresses
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.text.Html
import android.util.DisplayMetrics
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.google.mlkit.vision.barcode.common.Barcode
import com.lordetro.connect.connectframework.AppCustomization
import com.lordetro.connect.connectframework.ConnectChannel
import com.lordetro.connect.connectframework.ConnectChannelInterface
import com.lordetro.connect.connectframework.ConnectFeed
import com.lordetro.connect.connectframework.ConnectGroup
import com.lordetro.connect.connectframework.ConnectGroupInterface
import com.lordetro.connect.connectframework.ConnectMdnsChannel
import com.lordetro.connect.connectframework.ConnectMdnsGroup
import com.lordetro.connect.connectframework.ConnectReceiver
import com.lordetro.connect.connectframework.ConnectReceiverDelegate
import com.lordetro.connect.connectframework.ConnectReceiverService
import com.lordetro.connect.connectframework.ConnectTypeChannelStatus
import com.lordetro.connect.connectframework.ConnectTypeNotification
import com.lordetro.connect.connectframework.ConnectTypePlayback
import com.lordetro.connect.connectframework.ConnectTypeQRCodeEvent
import com.lordetro.connect.connectframework.ConnectTypeServerMessage
import com.lordetro.connect.connectframework.ConnectTypeState
import com.lordetro.connect.connectframework.ConnectTypeStreamStatus
import com.lordetro.connect.connectframework.ConnectTypeUplinkError
import com.lordetro.connect.connectframework.ConnectTypeUplinkMuteState
import com.lordetro.connect.connectframework.ConnectTypeUplinkSpeakerMuteState
import com.lordetro.connect.connectframework.ConnectTypeUplinkStreamError
import com.lordetro.connect.connectframework.ConnectTypeUplinkTalkPermission
import com.lordetro.connect.connectframework.ConnectTypeUplinkTokenLifetime
import com.lordetro.connect.connectframework.CustomOnboardingPage
import com.lordetro.connect.connectframework.FirebaseTracker
import com.lordetro.connect.connectframework.Foreground
import com.lordetro.connect.connectframework.InvalidNativeStateException
import de.lordetro.sst.mobileconnect.ui.DraggablePHASetterView
import java.util.Base64
import java.util.LinkedList
import java.util.Queue
import kotlin.math.log10
import kotlin.math.round as rint
import org.json.JSONObject

// The class starts with its nested types, constants and state fields, plus the service
// connection and foreground listener it creates. The members below are declared further down in
// the class and are used by the code in that first part:
//   private fun processLookupQRCode(lookupQRCode: String, alreadyValid: Boolean)
//   private fun initNativeAnalytics()
//   private fun isPhoneWhitelisted(): Boolean
//   private fun setNewClarity(clarity: Int)
//   private fun setNewInputGain(inputGain: Int)
//   fun stickWithUplinkControlConnectionInBackground(stick: Boolean)
//   private fun getVersionName(): String
//   fun handleBackEvent()
//   fun closeUplinkSession()
//   private fun leaveChannelImmediately(doMdnsDisconnect: Boolean = true)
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

    /**
     * Set only in onServiceConnected and cleared on disconnect, binding death and onDestroy. It
     * decides whether a lookup QR code from an intent is processed at once or parked in
     * qrLookupReady, and whether analytics setup reaches the service.
     */
    private var serviceBound = false
    /**
     * Main-looper handler used to move UI work out of service callbacks. onStop calls
     * removeCallbacksAndMessages(null) on it, so work still pending when the activity stops is
     * dropped: queued dialogs, the splash poll and pending PIN replays.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Written by the peak thread that getNextPeak starts and read by getNextPeak, so each call
     * returns the value measured by the thread started on the previous call. resetPeak sets it
     * back to 0.
     */
    internal var lastPeak = 0f
    /**
     * showFragment moves the old currentFragment here before it replaces the container. The uplink
     * back path restores currentFragment from this field after popping the back stack.
     */
    private var previousFragment: Fragment? = null
    /**
     * Updated as soon as a transaction is committed, not when the fragment is attached, so checks
     * such as "currentFragment is ChannelsFragment" may see a fragment whose view does not exist
     * yet.
     */
    private var currentFragment: Fragment? = null
    /**
     * Saved when a channel is opened from the channel list, so that backing out of ChannelFragment
     * can restore the list as currentFragment after popBackStack. Cleared whenever a channel is
     * left.
     */
    private var previousChannelsFragment: ChannelsFragment? = null
    /**
     * Last playback state from the service. handleUpdatedPlaybackState reads it before overwriting
     * it to find out whether the stream was waiting, and onSaveInstanceState keeps only whether it
     * was Playing.
     */
    var currentPlaybackState: ConnectTypePlayback? = null
    override var muteState: ConnectTypeUplinkMuteState? = null
    /**
     * Becomes false only when playStream succeeds and goes back to true on pause, stop and every
     * Connected state. The static-connection-failed dialog shows its resume button only while it
     * is false, that is, while a stream the user started was cut off.
     */
    private var standaloneStreamStoppedByFrontend = true
    override var selectedChannel: ConnectChannel? = null
    /**
     * The channel last played, PIN-checked or opened for uplink. It is handed back to
     * ChannelsFragment for PIN results and for the resume button, and it survives leaving the
     * channel screen.
     */
    private var lastActiveChannel: ConnectChannel? = null
    /**
     * Holds the previous notification, so that repeated NoControlConnectionAvailable,
     * LoadChannelListFailure and DiscoveryFailure events show their status only once in a row.
     * ServiceDiscovery resets it to null.
     */
    private var lastCoreNotification: ConnectTypeNotification? = null
    var wasShowingActiveChannelSearch: Boolean? = null
    /**
     * True only while the uplink mute state is MuteOff. When a Connected state arrives while it is
     * false, the uplink session of the selected channel is opened again.
     */
    private var isUplinkAvailable = false
    /**
     * Written into audioConfig as AGCTarget. onServiceConnected lowers it from -30 to -35 for
     * devices that fail isPhoneWhitelisted, before the audio parameters are sent.
     */
    private var agcTarget = -30.0f
    /**
     * Set when the uplink starts with playback state PausedForUplink. It lets the return to
     * Playing keep the stream timing running instead of starting a new measurement.
     */
    private var wasPausedForUplink = false
    var rootConnectGroup: ConnectGroup? = null
    var rootConnectMdnsGroup: ConnectMdnsGroup? = null
    var activeMdnsConnectGroup: ConnectGroup? = null
    /**
     * Handed to each new ChannelsFragment. It is set when a static list connection fails outside
     * mDNS mode and cleared by the Connected and MDNS states or by a list interaction once the
     * start condition is gone.
     */
    private var disableChannelList = false
    /**
     * Set when custom onboarding is requested before the legal terms were accepted.
     * agreeOnLegalTerms then shows the pages and clears the flag.
     */
    private var needToShowCustomOnboarding = false
    var customOnboardingAvailable = false
    var customLogo: Bitmap? = null
    var customLogoWidth = 0
    var customLogoHeight = 0
    var customOnboardingPages: Array<CustomOnboardingPage>? = null
    /**
     * Number of pages from the last app customization. showCustomOnboardingFragment refuses to run
     * while it is 0 or less, and the empty-customization path resets it to 0.
     */
    private var customOnboardingPageCount = 0
    var customBackgroundColor: Int? = null
    var customOverlayColor: Int? = null
    var customHighlightColor: Int? = null
    var customOverlayDark: Boolean = false
    var customizationActive = false
    var customizationWasActive = false
    /**
     * A lookup code that waits for the service binding: loaded from preferences in onCreate or
     * stored by onNewIntent while unbound. onServiceConnected processes it on the main thread.
     */
    private var qrLookupReady: String? = null
    /**
     * True while a saved lookup code is in use. It marks the list as a static one: it blocks
     * autoplay, lets the channel list start disabled, and makes the Connected state update the
     * static-connection dialogs. removeSavedQRCode clears it.
     */
    private var qrLookupAlreadyValid: Boolean = false
    /**
     * Deferred request: leaveChannelImmediately sets it when called while in the background, and
     * the foreground listener runs the leave when the app returns.
     */
    private var leaveChannelImmediately = false
    var connectStatus: String? = null
    /**
     * Set in onStop and cleared in onResume. While set, showFragment and leaveSplashIfTimeHasCome
     * do nothing, because a fragment transaction after the state is saved would fail.
     */
    private var inBackground = false
    var splashShownForMinTime: Boolean = false
    /**
     * Set after a NoInput uplink stream error and passed to every later startUplinkTalk call.
     * Nothing in this class clears it.
     */
    private var forceSingleInputForAudienceMic = false
    /**
     * Taken from the service on Connected, with true when the service is null, and set to true in
     * mDNS mode. Feeds are parsed from the channel tree only when it is false.
     */
    private var isNextGen = false
    private var currentCoreState = ConnectTypeState.NoNetwork
    /**
     * Copied from the service on each channel list update and forced to true for mDNS media.
     * isCurrentListPublic ORs it with other sources.
     */
    private var currentListPublic = true
    var lastTypedId: String? = null
    /**
     * Empty means no static backend address. It is set and cleared through setBackendIP and is
     * applied again when the service connects.
     */
    private var staticBackendIP = ""
    /**
     * Non-null only while the QR connection error dialog is open. Its dismiss listener clears it,
     * and a Connected state in static mode dismisses it.
     */
    private var staticConnectionErrorDialog: AlertDialog? = null
    /**
     * Non-null only while the static-connection-failed dialog is open. A Connected state uses it
     * to reveal the dialog's resume button.
     */
    private var staticConnectionFailedDialog: AlertDialog? = null

    // region dark mode
    private var oldDarkMode = false
    /**
     * Mode wanted for the theme. updateDarkMode compares it with oldDarkMode and calls setTheme
     * only when they differ or when forced.
     */
    private var darkMode = false
    private var followSystemDarkMode = true
    /**
     * Set when the system night mode changes while following the system. The change is applied at
     * the next showFragment, or through the splash screen that onResume shows again.
     */
    private var updateDarkModeOnNextOccasion = false
    /**
     * Kept so that a new status bar animation can cancel one still running.
     */
    private var colorAnimator: ValueAnimator? = null
    /**
     * Status bar color last requested, used as the start value of the next animation. It is null
     * until updateStatusBarColor runs for the first time.
     */
    private var prevColor: Int? = null

    /**
     * Null until onServiceConnected. Every call goes through ?., so requests made before the
     * binding (or after the service dies) are dropped silently and not replayed, apart from the
     * clarity, input gain, backend IP and lookup code that onServiceConnected sends again.
     */
    internal var connectReceiverService: ConnectReceiverService? = null

    // endregion

    var feedAdapter: FeedListAdapter? = null

    // region QR scanner
    enum class PinResult {
        /**
         * Outcome of a PIN check, built from server messages in handleServerMessage and from media
         * updates that find a PIN-protected channel without a known PIN.
         */
        MISSING,
        INVALID,
        CHANGED,
        VERIFIED,
        CANCELED
    }

    /**
     * A PIN result that no screen could handle, kept for informAboutMissedPinResults to replay.
     * handlePinResult sets it to null once a screen has dealt with it.
     */
    private var pinResult: PinResult? = null
    /**
     * Cleared by every server message except PinVerified and by clearPreviousSelection.
     */
    var lastChannelWaitingForPinVerification: ConnectChannel? = null
    /**
     * Ident key from a join QR code or deep link. It is handed to the next ChannelsFragment that
     * showChannelsFragment creates and cleared right after.
     */
    var lastScannedIdentKey: String? = null

    private val qrUniversalScheme = "sst.mc"
    private val qrChannelHost = "join"
    private val qrChannelPrefix = "$qrUniversalScheme://$qrChannelHost/"
    private val qrListerHost = "lister"
    private val qrListerPrefix = "$qrUniversalScheme://$qrListerHost/"
    private val qrLookupHost = "lookup"
    private val qrLookupPrefix = "$qrUniversalScheme://$qrLookupHost/"

    // endregion

    // region permissions
    var deniedMicPermissionCounter: Int = 0
        /**
         * Read outside the class but changed only by handleDeniedMicPermission, which also
         * persists the count.
         */
        private set
    var deniedCameraPermissionCounter: Int = 0
        private set
    // endregion

    // region audio
    private val foregroundListener = object : Foreground.Listener {
        // Runs when the app returns to the foreground. The order matters: a leave deferred in the
        // background runs first, then the service is moved to the foreground, and only then is the
        // uplink UI reset.
        override fun onBecameForeground() {
            Log.i(TAG, "onBecameForeground")
            // Measured once at the start, so the later steps use the uplink state from before any
            // leave below cleared selectedChannel.
            val uplinkHappening = selectedChannel?.hasUplink() ?: false

            if (leaveChannelImmediately) {
                leaveChannelImmediately()
            }

            // While an uplink is running and the control connection was kept alive in the
            // background, the service uses its silent foreground call; otherwise it uses the
            // normal one.
            if (uplinkHappening && stickWithCC4Uplink) {
                connectReceiverService?.goToForegroundSilently()
            } else {
                connectReceiverService?.goToForeground()
            }

            // The first exclusive CPU core, if the device reports any, is passed to the service.
            // An empty or null array skips this.
            val exclusiveCores = getExclusiveCores()
            if (exclusiveCores != null && exclusiveCores.isNotEmpty()) {
                connectReceiverService?.setExclusiveCore(exclusiveCores[0])
            }

            // Back on screen, an uplink never stays on the uplink screen. The talk screen is
            // popped, and the channel screen's uplink controls are reset unless the connection was
            // kept.
            if (uplinkHappening) {
                // leave the uplink screen, or reset the uplink UI on the channel screen
                (currentFragment as? UplinkFragment)?.let {
                    handleBackEvent()
                } ?: (currentFragment as? ChannelFragment)?.let { fragment ->
                    if (!stickWithCC4Uplink) {
                        fragment.resetUplinkUi()
                    }
                }

                // The keep-alive request lasts for one stay in the background only and is cleared
                // here.
                if (stickWithCC4Uplink) {
                    stickWithUplinkControlConnectionInBackground(false)
                }
            }
        }

        // Without the keep-alive request, a running uplink session is closed before the service
        // goes to the background, and the mute state is dropped.
        override fun onBecameBackground() {
            Log.i(TAG, "onBecameBackground")
            val uplinkHappening = selectedChannel?.hasUplink() ?: false

            // Example: an uplink without keep-alive is closed and goToBackground still runs. With
            // keep-alive in mDNS mode, the method returns before goToBackground, whether or not an
            // uplink is running.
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
        // Runs once the binding is in place. The service is set up with app name and version,
        // notification layout and this delegate before any audio setting is pushed, and the audio
        // parameters are sent only after the device checks below have finished audioConfig.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Cast the IBinder to get the ConnectReceiverService instance
            val binder = service as ConnectReceiverService.ConnectReceiverBinder
            connectReceiverService = binder.service
            val versionName = getVersionName()
            connectReceiverService?.init("MobileConnect", versionName)
            connectReceiverService?.setNotificationLayout(R.layout.notification, R.id.notification_play_button, R.id.notification_channel_name, R.id.notification_group_name)
            connectReceiverService?.setDelegate(this@MainActivity)
            serviceBound = true
            connectReceiverService?.enableHearingSupport(true)
            // Replays the clarity and input gain restored in onCreate or set before the binding;
            // the setters also store them again.
            setNewClarity(lastClarity)
            setNewInputGain(lastInputGain)
            // A static backend address entered before the binding is applied now, with the same
            // mode string that setBackendIP uses for a non-empty address.
            if (staticBackendIP.isNotEmpty()) {
                connectReceiverService?.restartDiscoveryWith("r0", staticBackendIP, "")
            }
            val manufacturer = Build.MANUFACTURER.uppercase()
            // Devices that pass isPhoneWhitelisted keep full input gain and the default AGC
            // target; all others get a gain limit and a lower target.
            if (isPhoneWhitelisted()) {
                Log.d(TAG, "$manufacturer ${Build.MODEL} IS A WHITE LISTED DEVICE -> NO AGC TARGET DECREASE OR INPUT DAMPING APPLIED")
            } else {
                // Two listed manufacturers get the stricter limit of 0.25; all others get 0.5.
                // Example: a stored estimate of 0.8 on an unlisted device exceeds 0.5, so
                // handleUplinkStaticGainEstimation(0.5) lowers it and saves it.
                if (manufacturer == "HUAWEI" || manufacturer == "XIAOMI") {
                    Log.d(TAG, "ACTIVATE INTENSE UPLINK INPUT DAMPING BECAUSE OF MANUFACTURER: $manufacturer")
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
                // Overwrites the AGCTarget and StaticGain entries that onCreate put into
                // audioConfig, so the service receives the reduced values.
                agcTarget = -35f
                audioConfig.put("AGCTarget", agcTarget)
                audioConfig.put("StaticGain", staticUplinkGainEstimation)
            }

            // Sent once per binding, as the JSON text of audioConfig with AGCMaxGain, StaticGain,
            // CalibrationSteps and AGCTarget.
            connectReceiverService?.setInitialAudioParams(audioConfig.toString())

            // Posted so that analytics setup and the lookup run on the main thread after the
            // binding callback returns. qrLookupReady is not cleared here.
            handler.post {
                initNativeAnalytics()
                // Process the QR code after service binding is successful
                qrLookupReady?.let {
                    processLookupQRCode(it, qrLookupAlreadyValid)
                }
            }
        }

        // Only the flag is reset; connectReceiverService keeps the old reference, and its ?. calls
        // still reach it.
        override fun onServiceDisconnected(className: ComponentName) {
            serviceBound = false
        }

        override fun onBindingDied(name: ComponentName) {
            serviceBound = false
        }
    }
    // endregion

    // region mdns
    var requestedConnectMdnsChannelSingleChannelListId: String = ""
    // endregion

    // region counters to trigger user feedback
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Loaded in onCreate and set by agreeOnLegalTerms. While false, the legal screen follows the
     * splash and custom onboarding is deferred.
     */
    private var agreedOnLegalTerms = false
    /**
     * Gates every analytics event and the stream and uplink time measurement. Only
     * setShareUserData and agreeOnLegalTerms change it, and both persist it.
     */
    var shareUserData: Boolean = false
        private set
    /**
     * Product names of Bluetooth outputs that caused a stream restart through xruns.
     * checkOutputDevice turns off the service's callback mode when a connected output is on this
     * list.
     */
    private var problematicDevices: MutableSet<String> = mutableSetOf()
    private var autoplay = false
    private var autoplaySingleChannelList = false
    /**
     * Armed by each lookup code and each manager-mode list request. The next channel list update
     * uses it up and may start autoplay for a single-channel private list.
     */
    private var qualifiedForAutoplay = false
    /**
     * Feedback thresholds: every third stream and every fifth uplink longer than 100 s can ask for
     * feedback; streamCount and uplinkCount start at 0.
     */
    private val minStreamCountFeedback = 3
    private val minStreamLengthFeedback = 100
    private val minUplinkCountFeedback = 5
    private val minUplinkLengthFeedback = 100
    /**
     * Cleared for good through feedbackDontShowAgain. While false, streams and uplinks are no
     * longer counted toward a feedback request.
     */
    private var askForFeedback = true
    private var askForAutoplay = true
    /**
     * Cleared for the session by either dismiss button of the Bluetooth warning. Only the
     * "remember" button writes the change to preferences.
     */
    private var shouldShowBluetoothWarning = true
    /**
     * Onboarding ids the user no longer wants to see, restored from five preference slots. Because
     * it is a set, slots holding the same value collapse into one entry.
     */
    private var boringOnboardingIds: MutableSet<String> = mutableSetOf("00000000-0000-0000-0000-000000000000-INVALID")
    private val boringOnboardingIdDefault = "00000000-0000-0000-0000-000000000000-INVALID"
    /**
     * Size of the ring of preference slots for these ids: the write index wraps from 4 back to 0.
     */
    private val boringOnboardingIdsStoredMax = 5
    /**
     * Slot that onboardingIsNotOfInterestAnyMore writes next. It is persisted after each write so
     * the ring continues where it stopped.
     */
    private var boringOnboardingArrayWriteIndex = 0
    /**
     * Id of the onboarding from the last customization that had pages.
     * onboardingIsNotOfInterestAnyMore records it when the user dismisses the pages.
     */
    private var customOnboardingId = ""
    /**
     * Wall-clock start of the current stream measurement in milliseconds. 0 means no measurement
     * is running; stopMeasuringStreamDuration resets it to 0.
     */
    private var streamStartTime = 0L
    private var measuringStreamDuration = false
    /**
     * Qualifying streams since the last feedback request. It is persisted in onStop and set back
     * to 0 only when a feedback prompt was actually shown.
     */
    private var streamCount = 0
    private var bluetoothDevice = ""
    /**
     * Result of the last checkForBluetoothDevices call: handleStreamRestartDueToXRuns marks a
     * device problematic only when this is exactly 1.
     */
    private var bluetoothDeviceCount = 0
    // endregion

    // region uplink control connection
    private var lastScannedLookupQRCode: String? = null
    /**
     * True while the scanner screen is shown, so that only the first recognized code is acted on.
     * An unknown code sets it back to true to keep scanning.
     */
    private var waitingForQRCode = false
    /**
     * Keep-alive request for the uplink control connection in the background. The foreground and
     * background listener read it, and the foreground listener clears it after an uplink.
     */
    private var stickWithCC4Uplink = false
    /**
     * Set after a NoControlConnection uplink error, which hides the talk button. Together with
     * uplinkHadSubscribeTimeout it stops the Connected state from reopening the uplink session
     * until the channel is left.
     */
    private var uplinkHasNoControlConnection = false
    private var uplinkHadSubscribeTimeout = false
    private var uplinkStartTime = 0L
    private var measuringUplinkDuration = false
    /**
     * Qualifying uplinks since the last feedback request. It grows only when the uplink screen is
     * left after an uplink long enough to count.
     */
    private var uplinkCount = 0
    /**
     * Set by stopMeasuringUplinkDuration for an uplink over the length threshold. Leaving the
     * uplink screen turns it into one count and clears it.
     */
    private var uplinkLengthQualifiesForFeedback = false
    // endregion

    // region static uplink gain
    val initialClarity = 5
    val initialInputGain = 2
    private var lastClarity = initialClarity
    private var lastInputGain = initialInputGain
    /**
     * Input gain at the last "setting done" event. newPHASettingIsDone compares against it to
     * detect a lowered gain.
     */
    private var lastLoggedInputGain = initialInputGain
    /**
     * Counts the first five changes of the static gain. After that, every change is reported to
     * analytics instead of counted.
     */
    private var staticUplinkGainUpdateCount = 0
    /**
     * Linear input damping factor for the uplink, starting at 1 and never above
     * staticUplinkGainLimit once handleUplinkStaticGainEstimation has run. It is passed to the
     * service before each talk start.
     */
    private var staticUplinkGainEstimation = 1f
    /**
     * Stays 1 for devices that pass isPhoneWhitelisted; onServiceConnected lowers it to 0.5 or
     * 0.25 for all others.
     */
    private var staticUplinkGainLimit = 1f
    /**
     * Calibration progress reported by the service and persisted. Analytics knows the values 0, 2
     * and 4.
     */
    private var uplinkNumCalibrationSteps = 0
    private var agcMaxGainUpdateCount = 0
    /**
     * Starts at 24 and is capped at agcMaxGainLimit (30). It is set to the cap in onCreate for
     * devices that pass isPhoneWhitelisted, unless a stored value replaces it.
     */
    private var agcMaxGainEstimation = UPLINK_AGC_MAX_GAIN_START
    private var agcMaxGainLimit = UPLINK_AGC_MAX_GAIN_MAX
    private var uplinkShowInstructions = true
    // endregion

    // region audio config
    private var mdnsMode = false
    /**
     * Audio parameters sent to the service as JSON text once per binding: onCreate fills all four
     * keys, and onServiceConnected may overwrite two of them.
     */
    private var audioConfig = JSONObject()
    // endregion

    // region Firebase Analytics
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Makes sure FirebaseTracker.initialize runs at most once per activity instance, even when
     * data sharing is switched off and on again.
     */
    private var firebaseTrackerInitialized = false
    // endregion

    private class DialogMessage(message: String, headline: String, type: DialogType) {
        val message = message
        val headline = headline
        val type = type
    }

    /**
     * FIFO of dialogs waiting while one is open, capped at MESSAGE_QUEUE_LIMIT by dropping the
     * oldest entry.
     */
    private val messageQueue: Queue<DialogMessage> = LinkedList()
    /**
     * True from the moment a dialog is shown until the queue is empty after a dismiss. While true,
     * new messages are queued instead of shown.
     */
    private var messageDialogShown = false
    /**
     * Text of the message last passed to showMessage. It keeps a message equal to the previous one
     * from being queued twice while a dialog is open.
     */
    private var lastMessage: String = ""

    /**
     * Several key constants appear twice under different names with the same string, for example
     * DARK_MODE_KEY and DARK_MODE, so either name reads and writes the same preference entry.
     */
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

        private const val UPLINK_AGC_MAX_GAIN_START = 24.0f
        private const val UPLINK_AGC_MAX_GAIN_MAX = 30.0f

        /**
         * With five entries queued, a sixth message removes the oldest one before it is added.
         */
        private const val MESSAGE_QUEUE_LIMIT = 5

        const val TAG = "connect_app"
        const val FRAGMENT_DIALOG = "FRAGMENT_DIALOG"

        const val ANIMATION_DURATION = 400

        private const val PROBLEMATIC_DEVICE_LIST = "PROBLEMATIC_DEVICE_LIST"
        private const val DARK_MODE = "DARK_MODE"
        private const val DARK_MODE_FOLLOW_SYSTEM = "DARK_MODE_FOLLOW_SYSTEM"
        private const val AUTOPLAY = "AUTOPLAY"
        private const val ASK_FOR_AUTOPLAY = "ASK_FOR_AUTOPLAY"
        private const val ASK_FOR_FEEDBACK = "ASK_FOR_FEEDBACK"

        private const val SHARE_USER_DATA = "SHARE_USER_DATA"
        private const val AGREED_ON_LEGAL_TERMS = "AGREED_ON_LEGAL_TERMS"
        private const val LAST_CLARITY = "LAST_CLARITY"
        private const val LAST_INPUT_GAIN = "LAST_INPUT_GAIN"
        private const val STREAM_COUNT = "STREAM_COUNT"
        private const val UPLINK_COUNT = "UPLINK_COUNT"

        private const val IS_PLAYING = "IS_PLAYING"

        private const val ONBOARDING_ID_PREF_0_KEY = "BORING_ONBOARDING_ID_0"
        private const val ONBOARDING_ID_PREF_1_KEY = "BORING_ONBOARDING_ID_1"
        private const val ONBOARDING_ID_PREF_2_KEY = "BORING_ONBOARDING_ID_2"
        private const val ONBOARDING_ID_PREF_3_KEY = "BORING_ONBOARDING_ID_3"
        private const val ONBOARDING_ID_PREF_4_KEY = "BORING_ONBOARDING_ID_4"
        private const val ONBOARDING_WRITE_INDEX_PREF_KEY = "BORING_ONBOARDING_INDEX"

        private const val LOG_TAG = "connect_app"
        const val DENIED_MIC_PERMISSION_COUNTER = "DENIED_MIC_PERMISSION_COUNTER"
        const val DENIED_CAMERA_PERMISSION_COUNTER = "DENIED_CAMERA_PERMISSION_COUNTER"
        const val UPLINK_IS_CALIBRATED = "UPLINK_IS_CALIBRATED"
        const val UPLINK_AGC_MAX_GAIN = "UPLINK_AGC_MAX_GAIN"
        const val UPLINK_AGC_MAX_GAIN_UPDATE_COUNT = "UPLINK_AGC_MAX_GAIN_UPDATE_COUNT"
        const val UPLINK_SHOW_INSTRUCTIONS = "UPLINK_SHOW_INSTRUCTIONS"
    }

    /**
     * True only when a saved lookup code is in use and the core is neither Connected nor in MDNS.
     * Example: a restored static list while the core is still in ServiceDiscovery starts the list
     * disabled.
     */
    override fun shouldChannelListStartDisabled(): Boolean {
        return currentCoreState != ConnectTypeState.Connected &&
                qrLookupAlreadyValid &&
                currentCoreState != ConnectTypeState.MDNS
    }

    /**
     * Leaves mDNS mode, arms autoplay for the next list update and remembers the code for
     * storeCurrentStandaloneQRCode before the service looks it up. alreadyValid is true only for
     * the code restored from preferences.
     */
    private fun processLookupQRCode(lookupQRCode: String, alreadyValid: Boolean = false) {
        mdnsMode = false
        qualifiedForAutoplay = true
        lastScannedLookupQRCode = lookupQRCode
        connectReceiverService?.processLookupQRCode(lookupQRCode, alreadyValid, false)
    }

    /**
     * The native tracker is initialized once, on the first run with sharing allowed. The allowed
     * flag is then passed on every call, so switching sharing off reaches the native side too.
     */
    private fun initNativeAnalytics() {
        if (shareUserData && !firebaseTrackerInitialized) {
            FirebaseTracker.initialize(this)
            firebaseTrackerInitialized = true
        }
        FirebaseTracker.setShareDataAllowed(shareUserData)
    }

    override fun prepareForGridAction(action: Boolean) {
        val fragment = currentFragment
        if (fragment is ChannelFragment) {
            fragment.prepareForGridAction(action)
        }
    }

    override fun setCurrentGroupOnNotification(currentGroupJson: String?) {
        connectReceiverService?.setCurrentGroupOnNotification(currentGroupJson)
    }

    // Samsung models with these prefixes get the AGC max gain limit applied at startup.
    private fun isPhoneWhitelisted(): Boolean {
        return when {
            // A model starting with either prefix counts as whitelisted; any other manufacturer
            // returns false. Such devices skip the gain damping and the lower AGC target in
            // onServiceConnected.
            Build.MANUFACTURER.uppercase() == "SAMSUNG" ->
                Build.MODEL.startsWith("SM-S") || Build.MODEL.startsWith("SM-G9")
            else -> false
        }
    }

    // Utils
    private fun setNewClarity(newClarity: Int) {
        // The value is stored even when the service is not bound yet, so onServiceConnected can
        // send it later.
        connectReceiverService?.setClarity(newClarity)
        lastClarity = newClarity
    }

    private fun setNewInputGain(newInputGain: Int) {
        connectReceiverService?.setInputGain(newInputGain)
        lastInputGain = newInputGain
    }

    /**
     * Fractional slider values are rounded with ties going to the even integer, so 2.5 becomes 2
     * and 3.5 becomes 4. Only a changed integer reaches the service.
     */
    override fun processNewPHASetting(clarity: Float, inputGain: Float) {
        val clarityInt = rint(clarity).toInt()
        val inputGainInt = rint(inputGain).toInt()

        if (clarityInt != lastClarity)
            setNewClarity(clarityInt)

        if (inputGainInt != lastInputGain)
            setNewInputGain(inputGainInt)
    }

    fun getFrameworkVersion(): String {
        return ConnectReceiver.getVersion()
    }

    /**
     * The order matters: preferences are read before the theme is applied and before the service
     * is bound, because onServiceConnected and updateDarkMode use the restored values.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The system back gesture goes through handleBackEvent, which decides per fragment whether
        // to pop a page, close an overlay or move the task back.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackEvent()
            }
        })
        // Activity-private preference file; every persisted setting in this class uses it through
        // ?., so a null result would silently skip reads and writes.
        sharedPreferences = getPreferences(Context.MODE_PRIVATE)

        shareUserData = sharedPreferences?.getBoolean("SHARE_USER_DATA", false) ?: false
        // Firebase is set up only for users who agreed to share data earlier; others get it later
        // through agreeOnLegalTerms or setShareUserData.
        if (shareUserData) initFirebase()

        showFragment(SplashFragment())

        // Sets the estimate to the cap (30) first; a value stored by an earlier session, read a
        // few lines below, replaces it.
        if (isPhoneWhitelisted()) agcMaxGainEstimation = agcMaxGainLimit
        boringOnboardingArrayWriteIndex = sharedPreferences?.getInt("BORING_ONBOARDING_INDEX", boringOnboardingArrayWriteIndex) ?: boringOnboardingArrayWriteIndex
        // Rebuilds the dismissed-onboarding set from the five ring slots. Empty slots hold the
        // default filler string, which therefore always ends up in the set.
        boringOnboardingIds = mutableSetOf(
            sharedPreferences?.getString("BORING_ONBOARDING_ID_0", boringOnboardingIdDefault) ?: boringOnboardingIdDefault,
            sharedPreferences?.getString("BORING_ONBOARDING_ID_1", boringOnboardingIdDefault) ?: boringOnboardingIdDefault,
            sharedPreferences?.getString("BORING_ONBOARDING_ID_2", boringOnboardingIdDefault) ?: boringOnboardingIdDefault,
            sharedPreferences?.getString("BORING_ONBOARDING_ID_3", boringOnboardingIdDefault) ?: boringOnboardingIdDefault,
            sharedPreferences?.getString("BORING_ONBOARDING_ID_4", boringOnboardingIdDefault) ?: boringOnboardingIdDefault,
        )
        followSystemDarkMode = sharedPreferences?.getBoolean("DARK_MODE_FOLLOW_SYSTEM", true) ?: true
        // When following the system, the current UI mode decides. Otherwise the stored choice
        // decides, with false when nothing is stored.
        darkMode = if (followSystemDarkMode) {
            isSystemInDarkMode()
        } else {
            sharedPreferences?.getBoolean("DARK_MODE", false) ?: isAppInDarkMode()
        }
        agreedOnLegalTerms = sharedPreferences?.getBoolean("AGREED_ON_LEGAL_TERMS", false) ?: false
        shouldShowBluetoothWarning = sharedPreferences?.getBoolean("SHOW_BLUETOOTH_WARNING", true) ?: true
        lastClarity = sharedPreferences?.getInt("LAST_CLARITY", initialClarity) ?: initialClarity
        lastInputGain = sharedPreferences?.getInt("LAST_INPUT_GAIN", initialInputGain) ?: initialInputGain
        staticUplinkGainEstimation = sharedPreferences?.getFloat("STATIC_UPLINK_GAIN", staticUplinkGainEstimation) ?: staticUplinkGainEstimation
        staticUplinkGainUpdateCount = sharedPreferences?.getInt("STATIC_UPLINK_GAIN_UPDATE_COUNT", staticUplinkGainUpdateCount) ?: staticUplinkGainUpdateCount
        agcMaxGainEstimation = sharedPreferences?.getFloat("UPLINK_AGC_MAX_GAIN", agcMaxGainEstimation) ?: agcMaxGainEstimation
        agcMaxGainUpdateCount = sharedPreferences?.getInt("UPLINK_AGC_MAX_GAIN_UPDATE_COUNT", agcMaxGainUpdateCount) ?: agcMaxGainUpdateCount
        uplinkNumCalibrationSteps = sharedPreferences?.getInt("UPLINK_IS_CALIBRATED", uplinkNumCalibrationSteps) ?: uplinkNumCalibrationSteps
        uplinkShowInstructions = sharedPreferences?.getBoolean("UPLINK_SHOW_INSTRUCTIONS", uplinkShowInstructions) ?: uplinkShowInstructions
        deniedCameraPermissionCounter = sharedPreferences?.getInt("DENIED_CAMERA_PERMISSION_COUNTER", deniedCameraPermissionCounter) ?: deniedCameraPermissionCounter
        deniedMicPermissionCounter = sharedPreferences?.getInt("DENIED_MIC_PERMISSION_COUNTER", deniedMicPermissionCounter) ?: deniedMicPermissionCounter
        streamCount = sharedPreferences?.getInt("STREAM_COUNT", 0) ?: streamCount
        uplinkCount = sharedPreferences?.getInt("UPLINK_COUNT", 0) ?: uplinkCount
        autoplay = sharedPreferences?.getBoolean("AUTOPLAY", false) ?: false
        askForAutoplay = sharedPreferences?.getBoolean("ASK_FOR_AUTOPLAY", true) == true
        askForFeedback = sharedPreferences?.getBoolean("ASK_FOR_FEEDBACK", true) == true
        // A lookup code saved by storeCurrentStandaloneQRCode is restored here and marked as
        // valid, so it is processed right after the binding as a static list.
        qrLookupReady = sharedPreferences?.getString("LAST_SC_QR_CODE", qrLookupReady)

        if (qrLookupReady != null) qrLookupAlreadyValid = true
        val problematicSet = sharedPreferences?.getStringSet("PROBLEMATIC_DEVICE_LIST", mutableSetOf()) ?: mutableSetOf()
        restoreProblematicDevices(problematicSet)

        // Lines up the baseline with the restored gain, so the first "setting done" event does not
        // count as a decrease.
        lastLoggedInputGain = lastInputGain

        // Forced, because oldDarkMode starts false and a restored light mode would otherwise skip
        // setTheme.
        updateDarkMode(true)

        val serviceIntent = Intent(this, ConnectReceiverService::class.java)
        // Binds with BIND_AUTO_CREATE, so the service is created if needed. The result arrives
        // later in serviceConnection, and a false return is only logged.
        if (!this.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e("connect_app", "Failed to bind ConnectReceiverService")
        }

        // Fills audioConfig with the restored estimates; onServiceConnected may still overwrite
        // AGCTarget and StaticGain before sending it.
        audioConfig.put("AGCMaxGain", agcMaxGainEstimation)
        audioConfig.put("StaticGain", staticUplinkGainEstimation)
        audioConfig.put("CalibrationSteps", uplinkNumCalibrationSteps)
        audioConfig.put("AGCTarget", agcTarget)
        // Registered once per creation and removed in onDestroy.
        Foreground.get(application).addListener(foregroundListener)

        feedAdapter = FeedListAdapter(this, ArrayList<ConnectFeed>())

        // Handle the intent the activity was started with
        onNewIntent(intent)
    }

    /**
     * experience is the text logged as the "experience" parameter of the feedback analytics event.
     */
    enum class Feedback(val experience: String) {
        GOOD("good"),
        BAD("bad")
    }

    override fun stickWithUplinkControlConnectionInBackground(stick: Boolean) {
        // Read by the foreground and background listener, which also clears it after an uplink.
        stickWithCC4Uplink = stick
    }

    /**
     * Only records the new night mode while following the system. It is applied at the next
     * fragment change, or in onResume through the splash screen.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (followSystemDarkMode) {
            // Masks out the night bits of uiMode. Example: UI_MODE_NIGHT_YES gives dark mode,
            // while NO, UNDEFINED and any other value give light mode.
            val currentNightMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
            darkMode = when (currentNightMode) {
                Configuration.UI_MODE_NIGHT_NO -> false
                Configuration.UI_MODE_NIGHT_YES -> true
                Configuration.UI_MODE_NIGHT_UNDEFINED -> { false }
                else -> { false }
            }
            updateDarkModeOnNextOccasion = true
        }
        super.onConfigurationChanged(newConfig)
    }

    private fun restoreProblematicDevices(storedSet: MutableSet<String>) {
        // An empty stored set leaves problematicDevices unchanged, as the empty set it starts
        // with, which addProblematicDevice can add to.
        if (storedSet.isNotEmpty()) {
            problematicDevices = storedSet
        }
    }

    /**
     * The whole set is written back after each addition, so the stored list matches the list in
     * memory.
     */
    private fun addProblematicDevice(deviceName: String) {
        problematicDevices.add(deviceName)
        val editor = sharedPreferences?.edit()
        editor?.putStringSet(PROBLEMATIC_DEVICE_LIST, problematicDevices)
        editor?.apply()
    }

    /**
     * Clears the deferred flag in every case. setTheme affects only views inflated afterwards, so
     * callers apply it before showing the next fragment.
     */
    private fun updateDarkMode(force: Boolean = false) {
        updateDarkModeOnNextOccasion = false
        if (darkMode != oldDarkMode || force) {
            val newThemeId: Int = if (darkMode) R.style.AppThemeSST_Night else R.style.AppThemeSST_Day
            setTheme(newThemeId)
            oldDarkMode = darkMode
        }
    }

    /**
     * Handles VIEW intents whose host is join, lister or lookup; any other host shows a "not a
     * code of this app" toast. Only the host and last path segment are read.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val action: String? = intent?.action
        val data: Uri? = intent?.data

        if (Intent.ACTION_VIEW == action && data != null) {
            when (data.host) {
                qrChannelHost -> {
                    // Each recognized code replaces any saved static lookup code, so the next
                    // start does not restore the old list.
                    removeSavedQRCode()
                    lastScannedIdentKey = data.lastPathSegment
                    // When the list is on screen, the key is handed over at once and cleared;
                    // otherwise it stays in lastScannedIdentKey for the next ChannelsFragment.
                    if (currentFragment is ChannelsFragment) {
                        (currentFragment as ChannelsFragment).processScannedIdentKey(lastScannedIdentKey)
                        lastScannedIdentKey = null
                    }
                }
                qrListerHost -> {
                    removeSavedQRCode()
                    // A missing segment becomes "INVALID", which fails checkIp and so produces the
                    // invalid-address toast.
                    val ipAddress: String = data.lastPathSegment ?: "INVALID"
                    checkAndApplyIP(ipAddress)
                }
                qrLookupHost -> {
                    removeSavedQRCode()
                    val ipAddress: String? = data.lastPathSegment
                    if (ipAddress != null) {
                        // Before the binding, the code waits in qrLookupReady for
                        // onServiceConnected.
                        if (serviceBound) {
                            processLookupQRCode(ipAddress)
                        } else {
                            qrLookupReady = ipAddress
                        }
                    }
                }
                else -> {
                    Log.w("connect_app", "Unknown QR code host: ${data.host}")
                    runOnUiThread {
                        Toast.makeText(
                            this@MainActivity,
                            getString(R.string.qr_scanner_not_a_mc_qr_code),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    private fun checkIp(ip: String): Boolean {
        @Suppress("DEPRECATION")
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            InetAddresses.isNumericAddress(ip)
        } else {
            Patterns.IP_ADDRESS.matcher(ip).matches()
        }
    }

    fun checkAndApplyIP(ip: String) {
        // An empty string passes too and clears the stored backend in setBackendIP; anything else
        // that fails checkIp only shows a toast.
        if (checkIp(ip) || ip.isEmpty()) {
            setBackendIP(ip)
        } else {
            handler.post {
                Toast.makeText(
                    this@MainActivity,
                    getString(R.string.settings_backend_ip_invalid),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Reads the versionName from the package info with the Tiramisu-or-newer flags overload where
     * available. Any exception gives "na".
     */
    private fun getVersionName(): String {
        return try {
            val pInfo = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                packageManager.getPackageInfo(packageName, 0)
            }
            pInfo.versionName
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            "na"
        }
    }

    fun isAppInDarkMode(): Boolean {
        return darkMode
    }

    fun isSystemInDarkMode(): Boolean {
        return when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> true
            Configuration.UI_MODE_NIGHT_NO -> false
            else -> false
        }
    }

    /**
     * Settings-screen entry point: always writes the choice to preferences.
     */
    override fun onDarkModeSettingChange(followSystem: Boolean, darkMode: Boolean?) {
        onDarkModeSettingChange(followSystem, darkMode, true)
    }

    /**
     * remember=false lets the customization code force the overlay mode without changing the
     * stored preference. Only the fields change here; the theme follows at the next
     * updateDarkMode.
     */
    private fun onDarkModeSettingChange(followSystem: Boolean, darkMode: Boolean?, remember: Boolean) {
        var editor: SharedPreferences.Editor? = null
        if (remember) {
            editor = sharedPreferences?.edit()
        }
        if (followSystem) {
            this.darkMode = isSystemInDarkMode()
            // Following the system removes the stored fixed choice, so a later restore falls back
            // to the system mode.
            editor?.remove(DARK_MODE)
        } else {
            // A null choice with followSystem false keeps the current darkMode but still records
            // that the system is no longer followed.
            if (darkMode != null) {
                this.darkMode = darkMode
                editor?.putBoolean(DARK_MODE, this.darkMode)
            }
        }
        followSystemDarkMode = followSystem
        editor?.putBoolean(DARK_MODE_FOLLOW_SYSTEM, followSystem)
        editor?.apply()
    }

    /**
     * Same rule as in onCreate. Used to undo the forced light overlay when a customization is
     * removed.
     */
    private fun restoreDarkModeSettings() {
        followSystemDarkMode = sharedPreferences?.getBoolean(DARK_MODE_FOLLOW_SYSTEM, true) ?: true
        darkMode = if (followSystemDarkMode) {
            isSystemInDarkMode()
        } else {
            sharedPreferences?.getBoolean(DARK_MODE, false) ?: isAppInDarkMode()
        }
    }

    private fun initFirebase() {
        // The analytics instance is created only once; later calls just enable collection again.
        if (!this::firebaseAnalytics.isInitialized) {
            firebaseAnalytics = Firebase.analytics
        }
        enableDataCollection()
        Log.i("connect_app", "Firebase initialized")
    }

    /**
     * Crashlytics is toggled even when analytics was never set up, so switching sharing off also
     * stops crash collection.
     */
    private fun enableDataCollection(enable: Boolean = true) {
        if (this::firebaseAnalytics.isInitialized) {
            firebaseAnalytics.setAnalyticsCollectionEnabled(enable)
        }
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enable)

    }

    /**
     * Tells the channel screen only when the input gain went down since the last event. Example:
     * logged 4, now 2 notifies the screen; 2 to 3 does not.
     */
    override fun newPHASettingIsDone() {
        logPhaSettingToFireBase(clarity = lastClarity, inputGain = lastInputGain)
        if (lastLoggedInputGain > lastInputGain && currentFragment is ChannelFragment) {
            (currentFragment as ChannelFragment).newPHASettingIsDone()
        }
        lastLoggedInputGain = lastInputGain
    }

    /**
     * All analytics loggers below follow the same rule: nothing is sent without consent, and
     * nothing is sent while the analytics instance is uninitialized.
     */
    private fun logPhaSettingToFireBase(clarity: Int, inputGain: Int) {
        if (!shareUserData) {
            return
        }
        val bundle = Bundle().apply {
            putInt("clarity", clarity)
            putInt("inputGain", inputGain)
        }
        if (this::firebaseAnalytics.isInitialized) {
            firebaseAnalytics.logEvent("set_pha", bundle)
        }
    }

    override fun logFeedbackToFirebase(feedback: Feedback) {
        if (!shareUserData) {
            return
        }
        val bundle = Bundle().apply {
            putString("experience", feedback.experience)
        }
        if (this::firebaseAnalytics.isInitialized) {
            firebaseAnalytics.logEvent("feedback", bundle)
        }
    }

    override fun retryControlConnection() {
        connectReceiverService?.leaveServiceDeniedState()
    }

    /**
     * Manager mode means a list that is neither static nor found through mDNS. Without a bound
     * service the answer is false.
     */
    private fun isInManagerMode(): Boolean {
        return connectReceiverService?.let {
            !it.isCurrentListStatic() && !mdnsMode
        } ?: false
    }

    override fun requestChannelList(channelListId: String) {
        if (isInManagerMode()) {
            qualifiedForAutoplay = true
            // Arms autoplay and restarts discovery for the requested list id with the service's
            // mode string, with no address.
            connectReceiverService?.restartDiscoveryWith("0r", "", channelListId)
        } else {
            Log.d("connect_app", "Wont requestChannelList() because the app is not using a system in manager mode")
        }
    }

    private fun logStreamTimeToFireBase(streamDuration: Int) {
        if (!shareUserData) {
            return
        }
        val bundle = Bundle().apply {
            putInt("duration", streamDuration)
        }
        if (this::firebaseAnalytics.isInitialized) {
            firebaseAnalytics.logEvent("stream", bundle)
        }
    }

    private fun logUplinkTimeToFireBase(uplinkDuration: Int) {
        if (!shareUserData) {
            return
        }
        val bundle = Bundle().apply {
            putInt("duration", uplinkDuration)
        }
        if (this::firebaseAnalytics.isInitialized) {
            firebaseAnalytics.logEvent("audience_mic_stream", bundle)
        }
    }

    private fun logOutputDevice(outputDevice: String, deviceName: String) {
        if (!shareUserData) {
            return
        }
        val bundle = Bundle().apply {
            putString("output_type", outputDevice)
            putString("output_name", deviceName)
        }
        if (this::firebaseAnalytics.isInitialized) {
            firebaseAnalytics.logEvent("output_device", bundle)
        }
    }

    private fun logProhibitedInputDevice(inputDevice: String) {
        if (!shareUserData) {
            return
        }
        val bundle = Bundle().apply {
            putString("input_name", inputDevice)
        }
        if (this::firebaseAnalytics.isInitialized) {
            firebaseAnalytics.logEvent("uplink_prohibited", bundle)
        }
    }

    private fun logOutputDeviceNeedsSyncWrite(deviceName: String) {
        if (!shareUserData) {
            return
        }
        val bundle = Bundle().apply {
            putString("needs_workaround", deviceName)
        }
        if (this::firebaseAnalytics.isInitialized) {
            firebaseAnalytics.logEvent("output_device", bundle)
        }
    }

    /**
     * Without consent no start time is recorded, so the matching stop does nothing.
     */
    private fun startMeasuringStreamDuration() {
        if (!shareUserData) {
            return
        }
        streamStartTime = System.currentTimeMillis()
        FirebaseCrashlytics.getInstance().log("Playback started")
        measuringStreamDuration = true
    }

    /**
     * Example: a stream of 150 s exceeds the 100 s threshold, so it is logged and counted. On the
     * third such stream a feedback prompt is tried, and the counter is reset only if the prompt
     * appeared.
     */
    private fun stopMeasuringStreamDuration() {
        // Cleared before the consent check, so the playback handler stops calling this method even
        // without consent.
        measuringStreamDuration = false
        if (!shareUserData) {
            return
        }
        if (streamStartTime != 0L) {
            val duration: Int = ((System.currentTimeMillis() - streamStartTime) / 1000).toInt()
            streamStartTime = 0L
            FirebaseCrashlytics.getInstance().log("Playback stopped")
            if (duration > minStreamLengthFeedback) {
                logStreamTimeToFireBase(duration)
                if (askForFeedback) {
                    streamCount++
                    if (streamCount >= minStreamCountFeedback) {
                        if (askForFeedback()) {
                            streamCount = 0
                        }
                    }
                }
            }
        }
    }

    /**
     * Records when an uplink starts. With consent it also writes a breadcrumb to Crashlytics.
     */
    private fun startMeasuringUplinkDuration() {
        if (!shareUserData) {
            return
        }
        uplinkStartTime = System.currentTimeMillis()
        FirebaseCrashlytics.getInstance().log("Audience Mic uplink stream started")
        measuringUplinkDuration = true
    }

    /**
     * Computes the uplink length and, if the stream was paused for it, moves the stream start
     * forward by the same time.
     */
    private fun stopMeasuringUplinkDuration() {
        measuringUplinkDuration = false
        if (!shareUserData) {
            return
        }
        if (uplinkStartTime != 0L) {
            val duration: Long = System.currentTimeMillis() - uplinkStartTime
            val durationInSeconds: Int = (duration / 1000).toInt()
            // Moving streamStartTime forward removes the uplink from the stream length. Example: a
            // stream started at 0 s with an uplink from 200 s to 260 s ends at 400 s and counts
            // 340 s.
            if (wasPausedForUplink) {
                streamStartTime += duration
            }
            uplinkStartTime = 0L
            FirebaseCrashlytics.getInstance().log("Audience Mic uplink stream stopped")
            // Only uplinks longer than 100 s are logged and marked for the feedback count at the
            // next uplink-screen exit.
            if (durationInSeconds > minUplinkLengthFeedback) {
                logUplinkTimeToFireBase(durationInSeconds)
                uplinkLengthQualifiesForFeedback = true
            }
        }
    }

    override fun showAndroidLicenses() {
        startActivity(Intent(this, OssLicensesMenuActivity::class.java))
    }

    /**
     * Any explicit autoplay choice also ends the autoplay question for good.
     */
    override fun onAutoplaySettingChange(autoplay: Boolean) {
        val editor = sharedPreferences?.edit()
        this.autoplay = autoplay
        stopAskingForAutoplay()
        editor?.putBoolean(AUTOPLAY, this.autoplay)
        editor?.apply()
    }

    /**
     * Writes only on the first call; later calls find the flag already false.
     */
    override fun stopAskingForAutoplay() {
        if (askForAutoplay) {
            val editor = sharedPreferences?.edit()
            askForAutoplay = false
            editor?.putBoolean(ASK_FOR_AUTOPLAY, false)
            editor?.apply()
        }
    }

    /**
     * Returns true only when the visible list or channel screen reports that it showed the prompt;
     * callers reset their counters only then.
     */
    private fun askForFeedback() : Boolean {
        if (askForFeedback) {
            when (currentFragment) {
                is ChannelFragment -> {
                    return (currentFragment as ChannelFragment).askForFeedback()
                }
                is ChannelsFragment -> {
                    return (currentFragment as ChannelsFragment).askForFeedback()
                }
            }
        }
        return false
    }

    private fun sayThankYou() {
        Toast.makeText(
            this@MainActivity,
            getString(R.string.feedback_thank_you),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Good feedback requests the in-app review. The thank-you toast follows when the review flow
     * completes or when the request fails; bad feedback thanks at once.
     */
    override fun feedbackEmojiClicked(feedback: Feedback) {
        logFeedbackToFirebase(feedback)
        if (feedback == Feedback.GOOD) {
            // Request the inapp review dialogue
            val manager: ReviewManager = ReviewManagerFactory.create(this)
            val request: Task<ReviewInfo> = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // We got the ReviewInfo object
                    val reviewInfo: ReviewInfo = task.result
                    val flow = manager.launchReviewFlow(this@MainActivity, reviewInfo)
                    flow.addOnCompleteListener {
                        sayThankYou()
                    }
                } else {
                    Log.e("connect_app", "In-App review request failed")
                    sayThankYou()
                }
            }
        } else {
            sayThankYou()
        }
    }

    override fun feedbackDontShowAgain() {
        val editor = sharedPreferences?.edit()
        askForFeedback = false
        editor?.putBoolean(ASK_FOR_FEEDBACK, false)
        editor?.apply()
    }

    /**
     * Picks the dialog builder in showMessageImmediately. BLUETOOTH_WARNING and
     * STATIC_CONNECTION_FAILED use their own layouts and ignore message and headline.
     */
    enum class DialogType {
        STANDARD,
        UPDATE,
        BLUETOOTH_WARNING,
        QR_SCANNER_ISSUE,
        INVALID_LIST,
        STATIC_CONNECTION_FAILED,
        QR_CONNECTION_ERROR,
    }

    /**
     * Single way of replacing the visible fragment. It also records the previous fragment, the
     * QR-waiting flag and the list's status before the swap.
     */
    private fun showFragment(nextFragment: Fragment,
                             addToBackStack: Boolean = false,
                             animate: Boolean = false,
                             animatePop: Boolean = false) {
        // Transactions are skipped while stopped, so any navigation requested in the background is
        // lost unless a caller defers it, as leaveChannelImmediately does.
        if (inBackground) return
        // apply a deferred dark mode update before showing the next fragment
        if (updateDarkModeOnNextOccasion) updateDarkMode()

        // save current connect status on leaving fragment
        if (currentFragment is ChannelsFragment) {
            // The outgoing list's status text is kept in connectStatus before the list is
            // replaced.
            connectStatus = (currentFragment as ChannelsFragment).currentStatus
        }

        // Any non-scanner fragment turns QR handling off, so a late detection after leaving the
        // scanner is ignored.
        waitingForQRCode = nextFragment is QRScannerFragment

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        previousFragment = currentFragment

        // With animatePop, the pop animations are set too, so popping the back stack slides the
        // page out in the opposite direction.
        if (animate){
            if (animatePop){
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_fragment, R.anim.slide_out_fragment_left, R.anim.slide_in_fragment_left, R.anim.slide_out_fragment)
            }else{
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_fragment, R.anim.slide_out_fragment_left)
            }
        }

        // Only the channel and uplink screens go on the back stack; handleBackEvent pops them
        // itself.
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null)
        }
        fragmentTransaction.replace(R.id.fragment_container, nextFragment)
        // commit is asynchronous, while currentFragment changes right away.
        fragmentTransaction.commit()
        currentFragment = nextFragment
    }

    // onbording
    override fun showOnboardingFragment() {
        // Leaving settings for onboarding applies a pending theme change first.
        if (currentFragment is SettingsFragment) {
            updateDarkMode()
        }
        showFragment(OnboardingFragment(), animate = true)
    }

    override fun showCustomOnboardingFragment(showNotShowAgainButton: Boolean) {
        // Before the legal terms are accepted the request is only noted; agreeOnLegalTerms shows
        // the pages afterwards.
        if (!agreedOnLegalTerms) {
            needToShowCustomOnboarding = true
            return
        }

        if (customOnboardingPageCount <= 0) {
            Log.e("connect_app", "showCustomOnboardingFragment() called while customOnboardingPageCount = $customOnboardingPageCount")
            return
        }
        val customOnboardingFragment = CustomOnboardingFragment()
        val args = Bundle()
        // Without a customized highlight color, black is passed.
        args.putInt("highlight_color", customHighlightColor ?: Color.BLACK)
        args.putInt("num_pages", customOnboardingPageCount)
        args.putBoolean("show_not_show_again_button", showNotShowAgainButton)
        customOnboardingFragment.arguments = args
        showFragment(customOnboardingFragment, animate = true)
    }

    // QR Scanner
    override fun showQRScannerFragment() {
        showFragment(QRScannerFragment())
    }

    /**
     * Posted to the main thread, so scanner callbacks arriving together are handled one after
     * another. The first one clears waitingForQRCode, and every later one is ignored.
     */
    override fun onQRCodeDetected(qrCode: Barcode) {
        handler.post {
            if (waitingForQRCode) {
                waitingForQRCode = false
                // A code without a display value becomes an empty string, which matches no prefix
                // and leads to the "not a code of this app" toast.
                val qrInfo = qrCode.displayValue ?: ""
                qrInfo.let {
                    if (it.startsWith(qrChannelPrefix)) {
                        removeSavedQRCode()
                        lastScannedIdentKey = qrInfo.substringAfter(qrChannelPrefix)
                        showChannelsFragment()
                    } else if (it.startsWith(qrListerPrefix)) {
                        removeSavedQRCode()
                        val ipAddress = qrInfo.substringAfter(qrListerPrefix)
                        checkAndApplyIP(ipAddress)
                        showChannelsFragment()
                    } else if (it.startsWith(qrLookupPrefix)) {
                        removeSavedQRCode()
                        processLookupQRCode(qrInfo.substringAfter(qrLookupPrefix))
                        showChannelsFragment()
                    } else {
                        // A foreign code re-arms the scanner so the user can try again without
                        // leaving the screen.
                        waitingForQRCode = true
                        runOnUiThread {
                            Toast.makeText(this, getString(R.string.qr_scanner_not_a_mc_qr_code), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    // MAIN NAVIGATION
    override fun verifyPin(connectChannel: ConnectChannel, pin: String) {
        // The channel is remembered as lastActiveChannel so the PIN result can be handed back to
        // the list.
        connectReceiverService?.verifyPin(connectChannel, pin)
        lastActiveChannel = connectChannel
    }

    /**
     * Four styles: fullscreen or normal, each in a night and a day variant that follows darkMode.
     */
    fun getAlertDialogStyle(fullscreen: Boolean = false): Int {
        return if (fullscreen) {
            if (darkMode) R.style.AlertDialogFullscreenSST_Night else R.style.AlertDialogFullscreenSST_Day
        } else {
            if (darkMode) R.style.AlertDialogSST_Night else R.style.AlertDialogSST_Day
        }
    }

    /**
     * Accepted terms lead straight to the channel list; otherwise the legal screen comes first.
     */
    private fun showLegalFragmentIfNotShownBefore() {
        if (agreedOnLegalTerms) {
            showChannelsFragment()
        } else {
            showFragment(LegalFragment())
        }
    }

    /**
     * Called from service callbacks as well, so the transaction runs on the UI thread. The
     * autoplay flag and the ident key are used by this one fragment and then cleared.
     */
    private fun showChannelsFragment() {
        muteState = null
        runOnUiThread {
            showFragment(ChannelsFragment.newInstance(autoplaySingleChannelList, disableChannelList, lastScannedIdentKey))
            autoplaySingleChannelList = false
            lastScannedIdentKey = null
        }
    }

    @Throws(InvalidNativeStateException::class)
    override fun showChannelFragment(channel: ConnectChannel) {
        // Set before the uplink session opens, so uplink callbacks already see the channel.
        selectedChannel = channel
        // The uplink session opens when the channel screen is entered, before the user asks to
        // talk.
        if (channel.hasUplink()) {
            openUplinkSession(channel)
        }
        // save current ChannelsFragment to get back on back button
        if (currentFragment is ChannelsFragment) {
            // The list is saved so handleBackEvent can restore it as currentFragment after
            // popping.
            previousChannelsFragment = currentFragment as ChannelsFragment?
        }
        // switch to corresponding ChannelFragment
        showFragment(ChannelFragment.newInstance(autoplay, askForAutoplay, lastClarity, lastInputGain), addToBackStack = true, animate = true, animatePop = true)
    }

    override fun requestUplinkTalkPermission() {
        connectReceiverService?.requestUplinkTalkPermission()
    }

    override fun acknowledgeTalkPermission() {
        connectReceiverService?.acknowledgeTalkPermission()
    }

    private fun openUplinkSession(channel: ConnectChannel) {
        // Remembered here so later PIN results and the resume button refer to this channel.
        lastActiveChannel = channel
        connectReceiverService?.openUplinkSession(channel)
    }

    override fun showUplinkFragment() {
        // Without a selected channel that supports uplink, the request is only logged.
        if (selectedChannel != null && selectedChannel?.hasUplink() == true) {
            showFragment(UplinkFragment.newInstance(uplinkShowInstructions), addToBackStack = true, animate = true, animatePop = true)
        } else {
            Log.e("connect_app", "Can't show uplink Fragment: selectedChannel is null or does not support uplink")
        }
    }
    /**
     * Onboarding pages return to settings if they came from there, and to the channel list from
     * anywhere else.
     */
    fun showPreviousFragment() {
        if (previousFragment is SettingsFragment) {
            showSettingsFragment()
        } else {
            showChannelsFragment()
        }
    }

    /**
     * The settings screen receives dark mode, system-follow and autoplay as fragment arguments.
     */
    override fun showSettingsFragment() {
        val settingsFragment = SettingsFragment()
        val args = Bundle()
        args.putBoolean("dark_mode", isAppInDarkMode())
        args.putBoolean("dark_mode_follow_system", followSystemDarkMode)
        args.putBoolean("autoplay", autoplay)
        settingsFragment.arguments = args
        showFragment(settingsFragment)
    }

    /**
     * Saves the consent choices, then shows a pending custom onboarding or the channel list.
     * Analytics follows the choice; native analytics is started here only when the service is
     * already bound, and otherwise by onServiceConnected.
     */
    fun agreeOnLegalTerms(shareUserData: Boolean) {
        val sharedPrefsEdit = sharedPreferences?.edit()
        this.shareUserData = shareUserData
        agreedOnLegalTerms = true
        sharedPrefsEdit?.putBoolean(SHARE_USER_DATA, this.shareUserData)
        sharedPrefsEdit?.putBoolean(AGREED_ON_LEGAL_TERMS, agreedOnLegalTerms)
        sharedPrefsEdit?.apply()

        if (customizationActive && needToShowCustomOnboarding) {
            showCustomOnboardingFragment(true)
            needToShowCustomOnboarding = false
        } else {
            showChannelsFragment()
        }
        if (this.shareUserData) initFirebase()
        if (serviceBound) {
            initNativeAnalytics()
        }
    }

    override fun setShareUserData(shareUserData: Boolean) {
        val sharedPrefsEdit = sharedPreferences?.edit()
        this.shareUserData = shareUserData
        sharedPrefsEdit?.putBoolean(SHARE_USER_DATA, this.shareUserData)
        sharedPrefsEdit?.apply()
        if (this.shareUserData) initFirebase() else enableDataCollection(false)
        if (serviceBound) {
            initNativeAnalytics()
        }
    }

    private fun leaveSplash() {
        showLegalFragmentIfNotShownBefore()
        // Replaces the window background once the splash is gone.
        window.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.colorPrimaryDark))
    }

    /**
     * Polls every 100 ms until the splash's minimum time has passed. It stops when the app goes to
     * the background or another fragment replaced the splash; onStop also removes a pending poll.
     */
    fun leaveSplashIfTimeHasCome() {
        if (inBackground) return
        if (currentFragment == null || currentFragment is SplashFragment) {
            if (splashShownForMinTime) {
                leaveSplash()
            } else {
                handler.postDelayed({ leaveSplashIfTimeHasCome() }, 100)
            }
        }
    }

    override fun pauseStream() {
        connectReceiverService?.pause()
        // Pausing through the app marks the stream as stopped by the user, so a later connection
        // failure offers no resume.
        standaloneStreamStoppedByFrontend = true
    }
    override fun stopStream() {
        connectReceiverService?.stop()
        standaloneStreamStoppedByFrontend = true
    }
    /**
     * A null status counts as Ok. Ok and CtrlConnLimit allow playback after the output check, with
     * a Bluetooth warning that does not block it. StreamingLimit shows the server message and
     * blocks; any other status blocks silently.
     */
    private fun checkChannelStatus(connectChannel: ConnectChannel) : Boolean {
        when (connectChannel.status ?: ConnectTypeChannelStatus.Ok) {
            ConnectTypeChannelStatus.Ok, ConnectTypeChannelStatus.CtrlConnLimit -> {
                checkOutputDevice()
                if (shouldShowBluetoothWarning) {
                    if (checkForBluetoothDevices()) {
                        showMessage("","", DialogType.BLUETOOTH_WARNING)
                        return true
                    }
                }
                return true
            }
            ConnectTypeChannelStatus.StreamingLimit -> handleServerMessage(ConnectTypeServerMessage.StreamingLimit)
            else -> {}
        }
        return false
    }
    /**
     * Resets the player buttons after a refused play request, with the flags taken from the
     * current state.
     */
    private fun refreshPlaybackUiStreamFailed(){
        if (currentFragment is ChannelFragment){
            (currentFragment as ChannelFragment).refreshPlayerButtonsIfNecessary(isPlaybackPausing(), currentPlaybackState == ConnectTypePlayback.Playing, false)
        }
    }

    /**
     * When the check passes, playback starts and the channel is remembered as a stream the user
     * started; otherwise the buttons are reset and false is returned.
     */
    override fun playStream(connectChannel: ConnectChannel) : Boolean {
        if (checkChannelStatus(connectChannel)) {
            connectReceiverService?.play(connectChannel)
            lastActiveChannel = connectChannel
            standaloneStreamStoppedByFrontend = false
            return true
        }
        refreshPlaybackUiStreamFailed()
        return false
    }

    /**
     * Closes the keyboard and detaches the finished PIN request from the list screen, if the list
     * is visible.
     */
    fun onPinRequestDestroyed() {
        closeKeyboard()
        (currentFragment as? ChannelsFragment)?.currentPinRequest = null
    }

    /**
     * Each screen has its own back rule. Overlays close first, the channel and uplink screens pop
     * the back stack themselves, and the top-level screens move the task back instead of finishing
     * the activity.
     */
    fun handleBackEvent() {
        when {
            currentFragment is QRScannerFragment -> {
                showChannelsFragment()
            }
            currentFragment is ChannelsFragment -> {
                val fragment = currentFragment as ChannelsFragment
                // True while inside a nested group, so back first walks up the group tree before
                // the app is sent to the background.
                if (fragment.popCurrentGroup()) {
                    return
                }
                moveTaskToBack(true)
            }

            // The uplink screen is popped by hand and previousFragment, the channel screen from
            // which showFragment opened it, becomes current again.
            currentFragment is UplinkFragment -> {
                val fragment = currentFragment as UplinkFragment
                // manually pop the UplinkFragment
                fragment.setAlreadyLeft()
                supportFragmentManager.popBackStack()
                currentFragment = previousFragment

                // count uplinks for user feedback
                if (askForFeedback && uplinkLengthQualifiesForFeedback) {
                    uplinkLengthQualifiesForFeedback = false
                    uplinkCount++
                }
                // maybe ask for user feedback
                if (uplinkCount >= minUplinkCountFeedback) {
                    handler.post {
                        if (askForFeedback()) uplinkCount = 0
                    }
                }
            }

            currentFragment is ChannelFragment -> {
                // An open player sheet consumes the first back press.
                if ((currentFragment as ChannelFragment).closePlayerSheet()){
                    return
                }
                supportFragmentManager.popBackStack() // manually remove ChannelFragment
                muteState = null
                // Leaving a channel restores the saved list and resets all per-channel uplink
                // state. In mDNS mode the control connection is cut.
                currentFragment = previousChannelsFragment
                previousChannelsFragment = null
                selectedChannel = null
                uplinkHadSubscribeTimeout = false
                uplinkHasNoControlConnection = false
                disconnectFromMdnsChannelIfInMdnsMode()
            }

            currentFragment is SettingsFragment -> {
                val fragment = currentFragment as SettingsFragment
                // Open overlays consume back. Otherwise a pending theme change is applied and the
                // list replaces settings.
                if (fragment.closeFeedbackOverlay()) return
                if (fragment.closeBottomSheetOrSaveChanges()) return

                // if still in settings fragment after settings fragment on back press handling
                updateDarkMode()
                showChannelsFragment()
            }

            currentFragment is LegalFragment -> {
                val fragment = currentFragment as LegalFragment
                if (fragment.closeBottomSheet()) return
                // Back on the legal screen never goes past it; the task moves to the background.
                moveTaskToBack(true)
            }
            currentFragment is OnboardingFragment -> {
                val fragment = currentFragment as OnboardingFragment
                // Back steps through onboarding pages first and leaves only from the first page.
                if (fragment.showPageBefore()) return
                showPreviousFragment()
            }
            currentFragment is CustomOnboardingFragment -> {
                val fragment = currentFragment as CustomOnboardingFragment
                if (fragment.showPageBefore()) return
                showPreviousFragment()
            }
        }
    }

    /**
     * Pending handler work is dropped and the counters and last audio settings are saved; the
     * other preferences are written as soon as they change.
     */
    override fun onStop() {
        super.onStop()
        // Save values before entering background
        handler.removeCallbacksAndMessages(null)
        inBackground = true
        val sharedPrefsEdit = sharedPreferences?.edit()
        sharedPrefsEdit?.putInt(LAST_CLARITY, lastClarity)
        sharedPrefsEdit?.putInt(LAST_INPUT_GAIN, lastInputGain)
        sharedPrefsEdit?.putInt(STREAM_COUNT, streamCount)
        sharedPrefsEdit?.putInt(UPLINK_COUNT, uplinkCount)
        sharedPrefsEdit?.apply()
    }
    /**
     * When the system theme changed while away, no stream is playing and the list is visible, the
     * splash is shown again for the new theme. It is created with 500L, and its minimum-time flag
     * is reset so leaveSplashIfTimeHasCome waits for it.
     */
    override fun onResume() {
        inBackground = false
        if (updateDarkModeOnNextOccasion && currentPlaybackState != ConnectTypePlayback.Playing && currentFragment is ChannelsFragment) {
            splashShownForMinTime= false
            showFragment(SplashFragment.newInstance(500L))
        }
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Undoes the registration made in onCreate.
        Foreground.get(application).removeListener(foregroundListener)

        if (serviceBound) {
            // The delegate is reset before unbinding, so the service stops calling back into this
            // activity.
            connectReceiverService?.resetDelegate()
            unbindService(serviceConnection)
            serviceBound = false
        }
    }

    /**
     * Returns early when no view has focus, because there is no window token to hide the keyboard
     * from.
     */
    override fun closeKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        val windowToken = currentFocus?.windowToken ?: return

        imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    // On Backend IP changes the discovery will be restarted with the new IP
    override fun setBackendIP(ip: String) {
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

            handler.post {
                Toast.makeText(this, getString(R.string.settings_backend_ip_valid), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The availability flag drops at once, so a later Connected state reopens the session.
     */
    override fun closeUplinkSession() {
        isUplinkAvailable = false
        connectReceiverService?.closeUplinkSession()
    }

    override fun isPlaybackPausing(): Boolean {
        return connectReceiverService?.isPlaybackPausing() ?: false
    }

    /**
     * Colors the status bar, optionally animated from the previous color, and picks light or dark
     * status bar icons so they stay visible on the new color.
     */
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

            // The first call has no earlier color, so an animation would run from the target to
            // itself.
            if (prevColor == null) {
                prevColor = color
            }

            if (anim) {
                // A running animation is cancelled before the new one starts from the last
                // requested color, not from the color currently drawn.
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
            // Updated right away, so a quick second call animates from this target even if the
            // first animation is still running.
            prevColor = color

            // Android 11 and later set the light-icon appearance bit through the insets
            // controller; older versions flip the same meaning in systemUiVisibility.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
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
        // The value returned comes from the thread started by the previous call, so the first call
        // after a reset returns 0.
        val peak = lastPeak

        handler.post { NextPeakThread(this).start() }

        return peak
    }

    /**
     * Android 8.1 and later require a built-in microphone and record from it with the UNPROCESSED
     * source. Older versions refuse to start if any input other than built-in or telephony is
     * present. The damping and AGC cap are set on the service before talk starts.
     */
    override fun startUplinkTalk(channel: ConnectChannel) {
        val audioManager = this.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            var builtinMic: Int? = null
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            // The first built-in microphone found is used; its device id picks the input.
            for (device in devices) {
                if (device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                    builtinMic = device.id
                    break
                }
            }

            // Use BUILTIN_MIC of Android device if available
            if (builtinMic != null) {
                connectReceiverService?.setUplinkInputDamping(staticUplinkGainEstimation)
                connectReceiverService?.setUplinkMaxGain(agcMaxGainEstimation)
                connectReceiverService?.startUplinkTalkWithDevice(
                    channel,
                    forceSingleInputForAudienceMic,
                    builtinMic,
                    MediaRecorder.AudioSource.UNPROCESSED
                )
            } else {
                // Without a built-in microphone, talk does not start, a warning is shown and the
                // case is logged.
                val msg = getString(R.string.uplink_stream_error_external_mic_not_supported)
                showMessage(msg, getString(R.string.warning_note))
                logProhibitedInputDevice("NO_TYPE_BUILTIN_MIC_AVAILABLE")
            }
        } else {
            // Before API 27 only built-in and telephony inputs are accepted
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            for (device in devices) {
                // Example: a connected USB headset input triggers the warning, is logged as
                // "TYPE_USB_HEADSET" and ends the method before talk starts.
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
        // Each stop also resets the service's SAD minimum threshold.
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
        // FLAG_KEEP_SCREEN_ON stays on the window until a call with false clears it.
        if (keepAlive) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * The core state drives navigation. Losing the network or restarting discovery clears the
     * groups, Connected and MDNS enable the list, and Disconnected ends a running uplink screen. A
     * null state is ignored.
     */
    override fun handleUpdatedState(state: ConnectTypeState?) {
        if (state == null) {
            return
        }

        // Stored before the branches, so shouldChannelListStartDisabled and the dialogs opened
        // below already see the new state.
        currentCoreState = state

        val topFragment = currentFragment

        when (state) {
            // Groups and mDNS mode are cleared. The status reaches a visible list directly and is
            // stored in connectStatus otherwise.
            ConnectTypeState.NoNetwork -> {
                mdnsMode = false
                rootConnectGroup = null
                activeMdnsConnectGroup = null
                rootConnectMdnsGroup = null
                if (topFragment is SplashFragment) {
                    connectStatus = "NO_WIFI"
                    leaveSplashIfTimeHasCome()
                } else if (topFragment is ChannelsFragment) {
                    topFragment.showStatus("NO_WIFI")
                } else {
                    connectStatus = "NO_WIFI"
                }
            }

            // A new discovery forgets the previous connection. A channel or uplink screen is left,
            // since its channel belongs to the old connection.
            ConnectTypeState.ServiceDiscovery -> {
                mdnsMode = false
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
                // With a static list: if the connection-failed dialog is open and a user-started
                // stream was cut off, its resume button slides in; otherwise the connection error
                // dialog is dismissed.
                if (qrLookupAlreadyValid) {
                    val failedDialog = staticConnectionFailedDialog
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
                // Reset after the check above, so a button revealed by this Connected state is the
                // only chance to resume.
                standaloneStreamStoppedByFrontend = true
                this.isNextGen = connectReceiverService?.isNextGen() ?: true
                if (topFragment is ChannelsFragment) {
                    topFragment.showChannelList()
                    topFragment.setChannelListEnabled(true)
                } else if (topFragment is ChannelFragment) {
                    // Back on a channel screen, the uplink session reopens unless an earlier
                    // subscribe timeout or missing control connection disabled uplink for this
                    // channel.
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

            // A connection loss during an uplink leaves the uplink screen and explains why.
            ConnectTypeState.Disconnected -> {
                if (topFragment is UplinkFragment) {
                    handleBackEvent()
                    val msg = getString(R.string.uplink_stream_error_stream_stop_connection_loss)
                    showMessage(msg, getString(R.string.warning_note))
                }
            }

            ConnectTypeState.MDNS -> {
                // mDNS lists count as next generation, so no feeds are parsed for them.
                mdnsMode = true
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
        // In the background, fragment transactions are not allowed, so only the flag is set for
        // the foreground listener to act on.
        if (inBackground) {
            leaveChannelImmediately = true
            return
        }
        leaveChannelImmediately = false
        val backStackCount = supportFragmentManager.backStackEntryCount

        // popBackStackImmediate runs synchronously, so the stack is empty before the new list is
        // shown.
        for (i in 0 until backStackCount) {
            supportFragmentManager.popBackStackImmediate()
        }

        muteState = null
        previousChannelsFragment = null
        selectedChannel = null
        uplinkHadSubscribeTimeout = false
        uplinkHasNoControlConnection = false

        if (doMdnsDisconnect) {
            disconnectFromMdnsChannelIfInMdnsMode()
        }
        showChannelsFragment()
    }

    /**
     * Drops everything tied to the previous backend: groups, status text, running measurements and
     * the PIN and id selections.
     */
    private fun clearPreviousConnection() {
        rootConnectGroup = null
        activeMdnsConnectGroup = null
        rootConnectMdnsGroup = null
        connectStatus = null
        measuringStreamDuration = false
        measuringUplinkDuration = false
        clearPreviousSelection()
    }

    private fun clearPreviousSelection() {
        lastTypedId = null
        lastChannelWaitingForPinVerification = null
    }

    /**
     * Each notification is compared with the previous one, so list failures and discovery failures
     * show their status only once until a different notification arrives.
     */
    override fun handleNotification(notification: ConnectTypeNotification?) {
        val topFragment = currentFragment
        when (notification) {
            ConnectTypeNotification.NoControlConnectionAvailable -> {
                if (lastCoreNotification != ConnectTypeNotification.NoControlConnectionAvailable) {
                    Log.w("connect_app", "Received a config without cc endpoints")
                    showStatus("STATUS_NO_CONTROL_CONNECTIONS")
                }
            }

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
        // Recorded for every notification, including unknown ones, so any other notification in
        // between re-enables the repeated ones.
        lastCoreNotification = notification
    }

    /**
     * A visible list with a different status shows it at once. In every other case the status is
     * stored in connectStatus, and channel or uplink screens are left.
     */
    private fun showStatus(status: String) {
        if (currentFragment is ChannelsFragment && (currentFragment as ChannelsFragment).currentStatus != status) {
            (currentFragment as ChannelsFragment).showStatus(status)
            return
        }

        connectStatus = status
        if (currentFragment is ChannelFragment || currentFragment is UplinkFragment) {
            leaveChannelImmediately()
        }
    }

    /**
     * Decides per screen whether a PIN result can be handled now. A visible list in the foreground
     * handles it. On channel screens, VERIFIED and CANCELED are dropped and any other result
     * leaves the channel. Anywhere else it is kept for later.
     */
    private fun handlePinResult(result: PinResult) {
        Log.d(TAG, "handlePinResult " + result.name)
        var informAppUser = false
        var doMdnsDisconnect = true
        var savePinResult: PinResult? = result
        if (currentFragment is ChannelsFragment) {
            if (!inBackground) {
                if (lastActiveChannel != null) {
                    (currentFragment as ChannelsFragment).handlePinResult(this, lastActiveChannel!!, result)
                }
                // Cleared even when lastActiveChannel is null, because the list was able to
                // receive it.
                savePinResult = null
            }
        } else if (currentFragment is ChannelFragment || currentFragment is UplinkFragment) {
            if (result == PinResult.VERIFIED || result == PinResult.CANCELED) {
                savePinResult = null
            } else {
                informAppUser = true
                // Example: MISSING in mDNS mode on the channel screen keeps the mDNS connection
                // while leaving, and the saved result is replayed once the list asks for missed
                // results.
                if (mdnsMode && (result == PinResult.MISSING || result == PinResult.CHANGED)) {
                    doMdnsDisconnect = false
                }
            }
        }

        pinResult = savePinResult
        if (informAppUser) {
            leaveChannelImmediately(doMdnsDisconnect)
        }
    }

    /**
     * Posted, so a list that asks during its own setup receives the saved result after it
     * finishes.
     */
    override fun informAboutMissedPinResults() {
        handler.post {
            pinResult?.let {
                handlePinResult(it)
            }
        }
    }

    /**
     * Forgets the saved lookup code and the connection, then restarts discovery with the service's
     * reset mode string and no address or list id.
     */
    override fun clearConnection() {
        removeSavedQRCode()
        clearPreviousConnection()
        connectReceiverService?.restartDiscoveryWith("dd", "", "")
    }

    override fun isCurrentListPublic(): Boolean {
        // True if any source says public. Without a service, null compares as not false, so the
        // result is true.
        return mdnsMode || currentListPublic || connectReceiverService?.isCurrentListPublic != false
    }

    override fun isCurrentListStatic(): Boolean {
        return connectReceiverService?.isCurrentListStatic ?: false
    }

    override fun isInMdnsMode(): Boolean {
        return mdnsMode
    }

    override fun forcedBackendIpInUse(): Boolean {
        connectReceiverService?.let {
            // Null and empty both count as no forced address; without a service the answer is
            // false.
            return !it.forcedBackendIP.isNullOrEmpty()
        }
        return false
    }

    /**
     * A touch on the disabled list re-raises the connection-failed handling while the disabling
     * condition holds; otherwise it just enables the list.
     */
    override fun handleDisabledChannelListInteraction() {
        if (shouldChannelListStartDisabled()) {
            handleQRCodeEvent(ConnectTypeQRCodeEvent.ConnectionFailed)
        } else {
            if (currentFragment is ChannelsFragment) {
                (currentFragment as ChannelsFragment).setChannelListEnabled(true)
            }
            disableChannelList = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only whether playback was running survives recreation; onRestoreInstanceState maps it
        // back to Playing or Stopped.
        outState.putBoolean(IS_PLAYING, currentPlaybackState == ConnectTypePlayback.Playing)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        currentPlaybackState = if (savedInstanceState.getBoolean(IS_PLAYING, false)) {
            ConnectTypePlayback.Playing
        } else {
            ConnectTypePlayback.Stopped
        }
        // A recreated channel screen gets the last clarity and input gain back.
        if (currentFragment is ChannelFragment) {
            (currentFragment as ChannelFragment).setLastPHA(lastClarity, lastInputGain)
        }
    }

    /**
     * Updates the player buttons, then starts or stops the stream and uplink time measurements
     * from the state change.
     */
    override fun handleUpdatedPlaybackState(playbackState: ConnectTypePlayback) {
        // Read before the field is overwritten, so the buttons know the stream just left a waiting
        // state.
        val wasWaiting = (currentPlaybackState == ConnectTypePlayback.WaitingForConnectOk) || (currentPlaybackState == ConnectTypePlayback.WaitingForStreamingOk)
        currentPlaybackState = playbackState
        val isPlaying = playbackState == ConnectTypePlayback.Playing
        val isWaiting = playbackState == ConnectTypePlayback.WaitingForConnectOk || playbackState == ConnectTypePlayback.WaitingForStreamingOk
        // Waiting states do not refresh the buttons; the next final state does.
        if (currentFragment is ChannelFragment && !isWaiting) {
            (currentFragment as ChannelFragment).refreshPlayerButtonsIfNecessary(isPlaybackPausing(), isPlaying, wasWaiting)
        }

        // Both uplink states start the uplink timer. Leaving them ends it, with the flag telling
        // stopMeasuringUplinkDuration whether the stream was paused.
        if (playbackState == ConnectTypePlayback.Uplink || playbackState == ConnectTypePlayback.PausedForUplink) {
            startMeasuringUplinkDuration()
            wasPausedForUplink = playbackState == ConnectTypePlayback.PausedForUplink
        } else if (measuringUplinkDuration) {
            stopMeasuringUplinkDuration()
        }

        if (isPlaying) {
            // Returning to Playing after a pause for uplink keeps the original stream start time,
            // shifted by the uplink length, instead of starting a new measurement.
            if (wasPausedForUplink) {
                wasPausedForUplink = false
            } else {
                startMeasuringStreamDuration()
            }
            // Hand the first exclusive core reported by the device to the service
            val cores = getExclusiveCores()
            if (cores != null && cores.isNotEmpty()) {
                connectReceiverService?.setExclusiveCore(cores[0])
            }
        } else if (playbackState == ConnectTypePlayback.Stopped && measuringStreamDuration) {
            stopMeasuringStreamDuration()
        }
    }

    /**
     * Logs each output device in turn. At the first device on the problematic list, logging stops
     * and the service is told not to use callback mode.
     */
    private fun checkOutputDevice() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        var useCallback = true

        val audioDevices: Array<AudioDeviceInfo> = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        for (deviceInfo in audioDevices) {
            val deviceType = getTypeName(deviceInfo.type)
            val deviceName = deviceInfo.productName.toString()
            logOutputDevice(deviceType, deviceName)
            if (problematicDevices.contains(deviceInfo.productName.toString())) {
                useCallback = false
                break
            }
        }

        connectReceiverService?.shouldUseCallback(useCallback)
    }

    /**
     * Returns an empty array when the call throws a RuntimeException, so callers check for empty
     * before using index 0.
     */
    private fun getExclusiveCores(): IntArray? {
        var cores: IntArray? = IntArray(0)
        try {
            cores = Process.getExclusiveCores()
        } catch (e: RuntimeException) {
            // This API is not always supported on all version even when the SDK is satisfied
            Log.w(TAG, "Failed to getExclusiveCores() it may not be supported on this device.")
        }
        return cores
    }

    /**
     * Base64-decodes the text with java.util.Base64 on Android 8 and later and android.util.Base64
     * before that, then decodes the bytes as a bitmap. The java decoder throws
     * IllegalArgumentException for characters outside the base64 alphabet.
     */
    fun getBitmapOutOfString(imageString: String): Bitmap {
        val decodedBytes: ByteArray = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Base64.getDecoder().decode(imageString) // available since API26
        } else {
            android.util.Base64.decode(imageString, android.util.Base64.DEFAULT)
        }
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
    }

    private fun increaseBoringOnboardingArrayWriteIndex() {
        // Wraps at five slots. Example: index 4 becomes 0, so the sixth dismissed id overwrites
        // slot 0.
        boringOnboardingArrayWriteIndex = (boringOnboardingArrayWriteIndex + 1) % boringOnboardingIdsStoredMax
    }

    /**
     * Records the current onboarding id in the set and in the preference slot at the write index,
     * then advances the index. In memory, every dismissed id stays in the set until the next
     * start, while preferences keep only the last five.
     */
    fun onboardingIsNotOfInterestAnyMore() {
        // Save previous id if not empty and as previous not already in array
        if (customOnboardingId.isNotEmpty() && isOnboardingOfInterest(customOnboardingId)) {
            boringOnboardingIds.add(customOnboardingId)
            var editor = sharedPreferences?.edit()

            // Index values outside 1 to 4 write slot 0.
            editor?.putString(
                when (boringOnboardingArrayWriteIndex) {
                    1 -> ONBOARDING_ID_PREF_1_KEY
                    2 -> ONBOARDING_ID_PREF_2_KEY
                    3 -> ONBOARDING_ID_PREF_3_KEY
                    4 -> ONBOARDING_ID_PREF_4_KEY
                    else -> ONBOARDING_ID_PREF_0_KEY
                },
                customOnboardingId
            )

            increaseBoringOnboardingArrayWriteIndex()
            editor?.putInt(ONBOARDING_WRITE_INDEX_PREF_KEY, boringOnboardingArrayWriteIndex)

            editor?.apply()
        } else {
            Log.w(TAG, "onboardingIsNotOfInterestAnyMore called with empty id string or already known id -> ignored")
        }
    }

    /**
     * An id counts as of interest unless it is in the dismissed set; a dismissed one is logged as
     * well.
     */
    private fun isOnboardingOfInterest(id: String): Boolean {
        if (boringOnboardingIds.contains(id)) {
            Log.d(TAG, "We are bored by this onboarding -> won't show again")
        }
        return !boringOnboardingIds.contains(id)
    }

    /**
     * A non-empty customization sets logo size, colors, a forced light overlay and onboarding
     * pages. An empty one undoes an active customization. Either way the theme is reapplied and
     * the visible screen is rebuilt; an empty one with nothing active returns early.
     */
    override fun handleAppCustomization(appCustomization: AppCustomization?) {
        var showCustomOnboardingPages = false
        if (appCustomization != null && !appCustomization.isEmpty) {
            // Handle new appCustomization if any elements are available:
            Log.d(TAG, "handleAppCustomization called - ${appCustomization.pageCount} custom onboarding pages")

            // Handle logo:
            if (appCustomization.logoString.isNotEmpty()) {
                // The decoded logo is only measured here. The stored width and height keep it
                // within a quarter of the screen width and the height of the default icon.
                customLogo = getBitmapOutOfString(appCustomization.logoString)
                customLogo?.let {
                    var defaultLogo =
                        ResourcesCompat.getDrawable(resources, R.drawable.sennheiser_icon_white, theme)?.toBitmap()
                    defaultLogo?.let { default ->
                        Log.d(TAG, "custom logo received at size w${it.width}x${it.height}h")
                        // A logo with zero width or height leaves customLogoWidth and
                        // customLogoHeight unchanged, to avoid dividing by zero.
                        if (it.height != 0 && it.width != 0) {
                            var viewWidth = 0
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                viewWidth = this.windowManager.currentWindowMetrics.bounds.width()
                            } else {
                                val displayMetrics = DisplayMetrics()
                                this.windowManager.defaultDisplay.getMetrics(displayMetrics)
                                viewWidth = displayMetrics.widthPixels
                            }
                            // Set max width of custom logo to 25% of screen width:
                            var maxWidth = (viewWidth * 0.25).toInt()
                            Log.d(TAG, "Max width (25% of screen size): $maxWidth")
                            // Logo must be scaled=shrunk so that it's width is <= max_width, and its height is <= default_shown_height
                            var scaleFactorWidth: Float = (1f * maxWidth) / it.width
                            var scaleFactorHeight: Float = (1f * default.height) / it.height
                            var scaleFactor = minOf(scaleFactorWidth, scaleFactorHeight)
                            // store scaled values:
                            customLogoWidth = (it.width * scaleFactor).toInt()
                            customLogoHeight = (it.height * scaleFactor).toInt()
                            Log.d(
                                TAG,
                                "custom logo scaled to size w${(it.width * scaleFactor).toInt()}x${(it.height * scaleFactor).toInt()}h"
                            )
                        }
                    }
                }
            }

            //Handle colors:
            appCustomization.highlightColorString.let {
                if (it.isNotEmpty()) {
                    // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                    // IllegalArgumentException for text it cannot parse.
                    customHighlightColor = Color.parseColor(appCustomization.highlightColorString)
                }
            }
            appCustomization.backgroundColorString.let {
                if (it.isNotEmpty()) {
                    customBackgroundColor = Color.parseColor(appCustomization.backgroundColorString)
                }
            }
            //Handle overlay color and set correct overlay mode
            customOverlayColor = if (appCustomization.primaryFontColorString.equals("dark")) {
                customOverlayDark = true
                getColor(R.color.black)
            } else {
                customOverlayDark = false
                getColor(R.color.white)
            }
            //Trigger update of overlay mode
            onDarkModeSettingChange(false, false, remember = false)

            // Handle onboarding info
            customOnboardingPageCount = appCustomization.pageCount
            // Pages are set up only when the count is positive. A count of 0 leaves the page array
            // and availability flag as they were.
            if (customOnboardingPageCount > 0) {
                customOnboardingAvailable = true
                customOnboardingId = appCustomization.onboardingId
                // A dismissed onboarding id keeps the pages available but does not show them
                // automatically.
                showCustomOnboardingPages = isOnboardingOfInterest(appCustomization.onboardingId)

                // Fill every slot with the first page, then set the pages from index 1 on
                customOnboardingPages = Array(customOnboardingPageCount) { appCustomization.getPageAt(0) }
                for (i in 1..<customOnboardingPageCount) {
                    customOnboardingPages!![i] = appCustomization.getPageAt(i)
                }
            }

            customizationActive = true
            customizationWasActive = true
        } else {
            // If new appCustomization is empty, revert to default design
            if (customizationActive) {
                Log.d(TAG, "AppCustomization is empty -> Returning to default design")
                //restore default overlay appearance setting:
                restoreDarkModeSettings()

                customizationActive = false
                customLogo = null
                customHighlightColor = null
                customBackgroundColor = null
                customOverlayColor = null
                customOnboardingPageCount = 0
                customOnboardingAvailable = false
                customOnboardingPages = null
            } else {
                Log.d(TAG, "AppCustomization is empty and already at default design")
                return
            }
        }

        // Always load colors correctly and update ui:
        updateDarkMode()
        // Channel and uplink screens are left first, since they were built with the old design.
        // Onboarding pages, if they are of interest, then take priority over rebuilding the
        // current screen.
        if (currentFragment is ChannelFragment || currentFragment is UplinkFragment) {
            leaveChannelImmediately()
            if (customOnboardingAvailable && showCustomOnboardingPages) {
                showCustomOnboardingFragment(true)
            }
        } else if (customOnboardingAvailable && showCustomOnboardingPages) {
            showCustomOnboardingFragment(true)
        } else if (currentFragment is ChannelsFragment) {
            showChannelsFragment()
        } else if (currentFragment is SettingsFragment) {
            showSettingsFragment()
        } else if (currentFragment is OnboardingFragment) {
            showOnboardingFragment()
        }
    }

    /**
     * Looks for the selected channel in the group that matches the mode. A channel that now needs
     * an unknown PIN or is hidden is left; a found channel replaces selectedChannel and updates
     * the screen; a missing one is left with a hint.
     */
    private fun handleUpdatedMediaForSelectedChannel() {
        // search the selected channel in the current group
        // - found => update it
        // - not found => show message and leave channel
        val topFragment = currentFragment
        if (!findChannel(
                { channel ->
                    val channelId =
                        channel.singleChannelListId ?: channel.id
                    // Channels are matched by singleChannelListId where one exists and by id
                    // otherwise, so an entry whose list id changed counts as a different channel.
                    val selectedChannelId =
                        selectedChannel?.singleChannelListId
                            ?: selectedChannel?.id
                    channelId == selectedChannelId
                },
                if (mdnsMode) activeMdnsConnectGroup else rootConnectGroup,
                true,
                { channel ->
                    // channel found
                    if (channel.isPinProtected && !channel.knowsPin()) {
                        // selected channel
                        // requires pin code
                        // but no pin is provided
                        pinResult = PinResult.CHANGED
                        // remember last active channel
                        if (isInManagerMode() && (channel is ConnectChannel)) {
                            lastActiveChannel = channel
                        }
                        // leave the channel immediately without calling disconnect in mdnsMode
                        leaveChannelImmediately(false)
                    } else if ((channel as ConnectChannel).isHidden) {
                        // the previously selected channel is now hidden, leave it
                        leaveChannelImmediately()
                    } else {
                        selectedChannel = channel
                        if (topFragment is ChannelFragment) {
                            // forward the update to the channel screen
                            topFragment.handleUpdatedMedia()
                        } else if (topFragment is UplinkFragment) {
                            // forward the update to the uplink screen
                            topFragment.handleUpdatedMedia()
                        }
                    }
                }
            )
        ) {
            leaveChannelImmediately()
            val msg =
                getString(R.string.channel_status_channel_changed_hint)
            val title = getString(R.string.warning_note)
            showMessage(msg, title)
        }
    }

    /**
     * In mDNS mode, the update replaces the active mDNS group and either refreshes the open
     * channel or enters a channel requested earlier. Otherwise it replaces the root group,
     * rebuilds feeds, decides on autoplay and refreshes the visible screen.
     */
    override fun handleUpdatedMedia(rootGroup: ConnectGroup?) {
        if (mdnsMode) {
            activeMdnsConnectGroup = rootGroup
            val topFragment = currentFragment
            if (topFragment is ChannelFragment || topFragment is UplinkFragment) {
                handleUpdatedMediaForSelectedChannel()
            } else if (requestedConnectMdnsChannelSingleChannelListId.length > 0) {
                // we have not (yet) entered a channel, but we want to enter one now
                findChannel(
                    { channel -> channel.singleChannelListId == requestedConnectMdnsChannelSingleChannelListId }, // is this the channel we seek?
                    activeMdnsConnectGroup,
                    false,
                    { channel ->
                        // we found the channel we seek, now enter it
                        requestedConnectMdnsChannelSingleChannelListId = ""
                        // check, if fragment is a ChannelsFragment
                        // - yes => calls handleRequestedMdnsConnectChannel()
                        // - no => nothing
                        val channelsFragment = currentFragment
                        if (channelsFragment is ChannelsFragment) {
                            channelsFragment.handleRequestedMdnsConnectChannel(channel as ConnectChannel)
                        }
                    }
                )
            }
        } else {
            rootConnectGroup = rootGroup
            // assume a public list in case the receiver service is not available
            currentListPublic = if (connectReceiverService != null) {
                connectReceiverService!!.isCurrentListPublic
            } else {
                true
            }
            // clear feedAdapter before parseAllFeeds() is called
            if (feedAdapter != null) {
                feedAdapter!!.clear()
            }

            if (!isNextGen && rootConnectGroup != null) {
                parseAllFeeds(rootConnectGroup!!)
            }
            // if qualified for autoplay and a private list holds exactly one node, start playing channel
            if (qualifiedForAutoplay) {
                if (rootConnectGroup != null
                    && rootConnectGroup?.nodeCount == 1
                    && connectReceiverService != null
                    && !connectReceiverService!!.isCurrentListPublic
                    && !qrLookupAlreadyValid
                ) {
                    autoplaySingleChannelList = true
                }
                qualifiedForAutoplay = false
            } else {
                autoplaySingleChannelList = false
            }
            // check, if fragment is a ChannelsFragment
            // - yes => calls showChannelList
            // - no => nothing
            val topFragment = currentFragment
            if (topFragment is ChannelsFragment) {
                // Autoplay is passed once and cleared, so later updates only refresh the list.
                topFragment.showChannelList(true, autoplaySingleChannelList)
                autoplaySingleChannelList = false // start playing channel only once
            } else if (topFragment is ChannelFragment || topFragment is UplinkFragment) {
                handleUpdatedMediaForSelectedChannel()
            }
        }
    }

    /**
     * The mDNS station list replaces the root mDNS group and always counts as public. An open
     * channel that vanished from it is left with a hint.
     */
    override fun handleUpdatedMdnsMedia(connectMdnsGroup: ConnectMdnsGroup?) {
        rootConnectMdnsGroup = connectMdnsGroup
        this.currentListPublic = true
        val topFragment = currentFragment
        if (topFragment is ChannelFragment || topFragment is UplinkFragment) {
            // check if the channel is still available
            if (!findChannel(
                    { channel -> channel.singleChannelListId == selectedChannel?.singleChannelListId },
                    rootConnectMdnsGroup,
                    false,
                    {} // we don't care, just check existence
                )
            ) {
                // the selected channel has vanished => leave channel immediately!
                leaveChannelImmediately()
                val msg =
                    getString(R.string.channel_status_channel_changed_hint)
                val title = getString(R.string.warning_note)
                showMessage(msg, title)
            }
        } else if (topFragment is ChannelsFragment) {
            // calls showChannelList()
            topFragment.showChannelList(true, false)
            autoplaySingleChannelList = false
        }
    }

    /**
     * iterates the given group or its subgroups (if searchGroups=true)
     * and checks whether channel is there (if isThisTheChannelWeSeek(channel)),
     * then runs performAction on the found channel
     *
     * @return true, if found
     */
    override fun findChannel(
        isThisTheChannelWeSeek: (ConnectChannelInterface) -> Boolean,
        group: ConnectGroupInterface?,
        searchGroups: Boolean,
        performAction: (ConnectChannelInterface) -> Unit
    ): Boolean {
        // Searches the nodes in order, depth first. A matching channel runs performAction and ends
        // the search at once, so only the first match is acted on. With searchGroups false, nested
        // groups are not entered. A null group returns false.
        if (group != null) {
            for (i in 0 until (group.nodeCount)) {
                val node = group.getNodeAt(i)
                if (node is ConnectChannelInterface && isThisTheChannelWeSeek(node)) {
                    performAction(node)
                    return true
                }
                // The nested search's result is passed on only when it found something; otherwise
                // the loop continues with the next sibling.
                if (searchGroups && node is ConnectGroup && findChannel(isThisTheChannelWeSeek, node, true, performAction)) {
                    return true
                }
            }
        }
        return false
    }

    @Throws(InvalidNativeStateException::class)
    override fun tryToEnterMdnsChannel(channel: ConnectMdnsChannel) {
        // Outside mDNS mode the request is only logged.
        if (mdnsMode) {
            // pro-active approach:
            // 1) remember singleChannelListId and wait until we receive an "handleUpdatedMedia" event
            // 2) as soon as we have the "handleUpdatedMedia" event, enter requested channel
            requestedConnectMdnsChannelSingleChannelListId = channel.singleChannelListId

            // meanwhile, send a lookup request to the backend:
            if (connectReceiverService != null) {
                // The station's QR code is looked up as an mDNS lookup, with the last argument
                // true, unlike processLookupQRCode.
                connectReceiverService!!.processLookupQRCode(
                    channel.stationQRCode,
                    false,
                    true
                )
            }
            // Marks the lookup as valid right away, which affects list disabling and blocks
            // autoplay for it.
            qrLookupAlreadyValid = true
        } else {
            Log.w("connect_app", "tryToEnterMdnsChannel was called but app is not in mdnsMode")
        }
    }


    /**
     * Adds every feed in the tree to feedAdapter, depth first, in node order.
     */
    @Throws(InvalidNativeStateException::class)
    private fun parseAllFeeds(rootConnectGroup: ConnectGroup) {
        // build feedlist
        for (i in 0 until (rootConnectGroup.nodeCount)) {
            val node = rootConnectGroup.getNodeAt(i)
            if (node is ConnectGroup) {
                parseAllFeeds(node)
            } else if (node is ConnectFeed) {
                feedAdapter?.add(node)
            }
        }
    }

    /**
     * The feed URL, possibly null, is passed to the fullscreen feed activity as the "url" extra.
     */
    override fun handleOpenFeed(feedURL: String?) {
        val intent = Intent(this, FullscreenFeedActivity::class.java)
        intent.putExtra("url", feedURL)
        startActivity(intent)
    }

    override fun handleUpdatedStreamStatus(connectTypeStreamStatus: ConnectTypeStreamStatus?) {
        Log.d("connect_app", "handle updatedStreamStatus $connectTypeStreamStatus")
        // Only NoStream is shown, as a long toast; other statuses are just logged.
        if (connectTypeStreamStatus == ConnectTypeStreamStatus.NoStream) {
            val msg =
                getString(R.string.channel_status_no_stream_notification)
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
    }

    override fun handleServerMessage(serverMessage: ConnectTypeServerMessage?) {
        // Any message except PinVerified ends the wait for a PIN check.
        if (serverMessage != ConnectTypeServerMessage.PinVerified) {
            lastChannelWaitingForPinVerification = null
        }

        // The message's ordinal goes into a localized code suffix, so the user-visible text
        // carries the numeric code. A null message passes null.
        val androidCode = " " + getString(
            R.string.server_msg_code_android,
            serverMessage?.ordinal
        )
        Log.d("connect_app", "handleServerMessage$androidCode")

        when (serverMessage) {
            // Limit messages cancel a pending PIN prompt and tell the open channel screen. The
            // client limit also clears the list's selection.
            ConnectTypeServerMessage.ClientLimitExceeded -> {
                showMessage(
                    getString(R.string.channels_limit_reached_message) + androidCode
                )
                handlePinResult(PinResult.CANCELED)
                // check, if fragment is a ChannelFragment
                // - yes => calls ChannelFragment.handleLimitReached
                // - no => nothing
                val topFragment = currentFragment
                // Unlike StreamingLimit, this also clears the selection in the channel
                // list.
                if (topFragment is ChannelFragment) {
                    topFragment.handleLimitReached()
                } else if (topFragment is ChannelsFragment) {
                    topFragment.clearSelection()
                }
            }
            ConnectTypeServerMessage.StreamingLimit -> {
                showMessage(
                    getString(R.string.channels_streaming_limit_reached_message) + androidCode
                )
                handlePinResult(PinResult.CANCELED)
                // check, if fragment is a ChannelFragment
                // - yes => calls ChannelFragment.handleLimitReached
                // - no => nothing
                val topFragment = currentFragment
                if (topFragment is ChannelFragment) {
                    topFragment.handleLimitReached()
                }
            }
            // Shown as a status page through showStatus, which also leaves any open channel
            // screen.
            ConnectTypeServerMessage.AppMisMatch -> {
                // show message as separate page rather than popup
                showStatus("APP_MISMATCH")
            }
            // The update dialog always appears; the status page appears only while not connected.
            ConnectTypeServerMessage.VersionMismatch -> {
                showMessage(
                    getString(R.string.channels_version_mismatch_message) + androidCode,
                    getString(R.string.warning_note),
                    DialogType.UPDATE
                )
                // show the status page only when not connected
                if (currentCoreState != ConnectTypeState.Connected) {
                    showStatus("VERSION_MISMATCH")
                }
            }
            // The status page is suppressed only when the service has a forced backend address
            // that is an empty string; a null or non-empty address shows it.
            ConnectTypeServerMessage.NotFound -> {

                if (connectReceiverService?.forcedBackendIP == null || connectReceiverService!!.forcedBackendIP!!.length > 0) {
                    // no forced backend IP known, or a forced backend IP was entered => show status
                    showStatus("NOT_FOUND")
                } else {
                    // forced backend IP is empty => don't show any message
                    Log.d(
                        "connect_app",
                        "Received ConnectTypeServerMessage.NotFound aka html code 404 but no lister QR code was scanned. The manager might still be at startup."
                    )
                }
            }
            ConnectTypeServerMessage.ChannelListIdNotFound, ConnectTypeServerMessage.ChannelListIdNotFoundOldApi -> {
                showMessage(
                    getString(R.string.server_msg_ch_list_id_not_found) + androidCode,
                    getString(R.string.warning_note)
                )
            }
            // Acceptance timeouts cancel the PIN prompt and clear the list selection.
            ConnectTypeServerMessage.ChannelListIdAcceptanceTimeout, ConnectTypeServerMessage.SingleChannelListIdAcceptanceTimeout -> {
                showMessage(
                    getString(R.string.server_msg_ch_list_id_acceptance_timeout) + androidCode,
                    getString(R.string.warning_note)
                )
                handlePinResult(PinResult.CANCELED)
                // check, if fragment is a ChannelsFragment
                // - yes => calls ChannelsFragment.clearSelection()
                // - no => nothing
                val topFragment = currentFragment
                if (topFragment is ChannelsFragment) {
                    topFragment.clearSelection()
                }
            }
            // Uses the INVALID_LIST dialog, which offers clearing the list unless the list is
            // public.
            ConnectTypeServerMessage.ChannelListIdInvalid, ConnectTypeServerMessage.SingleChannelListIdInvalid -> {
                showMessage(
                    getString(R.string.server_msg_ch_list_id_invalid) + androidCode,
                    getString(R.string.warning_note),
                    DialogType.INVALID_LIST
                )
                handlePinResult(PinResult.CANCELED)
            }
            // The four PIN messages map directly to PinResult values; the screen rules live in
            // handlePinResult.
            ConnectTypeServerMessage.InvalidPin -> {
                handlePinResult(PinResult.INVALID)
            }
            ConnectTypeServerMessage.MissingPin -> {
                handlePinResult(PinResult.MISSING)
            }
            ConnectTypeServerMessage.PinChanged -> {
                handlePinResult(PinResult.CHANGED)
            }
            ConnectTypeServerMessage.PinVerified -> {
                handlePinResult(PinResult.VERIFIED)
            }
            ConnectTypeServerMessage.AccessRightRevoked -> {
                showMessage(
                    getString(R.string.server_msg_access_right_revoked) + androidCode,
                    getString(R.string.warning_note)
                )
            }
            else -> {
                Log.d("connect_app", "Ignoring unknown server message")
            }
        }
    }


    /**
     * In mDNS mode every event cancels a pending PIN result and gets a suffix with the event
     * ordinal; outside mDNS there is no suffix.
     */
    override fun handleQRCodeEvent(event: ConnectTypeQRCodeEvent?) {
        val mdnsEventSuffix = if (mdnsMode) {
            handlePinResult(PinResult.CANCELED)
            " (mDNS ${event?.ordinal})"
        } else {
            ""
        }

        // An open PIN prompt is dismissed when mDNS is disconnected, since the PIN could not be
        // verified.
        if (mdnsMode && currentCoreState == ConnectTypeState.Disconnected) {
            (currentFragment as? ChannelsFragment)?.currentPinRequest?.dismiss()
        }

        when (event) {
            ConnectTypeQRCodeEvent.OutdatedMdns -> {
                if (mdnsMode) {
                    val message = getString(R.string.qr_code_event_outdated_mdns) + mdnsEventSuffix
                    showMessage(message, getString(R.string.warning_note))
                } else {
                    Log.w("connect_app", "Got ConnectTypeQRCodeEvent.OutdatedMdns while not in mdnsMode")
                }
            }
            ConnectTypeQRCodeEvent.VersionMismatch -> {
                val message = if (mdnsMode)
                    getString(R.string.channels_version_mismatch_message) + mdnsEventSuffix
                    else getString(R.string.qr_code_event_version_mismatch)
                showMessage(message, getString(R.string.warning_note), DialogType.UPDATE)
            }
            // A failed static connection while disconnected disables the list outside mDNS or
            // leaves an open channel screen, and clears the selection. The connection-failed
            // dialog opens in every case.
            ConnectTypeQRCodeEvent.ConnectionFailed -> {
                if (connectReceiverService?.isCurrentListStatic() == true && currentCoreState == ConnectTypeState.Disconnected) {
                    disableChannelList = !mdnsMode
                    if (currentFragment is ChannelsFragment && !mdnsMode) {
                        (currentFragment as ChannelsFragment).setChannelListEnabled(false)
                    } else if (currentFragment is ChannelFragment || currentFragment is UplinkFragment) {
                        leaveChannelImmediately()
                    }
                    clearPreviousSelection()
                }
                showMessage("", "", DialogType.STATIC_CONNECTION_FAILED)
            }
            ConnectTypeQRCodeEvent.ConnectionError -> {
                val message = getString(R.string.qr_code_event_connection_error) + mdnsEventSuffix
                showMessage(message, getString(R.string.warning_note), DialogType.QR_CONNECTION_ERROR)
            }
            else -> {
                // In mDNS mode all other events share the connection error text with the suffix.
                // Otherwise each known event has its own text, and unknown ones show the event's
                // name.
                val message = if (mdnsMode)
                        getString(R.string.qr_code_event_connection_error) + mdnsEventSuffix
                    else
                        when (event) {
                    ConnectTypeQRCodeEvent.ProcessingFailed ->
                        getString(R.string.qr_code_event_processing_failed)
                    ConnectTypeQRCodeEvent.Invalidated ->
                        getString(R.string.qr_code_event_invalidated)
                    ConnectTypeQRCodeEvent.Outdated -> {
                        // An outdated code also removes the saved lookup code, so it is not
                        // restored on the next start.
                        removeSavedQRCode()
                        getString(R.string.qr_code_event_outdated)
                    }
                    ConnectTypeQRCodeEvent.InvalidChannelList ->
                        getString(R.string.qr_code_event_invalid_channel_list)
                    else -> event.toString()
                }
                showMessage(message, getString(R.string.warning_note))
            }
        }
    }

    /**
     * Clears the valid flag and the stored code together, so the next start does not restore the
     * list.
     */
    private fun removeSavedQRCode() {
        qrLookupAlreadyValid = false
        sharedPreferences?.edit()
            ?.also { editor: SharedPreferences.Editor -> editor.remove("LAST_SC_QR_CODE") }
            ?.apply()
    }
    /**
     * Posted to the main thread. While a dialog is open, a message equal to the last one is
     * dropped and any other is queued, removing the oldest first when five are waiting. A repeat
     * shown after the dialog closed still appears.
     */
    fun showMessage(message: String, headline: String = getString(R.string.channels_server_message_title), type: DialogType = DialogType.STANDARD) {
        handler.post {
            if (messageDialogShown) {
                if (messageQueue.size >= MESSAGE_QUEUE_LIMIT) {
                    messageQueue.poll()
                }
                if (lastMessage != message) {
                    messageQueue.add(DialogMessage(message, headline, type))
                }
            } else {
                showMessageImmediately(message, headline, type)
            }
            lastMessage = message
        }
    }

    private fun showMessageImmediately(
        message: String,
        headline: String,
        type: DialogType,
    ) {
        // Set before the dialog appears, and cleared only by dismissMessageDialog once the queue
        // is empty.
        messageDialogShown = true

        // For a public list, the invalid-list dialog becomes a plain one, because its clear button
        // would do nothing there.
        if (type == DialogType.INVALID_LIST && connectReceiverService?.isCurrentListPublic() == true) {
            showStandardMessage(message, headline)
            return
        }

        when (type) {
            DialogType.STANDARD -> showStandardMessage(message, headline)
            DialogType.UPDATE -> showUpdateMessage(message, headline)
            DialogType.INVALID_LIST -> showInvalidListMessage(message, headline)
            DialogType.BLUETOOTH_WARNING -> showBluetoothWarningMessage()
            DialogType.QR_SCANNER_ISSUE -> showQRIssueMessage(message, headline)
            DialogType.STATIC_CONNECTION_FAILED -> showStaticConnectionFailedMessage()
            DialogType.QR_CONNECTION_ERROR -> showQRConnectionErrorMessage(message, headline)
        }
    }

    private fun dismissMessageDialog() {
        // Posted so that a dialog dismissed during another's dismiss listener still goes through
        // the queue in order.
        handler.post {
            // When the dialog is dismissed, we check in the messageQueue if any messages are remaining.
            // If so, we show the next message in the queue. Otherwise, we just set messageDialogShown to false.
            if (messageQueue.isEmpty()) {
                messageDialogShown = false
            } else {
                // messageDialogShown stays true the entire time while we are emptying the queue.
                val message = messageQueue.poll()
                if (message != null) {
                    showMessageImmediately(message.message, message.headline, message.type)
                }
            }
        }
    }

    /**
     * Plain dialog with a bold title and an OK button. Its dismissal moves on to the next queued
     * message.
     */
    private fun showStandardMessage(message: String, headline: String = getString(R.string.channels_server_message_title)) {
        AlertDialog.Builder(this, getAlertDialogStyle())
            .setTitle(Html.fromHtml("<b>$headline</b>", Html.FROM_HTML_MODE_LEGACY))
            .setMessage(message)
            .setPositiveButton(getText(R.string.button_ok)) { _, _ -> }
            .setOnDismissListener { dismissMessageDialog() }
            .show()
    }

    /**
     * The update button opens the store page for this package through a VIEW intent.
     */
    private fun showUpdateMessage(message: String, headline: String = getString(R.string.warning_note)) {
        AlertDialog.Builder(this, getAlertDialogStyle())
            .setTitle(Html.fromHtml("<b>$headline</b>", Html.FROM_HTML_MODE_LEGACY))
            .setMessage(message)
            .setPositiveButton(getText(R.string.qr_code_event_version_mismatch_update)) { _, _ ->
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            }
            .setNeutralButton(getText(R.string.button_cancel)) { _, _ -> }
            .setOnDismissListener { dismissMessageDialog() }
            .show()
    }

    private fun showInvalidListMessage(message: String, headline: String = getString(R.string.warning_note)) {
        AlertDialog.Builder(this, getAlertDialogStyle())
            .setTitle(Html.fromHtml("<b>$headline</b>", Html.FROM_HTML_MODE_LEGACY))
            .setMessage(message)
            .setPositiveButton(getText(R.string.button_ok)) { _, _ -> }
            .setNeutralButton(getText(R.string.channel_list_clear_button)) { _, _ ->
                if (connectReceiverService?.isCurrentListPublic() == false) {
                    clearConnection()
                }
            }.setOnDismissListener { dismissMessageDialog() }
            .show()
    }

    private fun showQRConnectionErrorMessage(message: String, headline: String = getString(R.string.warning_note)) {
        // Kept in a field so a Connected state can dismiss it. The retry button only closes it;
        // the dismiss listener leaves the ServiceDenied state, which triggers the retry.
        staticConnectionErrorDialog = AlertDialog.Builder(this, getAlertDialogStyle())
            .setTitle(Html.fromHtml("<b>$headline</b>", Html.FROM_HTML_MODE_LEGACY))
            .setMessage(message)
            .setPositiveButton(getText(R.string.retry_button)) { _, _ -> }
            .setNeutralButton(getText(R.string.channel_list_clear_button)) { _, _ ->
                if (connectReceiverService?.isCurrentListPublic() == false) {
                    clearConnection()
                }
            }.setOnDismissListener {
                if (currentCoreState == ConnectTypeState.ServiceDenied) {
                    connectReceiverService?.leaveServiceDeniedState()
                }
                dismissMessageDialog()
                staticConnectionErrorDialog = null
            }
            .show()
    }

    private fun showStaticConnectionFailedMessage() {
        // Fullscreen dialog with a custom layout. Its buttons exist only after show(), so the
        // listeners below are attached afterwards.
        staticConnectionFailedDialog = AlertDialog.Builder(this, getAlertDialogStyle(true))
            .setView(layoutInflater.inflate(R.layout.dialog_static_connection_failed, null))
            .setOnDismissListener {
                dismissMessageDialog()
                staticConnectionFailedDialog = null
            }
            .show()

        staticConnectionFailedDialog?.findViewById<Button?>(R.id.dialog_static_con_fail_button_dismiss)?.let {
            it.setOnClickListener {
                staticConnectionFailedDialog?.dismiss()
            }
        }

        // Resume closes the dialog and reselects the last channel in the list on the next
        // main-loop turn, once the dismissal has happened.
        staticConnectionFailedDialog?.findViewById<Button?>(R.id.dialog_static_con_fail_button_resume)?.let {
            it.setOnClickListener {
                staticConnectionFailedDialog?.dismiss()
                val parentLayer = currentFragment
                if (parentLayer is ChannelsFragment) {
                    handler.post {
                        parentLayer.selectChannelIfInList(lastActiveChannel)
                    }
                } else {
                    Log.e("connect_app", "dialog_static_con_fail_button_resume click ignored: unexpected parent fragment: $parentLayer")
                }
            }
            // Starts visible only when a user-started stream was cut off and the core is already
            // connected again; otherwise a later Connected state reveals it.
            it.visibility = if (currentCoreState == ConnectTypeState.Connected && !standaloneStreamStoppedByFrontend && lastActiveChannel != null) View.VISIBLE else View.GONE
        }
    }
    /**
     * Both buttons suppress the warning for this session; only the second also stores that choice.
     */
    private fun showBluetoothWarningMessage() {
        val dialog = AlertDialog.Builder(this, getAlertDialogStyle(true))
            .setView(layoutInflater.inflate(R.layout.dialog_bt_alert, null))
            .setOnDismissListener { dismissMessageDialog() }
            .show()

        dialog.findViewById<Button?>(R.id.dialog_bt_alert_button_dismiss)?.let { button ->
            button.setOnClickListener {
                shouldShowBluetoothWarning = false
                dialog.dismiss()
            }
        }

        dialog.findViewById<Button?>(R.id.dialog_bt_alert_button_dismiss_and_remember)?.let { button ->
            button.setOnClickListener {
                shouldShowBluetoothWarning = false
                sharedPreferences?.edit()
                    ?.also { it: SharedPreferences.Editor -> it.putBoolean("SHOW_BLUETOOTH_WARNING", shouldShowBluetoothWarning) }
                    ?.apply()
                dialog.dismiss()
            }
        }
    }
    /**
     * The neutral button ends the whole task, not just the dialog.
     */
    private fun showQRIssueMessage(message: String, headline: String = getString(R.string.warning_note)) {
        AlertDialog.Builder(this, getAlertDialogStyle())
            .setTitle(Html.fromHtml("<b>$headline</b>", Html.FROM_HTML_MODE_LEGACY))
            .setMessage(message)
            .setPositiveButton(getText(R.string.confirmation_got_it)) { _, _ -> }
            .setNeutralButton(getString(R.string.confirmation_close_app)) { _, _ ->
                this.finishAndRemoveTask()
            }
            .setOnDismissListener { dismissMessageDialog() }
            .show()
    }

    /**
     * Counts a Bluetooth output only when its product name differs from the one counted before it.
     * Example: the SCO and A2DP entries of one headset, listed next to each other, count once; two
     * different headsets count twice.
     */
    private fun checkForBluetoothDevices(): Boolean {
        bluetoothDevice = ""
        bluetoothDeviceCount = 0
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val deviceInfos = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        for (deviceInfo in deviceInfos) {
            when (deviceInfo.type) {
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER -> {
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

    /**
     * One Bluetooth output is blamed and listed as problematic. With none, the restart is logged
     * under a fixed label; with several, none is blamed.
     */
    override fun handleStreamRestartDueToXRuns() {
        checkForBluetoothDevices()
        when (bluetoothDeviceCount) {
            0 -> logOutputDeviceNeedsSyncWrite("not_bluetooth")
            1 -> {
                addProblematicDevice(bluetoothDevice)
                logOutputDeviceNeedsSyncWrite(bluetoothDevice)
            }
            else -> Log.d("connect_app", "Multiple bluetooth output devices connected. We do not know which is problematic")
        }
    }

    /**
     * Chooses per uplink error whether to leave the channel, return from the talk screen, hide the
     * talk button or reopen the session, and shows a message for most errors. NoError does
     * nothing.
     */
    override fun handleUplinkError(error: ConnectTypeUplinkError?) {
        Log.d("connect_app", "Uplink Error: $error")
        when (error) {
            ConnectTypeUplinkError.NoError -> {}
            // A lost control connection leaves channel screens entirely, since the channel can no
            // longer be controlled.
            ConnectTypeUplinkError.ControlConnectionLost -> {
                if (currentFragment is UplinkFragment || currentFragment is ChannelFragment) {
                    leaveChannelImmediately()
                    showMessage(getString(R.string.random_error_try_again), getString(R.string.warning_note))
                }
            }
            ConnectTypeUplinkError.TimeoutAcquire -> {
                returnToChannelDetails()
                showMessage(getString(R.string.uplink_stream_error_timeout_acquire), getString(R.string.warning_note))
            }
            // A subscribe timeout hides the talk button and blocks reopening the session on
            // Connected until the channel is left.
            ConnectTypeUplinkError.TimeoutSubscribe -> {
                muteState = null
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
                val currentFragment = currentFragment
                if (currentFragment is ChannelFragment) {
                    uplinkHasNoControlConnection = true
                    currentFragment.hideTalkButton()
                }
                showMessage(getString(R.string.uplink_stream_error_no_control_connection), getString(R.string.warning_note))
            }
            // NeedAcquire is shown as a Null mute state, which the channel screen uses to reset
            // its uplink controls.
            ConnectTypeUplinkError.NeedAcquire -> {
                val newMuteState = ConnectTypeUplinkMuteState.Null
                muteState = newMuteState
                val currentFragment = currentFragment
                if (currentFragment is ChannelFragment) {
                    currentFragment.handleUplinkMuteState(newMuteState)
                }
            }
            // After other errors the channel screen resets its uplink controls and opens a new
            // session right away, if the channel supports uplink.
            ConnectTypeUplinkError.OtherError -> {
                returnToChannelDetails()
                showMessage(getString(R.string.random_error_try_again), getString(R.string.warning_note))
                val currentFragment = currentFragment
                if (currentFragment is ChannelFragment) {
                    val channelFragment = currentFragment
                    channelFragment.resetUplinkUi()
                    val channel = channelFragment.getChannel()
                    if (channel != null && channel.hasUplink()) {
                        openUplinkSession(channel)
                    }
                }
            }
            ConnectTypeUplinkError.DspFailure -> {
                returnToChannelDetails()
                showMessage(getString(R.string.random_error_restart_app), getString(R.string.warning_note))
            }
            else -> {
                returnToChannelDetails()
                showMessage(getString(R.string.random_error_try_again), getString(R.string.warning_note))
            }
        }
    }

    /**
     * Leaves the talk screen through the normal back path, so its uplink counting still runs.
     */
    private fun returnToChannelDetails() {
        if (currentFragment is UplinkFragment) {
            handleBackEvent()
        }
    }

    private fun logNoInputOnUplinkToFireBase() {
        if (!shareUserData) {
            return
        }
        val params = Bundle()
        params.putBoolean("no_input", true)
        firebaseAnalytics?.logEvent("audience_mic_config", params)
    }

    /**
     * NoInput switches the next uplink to single input without showing anything. Other errors show
     * their localized text, and every error except a route change also resets the open talk
     * screen.
     */
    override fun handleUplinkStreamError(error: ConnectTypeUplinkStreamError?) {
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
            ConnectTypeUplinkStreamError.SampleRateNotSupported -> getString(R.string.uplink_stream_error_sample_rate)
            ConnectTypeUplinkStreamError.AudioRouteChanged -> getString(R.string.uplink_stream_error_audio_route_changed)
            ConnectTypeUplinkStreamError.InvalidCallbackSize -> getString(R.string.uplink_stream_error_callback_size)
            ConnectTypeUplinkStreamError.InvalidCallbackSizeForcedSampleRate -> getString(R.string.uplink_stream_error_callback_size_forced_sample_rate)
            else -> error.toString()
        }
        showMessage(streamError, getString(R.string.warning_note))
        val currentFragment = currentFragment
        // A changed audio route keeps the talk screen as it is; the message is still shown.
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
        // Posted to the main thread. A granted permission that arrives after the user left the
        // talk screen is returned at once.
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

    /**
     * Mute state and availability are stored right away, the UI reaction is posted. NoRemote on
     * the talk screen leaves it; with neither channel screen open, the session is closed.
     */
    override fun handleUplinkMuteState(muteState: ConnectTypeUplinkMuteState?) {
        this.muteState = muteState
        isUplinkAvailable = muteState == ConnectTypeUplinkMuteState.MuteOff
        handler.post {
            val currentFragment = currentFragment
            if (currentFragment is ChannelFragment) {
                currentFragment.handleUplinkMuteState(muteState)
            } else if (currentFragment is UplinkFragment) {
                when (muteState) {
                    ConnectTypeUplinkMuteState.NoRemote -> {
                        handleBackEvent()
                        showMessage(getString(R.string.uplink_request_to_talk_not_available), getString(R.string.warning_note))
                    }
                    else -> {
                        // nothing to do
                    }
                }
            } else {
                closeUplinkSession()
                // The Null state is set after closeUplinkSession, inside the posted block, so it
                // overwrites the state stored at the start.
                this.muteState = ConnectTypeUplinkMuteState.Null
            }
        }
    }

    /**
     * Cuts the control connection only in mDNS mode; in other modes it does nothing.
     */
    override fun disconnectFromMdnsChannelIfInMdnsMode() {
        if (mdnsMode) {
            connectReceiverService?.mdnsCutControlConnection()
        }
    }

    override fun storeCurrentStandaloneQRCode() {
        // Only the first call per lookup writes; the flag then stops later calls until
        // removeSavedQRCode clears it.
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

    /**
     * Outside settings, the selected design follows from the stored state: following the system
     * wins, then dark, then light.
     */
    override fun getCheckedDesignItem(): Int {
        val currentFragment = currentFragment
        return if (currentFragment is SettingsFragment) {
            currentFragment.designItemPos
        } else {
            if (followSystemDarkMode) SettingsFragment.Design.SYSTEM.ordinal else if (darkMode) SettingsFragment.Design.DARK.ordinal else SettingsFragment.Design.LIGHT.ordinal
        }
    }

    public override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val currentFragment = currentFragment
        // The talk screen is told to pause as soon as the window loses focus, for example when a
        // system dialog covers it.
        if (!hasFocus && currentFragment is UplinkFragment) {
            currentFragment.onPause()
        }
    }

    private fun logStaticUplinkGainToFireBase(actualGain: Float, estimatedGain: Float) {
        if (!shareUserData) {
            return
        }
        val params = Bundle()
        // 20·log10 turns linear gains into decibels. Example: 0.5 is logged as about -6.02 dB and
        // 1.0 as 0 dB.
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
        // Only 0, 2 and 4 steps are logged, as not started, halfway and done; any other count is
        // logged locally and skipped.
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
     * Caps the candidate at the device limit and stores it only when it changed. Example: limit
     * 0.5 and candidate 0.7 give 0.5, and if 0.5 is already stored nothing happens. The first five
     * changes are counted; later ones are reported together with the uncapped candidate.
     */
    override fun handleUplinkStaticGainEstimation(newStaticUplinkGainEstimationCandidate: Float) {
        val newStaticUplinkGainEstimation = newStaticUplinkGainEstimationCandidate.coerceAtMost(staticUplinkGainLimit)
        if (newStaticUplinkGainEstimation != staticUplinkGainEstimation) {
            staticUplinkGainEstimation = newStaticUplinkGainEstimation
            val editor = sharedPreferences?.edit()
            editor?.putFloat("STATIC_UPLINK_GAIN", staticUplinkGainEstimation)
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


    /**
     * Same scheme for the AGC cap: a candidate of 35 is stored as 30, and only a changed value is
     * persisted and, after five counted changes, reported.
     */
    override fun handleUplinkAGCMaxGainEstimation(newAGCMaxGainEstimationCandidate: Float) {
        val newAGCMaxGainEstimation = newAGCMaxGainEstimationCandidate.coerceAtMost(
            agcMaxGainLimit
        )
        if (newAGCMaxGainEstimation != agcMaxGainEstimation) {
            agcMaxGainEstimation = newAGCMaxGainEstimation
            val editor = sharedPreferences?.edit()
            editor?.putFloat(UPLINK_AGC_MAX_GAIN, agcMaxGainEstimation)

            // The first updates are only counted; later ones are reported
            if (agcMaxGainUpdateCount >= 5) {
                logUplinkAGCMaxGainToFireBase(agcMaxGainEstimation)
            } else {
                agcMaxGainUpdateCount++
                editor?.putInt(UPLINK_AGC_MAX_GAIN_UPDATE_COUNT, agcMaxGainUpdateCount)
            }
            editor?.apply()
            Log.d(LOG_TAG, "Set AGC Max gain to $agcMaxGainEstimation")
        }
    }

    /**
     * Turning the instructions off is final; nothing in this class turns them on again.
     */
    override fun stopShowingUplinkInstructions() {
        uplinkShowInstructions = false
        val editor = sharedPreferences?.edit()
        editor?.putBoolean(UPLINK_SHOW_INSTRUCTIONS, uplinkShowInstructions)
        editor?.apply()
    }

    override fun handleUplinkCalibrationChanged(numCalibrationSteps: Int) {
        // Only a changed step count is persisted and logged. Once it reaches 4 or more, the
        // current AGC max gain is reported as the calibration result.
        if (uplinkNumCalibrationSteps != numCalibrationSteps) {
            uplinkNumCalibrationSteps = numCalibrationSteps
            val editor = sharedPreferences?.edit()
            editor?.putInt(UPLINK_IS_CALIBRATED, numCalibrationSteps)
            editor?.apply()

            logUplinkCalibrationStepsToFireBase(numCalibrationSteps)
            Log.d(LOG_TAG, "Uplink calibration steps: $numCalibrationSteps")
            if (uplinkNumCalibrationSteps >= 4) {
                logUplinkCalibrationStatusToFireBase(agcMaxGainEstimation)
            }
        }
    }

    /**
     * Maps AudioDeviceInfo type constants to their names for analytics; unlisted types become
     * "TYPE_UNKNOWN".
     */
    private fun getTypeName(type: Int): String {
        return when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "TYPE_BUILTIN_EARPIECE"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "TYPE_BUILTIN_SPEAKER"
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> "TYPE_WIRED_HEADSET"
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "TYPE_WIRED_HEADPHONES"
            AudioDeviceInfo.TYPE_LINE_ANALOG -> "TYPE_LINE_ANALOG"
            AudioDeviceInfo.TYPE_LINE_DIGITAL -> "TYPE_LINE_DIGITAL"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "TYPE_BLUETOOTH_SCO"
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "TYPE_BLUETOOTH_A2DP"
            AudioDeviceInfo.TYPE_HDMI -> "TYPE_HDMI"
            AudioDeviceInfo.TYPE_HDMI_ARC -> "TYPE_HDMI_ARC"
            AudioDeviceInfo.TYPE_USB_DEVICE -> "TYPE_USB_DEVICE"
            AudioDeviceInfo.TYPE_USB_ACCESSORY -> "TYPE_USB_ACCESSORY"
            AudioDeviceInfo.TYPE_DOCK -> "TYPE_DOCK"
            AudioDeviceInfo.TYPE_FM -> "TYPE_FM"
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> "TYPE_BUILTIN_MIC"
            AudioDeviceInfo.TYPE_FM_TUNER -> "TYPE_FM_TUNER"
            AudioDeviceInfo.TYPE_TV_TUNER -> "TYPE_TV_TUNER"
            AudioDeviceInfo.TYPE_TELEPHONY -> "TYPE_TELEPHONY"
            AudioDeviceInfo.TYPE_AUX_LINE -> "TYPE_AUX_LINE"
            AudioDeviceInfo.TYPE_IP -> "TYPE_IP"
            AudioDeviceInfo.TYPE_BUS -> "TYPE_BUS"
            AudioDeviceInfo.TYPE_USB_HEADSET -> "TYPE_USB_HEADSET"
            AudioDeviceInfo.TYPE_HEARING_AID -> "TYPE_HEARING_AID"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE -> "TYPE_BUILTIN_SPEAKER_SAFE"
            AudioDeviceInfo.TYPE_REMOTE_SUBMIX -> "TYPE_REMOTE_SUBMIX"
            AudioDeviceInfo.TYPE_BLE_HEADSET -> "TYPE_BLE_HEADSET"
            AudioDeviceInfo.TYPE_BLE_SPEAKER -> "TYPE_BLE_SPEAKER"
            AudioDeviceInfo.TYPE_HDMI_EARC -> "TYPE_HDMI_EARC"
            AudioDeviceInfo.TYPE_BLE_BROADCAST -> "TYPE_BLE_BROADCAST"
            else -> "TYPE_UNKNOWN"
        }
    }

    override fun handleDeniedMicPermission() {
        // Counts every denial in memory but persists at most 2. Example: a third denial reads 3
        // now and 2 after a restart.
        deniedMicPermissionCounter++
        if (deniedMicPermissionCounter <= 2) {
            val editor = sharedPreferences?.edit()
            editor?.putInt(DENIED_MIC_PERMISSION_COUNTER, deniedMicPermissionCounter)
            editor?.apply()
        }
    }

    fun handleDeniedCameraPermission() {
        // Same rule as for the microphone: the stored count stops at 2.
        deniedCameraPermissionCounter++
        if (deniedCameraPermissionCounter <= 2) {
            val editor = sharedPreferences?.edit()
            editor?.putInt(DENIED_CAMERA_PERMISSION_COUNTER, deniedCameraPermissionCounter)
            editor?.apply()
        }
    }

    /**
     * These metric callbacks of the delegate interface are accepted and left empty, so they have
     * no effect here.
     */
    override fun handleUpdatedAGCStates(agcAvg: Float, agcStd: Float) {

    }

    override fun handleUpdatedBadPacketRatio(badPacketRatio: Float) {

    }

    override fun handleUpdatedPlcCount(plcCount: Float) {

    }

    override fun handleUpdatedXrunCount(xrunCount: Int) {

    }

    override fun handleUpdatedDecoderTime(avgDecTime: Float, stdDecTime: Float) {

    }

    override fun handleUpdatedBufferLevel(bufferLevel: Float, bufferThres: Float, bufferSize: Float, bufferLowCount: Float) {

    }

    override fun handleUpdatedSADStates(
        sad: Float,
        sadRatio: Float,
        sadTransient: Float,
        sadProbability: Float,
        linInput: Float,
        sadTracking: Boolean
    ) {

    }

    override fun handleUpdatedDuckerStates(duckerState: Float) {

    }

    override fun handleUpdatedPacketTimingsAndLoss(
        minPacketDelay: Float,
        maxPacketDelay: Float,
        lostPackets: Int
    ) {

    }

    override fun handleUpdatedAGCTarget(agcTarget: Float, agcFastdyn: Float) {

    }

    /**
     * The base adapter gets ID_NULL as its layout because getView inflates its own row layout.
     */
    class FeedListAdapter(context: Context, nodes: ArrayList<ConnectFeed>) :
        ArrayAdapter<ConnectFeed>(context, ResourcesCompat.ID_NULL, nodes) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)
            // Recycled rows are reused, and only the text field is filled. A missing item leaves
            // the text null.
            val view = convertView ?: LayoutInflater.from(context).inflate(
                R.layout.channel_player_sheet_feed_list_item,
                parent,
                false
            )
            view.findViewById<TextView>(R.id.feed_list_item_text)?.text = item?.name
            return view
        }
    }
}
