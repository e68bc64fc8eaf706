package de.lordetro.sst.mobileconnect

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lordetro.connect.connectframework.ConnectChannel
import com.lordetro.connect.connectframework.ConnectFeed
import com.lordetro.connect.connectframework.ConnectGroup
import com.lordetro.connect.connectframework.ConnectMdnsGroup
import com.lordetro.connect.connectframework.ConnectReceiver
import com.lordetro.connect.connectframework.ConnectReceiverDelegate
import com.lordetro.connect.connectframework.ConnectReceiverService
import com.lordetro.connect.connectframework.ConnectTypePlayback
import com.lordetro.connect.connectframework.ConnectTypeState
import com.lordetro.connect.connectframework.CustomOnboardingPage
import com.lordetro.connect.connectframework.FirebaseTracker
import com.lordetro.connect.connectframework.Foreground
import de.lordetro.sst.mobileconnect.ui.DraggablePHASetterView
import org.json.JSONObject
import kotlin.math.rint

class MainActivity : FragmentActivity(), ConnectReceiverDelegate,
    SettingsFragment.OnSettingsInteractionListener, SettingsFragment.ChangeDesignDialog.OnDesignChangeListener,
    ChannelsFragment.OnChannelsFragmentInteractionListener, ChannelFragment.OnChannelFragmentInteractionListener,
    UplinkFragment.OnUplinkFragmentInteractionListener,
    DraggablePHASetterView.OnPHAChangeListener, QRScannerFragment.QRUpdateListener {

    var connectReceiverService: ConnectReceiverService? = null
    private var sharedPreferences: SharedPreferences? = null

    // App lifecycle
    private var firebaseTrackerInitialized = false
    private var shareUserData = false
    private var boringOnboardingIds: MutableSet<String>? = null
    private val boringOnboardingIdDefault = ""
    private var boringOnboardingArrayWriteIndex = 0
    var lastTypedId: String? = null
    private var qualifiedForAutoplay = false

    private var autoplay = false
    private var askForAutoplay = false
    private var askForFeedback = true
    private var qrLookupReady: String? = null
    private var qrLookupAlreadyValid = false
    private var audioConfig: JSONObject = JSONObject()
    private var darkMode: Boolean = false
    private var followSystemDarkMode: Boolean = false
    var customLogoWidth = 0
    var customLogoHeight = 0
    var customLogo: Bitmap? = null
    var customOverlayColor: Int? = null
    var customOverlayDark: Boolean = false
    var customOnboardingPages: Array<CustomOnboardingPage>? = null
    private var streamCount = 0
    private var uplinkCount = 0
    private var shouldShowBluetoothWarning = false

    // Static Uplink Gain
    private var agcTarget: Float = -25.0f

    // Connect receiver management
    var currentPlaybackState: ConnectTypePlayback? = null
    private var currentCoreState: ConnectTypeState? = null
    private var lastScannedLookupQRCode: String? = null
    var lastScannedIdentKey: String? = null
    var rootConnectGroup: ConnectGroup? = null
    var rootConnectMdnsGroup: ConnectMdnsGroup? = null
    var activeMdnsConnectGroup: ConnectGroup? = null
    private var mdnsMode = false
    private var currentFragment: Fragment? = null

    var connectStatus: String? = null
    private var agreedOnLegalTerms = false

    /**
     * Starts disabled only when a stored lookup QR code exists and the core is neither Connected
     * nor MDNS. With no stored code it always starts enabled.
     */
    override fun shouldChannelListStartDisabled(): Boolean {
        return currentCoreState != ConnectTypeState.Connected &&
                qrLookupAlreadyValid &&
                currentCoreState != ConnectTypeState.MDNS
    }

    /**
     * Leaves mDNS mode and marks autoplay as allowed before handing the code to the service. If
     * the service is not bound yet, the call is dropped but the code is still remembered.
     */
    private fun processLookupQRCode(lookupQRCode: String, alreadyValid: Boolean = false) {
        mdnsMode = false
        qualifiedForAutoplay = true
        lastScannedLookupQRCode = lookupQRCode
        connectReceiverService?.processLookupQRCode(lookupQRCode, alreadyValid, false)
    }

    private fun initNativeAnalytics() {
        // FirebaseTracker.initialize runs at most once per activity instance. The share flag is
        // pushed on every call, so turning sharing off still reaches the tracker.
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

    // ConnectFeed handling
    var feedAdapter: FeedListAdapter? = null

    // Channel list
    var lastChannelWaitingForPinVerification: ConnectChannel? = null
    var wasShowingActiveChannelSearch: Boolean? = null
    var requestedConnectMdnsChannelSingleChannelListId: String = ""

    // Lifecycle listener
    var splashShownForMinTime: Boolean = false
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Any other binder type leaves the service null, and every service call in this class
            // is then skipped.
            connectReceiverService = (service as? ConnectReceiverService.LocalBinder)?.service
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            connectReceiverService = null
        }
    }
    private var deniedMicPermissionCounter = 0
    private var deniedCameraPermissionCounter = 0
    private val foregroundListener = object : Foreground.Listener {
        override fun onBecameForeground() {
        }

        override fun onBecameBackground() {
        }
    }

    // PHA Control
    private val initialClarity = 0
    private val initialInputGain = 0
    private var lastClarity = initialClarity
    private var lastInputGain = initialInputGain
    private var lastLoggedInputGain = 0

    // Static Uplink Gain
    private var staticUplinkGainEstimation = 0.0f
    private var staticUplinkGainUpdateCount = 0
    private var agcMaxGainEstimation = 24.0f
    private var agcMaxGainLimit = 30.0f
    private var agcMaxGainUpdateCount = 0

    private var uplinkNumCalibrationSteps = 0
    private var uplinkShowInstructions = false

    // Samsung models with these prefixes get the AGC max gain limit applied at startup.
    private fun isPhoneWhitelisted(): Boolean {
        // The manufacturer is upper-cased before comparing, so any casing of the name matches.
        // Model prefixes are case-sensitive.
        return when {
            Build.MANUFACTURER.uppercase() == "SAMSUNG" ->
                Build.MODEL.startsWith("SM-S") || Build.MODEL.startsWith("SM-G9")
            else -> false
        }
    }

    // Utils
    private fun setNewClarity(newClarity: Int) {
        connectReceiverService?.setClarity(newClarity)
        lastClarity = newClarity
    }

    private fun setNewInputGain(newInputGain: Int) {
        connectReceiverService?.setInputGain(newInputGain)
        lastInputGain = newInputGain
    }

    /**
     * rint rounds halves to the even neighbour: 2.5 gives 2, 3.5 gives 4. Values are sent only
     * when the rounded integer changes, so small drags within one step cause no service call.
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Enabled from the start, so every back press goes to handleBackEvent instead of the
        // default finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackEvent()
            }
        })
        // MODE_PRIVATE preferences scoped to this activity class. All keys below are read from
        // this one file.
        sharedPreferences = getPreferences(Context.MODE_PRIVATE)

        shareUserData = sharedPreferences?.getBoolean("SHARE_USER_DATA", false) ?: false
        // Firebase is started here only when sharing was stored as allowed. Otherwise it stays
        // off.
        if (shareUserData) initFirebase()

        showFragment(SplashFragment())

        // Only a default: the stored UPLINK_AGC_MAX_GAIN read further down replaces it once saved.
        // On a matching phone with nothing stored, the starting estimate is 30.0 instead of 24.0.
        if (isPhoneWhitelisted()) agcMaxGainEstimation = agcMaxGainLimit
        // Kept with the five slot keys, so the next onboarding ID is written into a persisted
        // slot.
        boringOnboardingArrayWriteIndex = sharedPreferences?.getInt("BORING_ONBOARDING_INDEX", boringOnboardingArrayWriteIndex) ?: boringOnboardingArrayWriteIndex
        // A set, so equal values collapse. Unset slots all get the same default and count as one
        // element, so the set can hold fewer than five entries.
        boringOnboardingIds = mutableSetOf(
            sharedPreferences?.getString("BORING_ONBOARDING_ID_0", boringOnboardingIdDefault) ?: boringOnboardingIdDefault,
            sharedPreferences?.getString("BORING_ONBOARDING_ID_1", boringOnboardingIdDefault) ?: boringOnboardingIdDefault,
            sharedPreferences?.getString("BORING_ONBOARDING_ID_2", boringOnboardingIdDefault) ?: boringOnboardingIdDefault,
            sharedPreferences?.getString("BORING_ONBOARDING_ID_3", boringOnboardingIdDefault) ?: boringOnboardingIdDefault,
            sharedPreferences?.getString("BORING_ONBOARDING_ID_4", boringOnboardingIdDefault) ?: boringOnboardingIdDefault,
        )
        followSystemDarkMode = sharedPreferences?.getBoolean("DARK_MODE_FOLLOW_SYSTEM", true) ?: true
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
        // Comparing with true turns a missing preferences object into false, although the stored
        // default is true.
        askForAutoplay = sharedPreferences?.getBoolean("ASK_FOR_AUTOPLAY", true) == true
        askForFeedback = sharedPreferences?.getBoolean("ASK_FOR_FEEDBACK", true) == true
        qrLookupReady = sharedPreferences?.getString("LAST_SC_QR_CODE", qrLookupReady)

        // Any stored code, even an empty one, marks the lookup as already valid. This feeds
        // shouldChannelListStartDisabled.
        if (qrLookupReady != null) qrLookupAlreadyValid = true
        val problematicSet = sharedPreferences?.getStringSet("PROBLEMATIC_DEVICE_LIST", mutableSetOf()) ?: mutableSetOf()
        restoreProblematicDevices(problematicSet)

        // Starts the logging baseline at the restored gain, so an unchanged value is not reported
        // as a change.
        lastLoggedInputGain = lastInputGain

        updateDarkMode(true)

        val serviceIntent = Intent(this, ConnectReceiverService::class.java)
        // Binding is asynchronous, so the service is still null for the rest of onCreate. If
        // binding fails it stays null.
        if (!this.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e("connect_app", "Failed to bind ConnectReceiverService")
        }

        // Built after the preferences are read, so it carries the stored calibration values, or
        // the whitelist default for the AGC max gain.
        audioConfig.put("AGCMaxGain", agcMaxGainEstimation)
        audioConfig.put("StaticGain", staticUplinkGainEstimation)
        audioConfig.put("CalibrationSteps", uplinkNumCalibrationSteps)
        audioConfig.put("AGCTarget", agcTarget)
        Foreground.get(application).addListener(foregroundListener)

        feedAdapter = FeedListAdapter(this, ArrayList<ConnectFeed>())

        // Handle the intent the activity was started with
        onNewIntent(intent)
    }
}
