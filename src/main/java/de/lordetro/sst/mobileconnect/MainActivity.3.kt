package de.lordetro.sst.mobileconnect

import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.InetAddresses
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Patterns
import android.widget.Toast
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
import com.lordetro.connect.connectframework.ConnectReceiverDelegate
import com.lordetro.connect.connectframework.ConnectReceiverService
import de.lordetro.sst.mobileconnect.ui.DraggablePHASetterView

class MainActivity : FragmentActivity(), ConnectReceiverDelegate,
    SettingsFragment.OnSettingsInteractionListener,
    SettingsFragment.ChangeDesignDialog.OnDesignChangeListener,
    ChannelsFragment.OnChannelsFragmentInteractionListener,
    ChannelFragment.OnChannelFragmentInteractionListener,
    UplinkFragment.OnUplinkFragmentInteractionListener,
    DraggablePHASetterView.OnPHAChangeListener,
    QRScannerFragment.QRUpdateListener
{
    internal var connectReceiverService: ConnectReceiverService? = null
    private var serviceBound = false
    private var currentFragment: Fragment? = null

    private var mdnsMode = false
    private val qrChannelHost = "channel.example"
    private val qrLookupHost = "lookup.example"
    private val qrListerHost = "lister.example"
    private var qrLookupReady: String? = null
    private var lastScannedIdentKey: String? = null

    private var sharedPreferences: SharedPreferences? = null
    private var darkMode = false
    private var followSystemDarkMode = true
    private var oldDarkMode = false
    private var autoplay = false
    private var askForAutoplay = true
    private var qualifiedForAutoplay = false
    private var wasPausedForUplink = false
    private var stickWithCC4Uplink = false
    private var updateDarkModeOnNextOccasion = false

    private val handler: Handler = Handler(Looper.getMainLooper())

    private lateinit var problematicDevices: MutableSet<String>

    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private var shareUserData = true
    private val minStreamLengthFeedback = 100
    private val minStreamCountFeedback = 3
    private val minUplinkLengthFeedback = 100
    private var streamCount = 0
    private var askForFeedback = true
    private var uplinkLengthQualifiesForFeedback = false
    private var measuringStreamDuration = false
    private var streamStartTime: Long = 0
    private var measuringUplinkDuration = false
    private var uplinkStartTime: Long = 0
    private var lastInputGain = 0
    private var lastLoggedInputGain = 0
    private var lastClarity = 0
	
    enum class Feedback(val experience: String) {
        GOOD("good"),
        BAD("bad")
    }

    override fun stickWithUplinkControlConnectionInBackground(stick: Boolean) {
        stickWithCC4Uplink = stick
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // With a fixed user choice, configuration changes leave darkMode untouched.
        if (followSystemDarkMode) {
            // uiMode packs several flags, and the mask keeps only the night bits. Undefined and
            // any other value count as light.
            val currentNightMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
            darkMode = when (currentNightMode) {
                Configuration.UI_MODE_NIGHT_NO -> false
                Configuration.UI_MODE_NIGHT_YES -> true
                Configuration.UI_MODE_NIGHT_UNDEFINED -> { false }
                else -> { false }
            }
            // The theme is not switched here. updateDarkMode applies it later, wherever this flag
            // is checked.
            updateDarkModeOnNextOccasion = true
        }
        super.onConfigurationChanged(newConfig)
    }

    private fun restoreProblematicDevices(storedSet: MutableSet<String>) {
        // An empty stored set leaves problematicDevices unchanged. The lateinit property must be
        // set before addProblematicDevice reads it, or access throws.
        if (storedSet.isNotEmpty()) {
            problematicDevices = storedSet
        }
    }

    private fun addProblematicDevice(deviceName: String) {
        problematicDevices.add(deviceName)
        val editor = sharedPreferences?.edit()
        // The whole set is written back on every add. A duplicate name leaves the set unchanged.
        editor?.putStringSet(PROBLEMATIC_DEVICE_LIST, problematicDevices)
        editor?.apply()
    }

    private fun updateDarkMode(force: Boolean = false) {
        // The pending flag is consumed by any call, even when the theme stays the same.
        updateDarkModeOnNextOccasion = false
        // force re-applies the theme even when darkMode equals oldDarkMode.
        if (darkMode != oldDarkMode || force) {
            val newThemeId: Int = if (darkMode) R.style.AppThemeSST_Night else R.style.AppThemeSST_Day
            setTheme(newThemeId)
            oldDarkMode = darkMode
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val action: String? = intent?.action
        val data: Uri? = intent?.data

        if (Intent.ACTION_VIEW == action && data != null) {
            when (data.host) {
                qrChannelHost -> {
                    // Every recognised QR code discards the saved one before handling the new one.
                    removeSavedQRCode()
                    lastScannedIdentKey = data.lastPathSegment
                    // If the channel list is not on screen, the key stays in lastScannedIdentKey
                    // for later. Once handed over it is cleared so it is not processed twice.
                    if (currentFragment is ChannelsFragment) {
                        (currentFragment as ChannelsFragment).processScannedIdentKey(lastScannedIdentKey)
                        lastScannedIdentKey = null
                    }
                }
                qrListerHost -> {
                    removeSavedQRCode()
                    // A missing path segment becomes "INVALID", which fails checkIp and shows the
                    // invalid-IP toast. An empty string here would clear the backend address
                    // instead.
                    val ipAddress: String = data.lastPathSegment ?: "INVALID"
                    checkAndApplyIP(ipAddress)
                }
                qrLookupHost -> {
                    removeSavedQRCode()
                    val ipAddress: String? = data.lastPathSegment
                    if (ipAddress != null) {
                        // A lookup needs the bound service. Until then the address is parked in
                        // qrLookupReady.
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

    private fun getVersionName(): String {
        return try {
            // From Android 13 getPackageInfo takes PackageInfoFlags; older releases use the int
            // overload.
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

    override fun onDarkModeSettingChange(followSystem: Boolean, darkMode: Boolean?) {
        // Changes from the settings screen are always persisted. The private overload can apply a
        // change without writing it.
        onDarkModeSettingChange(followSystem, darkMode, true)
    }

    private fun onDarkModeSettingChange(followSystem: Boolean, darkMode: Boolean?, remember: Boolean) {
        var editor: SharedPreferences.Editor? = null
        if (remember) {
            editor = sharedPreferences?.edit()
        }
        // Following the system drops the stored explicit choice. With followSystem false and a
        // null darkMode, the current value is kept and only the follow flag is stored.
        if (followSystem) {
            this.darkMode = isSystemInDarkMode()
            editor?.remove(DARK_MODE)
        } else {
            if (darkMode != null) {
                this.darkMode = darkMode
                editor?.putBoolean(DARK_MODE, this.darkMode)
            }
        }
        followSystemDarkMode = followSystem
        editor?.putBoolean(DARK_MODE_FOLLOW_SYSTEM, followSystem)
        editor?.apply()
    }

    private fun restoreDarkModeSettings() {
        followSystemDarkMode = sharedPreferences?.getBoolean(DARK_MODE_FOLLOW_SYSTEM, true) ?: true
        darkMode = if (followSystemDarkMode) {
            isSystemInDarkMode()
        } else {
            // With nothing stored the app follows the system. If following is off but no DARK_MODE
            // is stored, it starts light. isAppInDarkMode is used only when sharedPreferences is
            // null.
            sharedPreferences?.getBoolean(DARK_MODE, false) ?: isAppInDarkMode()
        }
    }

    private fun initFirebase() {
        // The analytics instance is created once, but Crashlytics collection is set on every call.
        if (!this::firebaseAnalytics.isInitialized) {
            firebaseAnalytics = Firebase.analytics
        }
        enableDataCollection()
        Log.i("connect_app", "Firebase initialized")
    }

    private fun enableDataCollection(enable: Boolean = true) {
        if (this::firebaseAnalytics.isInitialized) {
            firebaseAnalytics.setAnalyticsCollectionEnabled(enable)
        }
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enable)

    }

    override fun newPHASettingIsDone() {
        logPhaSettingToFireBase(clarity = lastClarity, inputGain = lastInputGain)
        // The fragment is told only when the input gain went down since the last logged setting
        // (e.g. 12 to 8, not 8 to 12). The baseline is updated afterwards, so the next comparison
        // starts from this value.
        if (lastLoggedInputGain > lastInputGain && currentFragment is ChannelFragment) {
            (currentFragment as ChannelFragment).newPHASettingIsDone()
        }
        lastLoggedInputGain = lastInputGain
    }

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

    private fun isInManagerMode(): Boolean {
        return connectReceiverService?.let {
            // Manager mode needs a bound service, a non-static channel list and mDNS off. With no
            // service it is false.
            !it.isCurrentListStatic() && !mdnsMode
        } ?: false
    }

    override fun requestChannelList(channelListId: String) {
        if (isInManagerMode()) {
            qualifiedForAutoplay = true
            val service = connectReceiverService
            service?.restartDiscoveryWith("0r", "", channelListId)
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

    private fun startMeasuringStreamDuration() {
        if (!shareUserData) {
            return
        }
        // Timing only runs while sharing is on, so with shareUserData off no stream counts toward
        // the feedback prompt.
        streamStartTime = System.currentTimeMillis()
        FirebaseCrashlytics.getInstance().log("Playback started")
        measuringStreamDuration = true
    }

    private fun stopMeasuringStreamDuration() {
        // Cleared before the sharing check, so the flag resets even when sharing is off.
        measuringStreamDuration = false
        if (!shareUserData) {
            return
        }
        // 0 marks "not started", so a stop without a start, or a second stop, logs nothing.
        if (streamStartTime != 0L) {
            // Milliseconds become whole seconds, truncated: 150 999 ms gives 150.
            val duration: Int = ((System.currentTimeMillis() - streamStartTime) / 1000).toInt()
            streamStartTime = 0L
            FirebaseCrashlytics.getInstance().log("Playback stopped")
            // Only streams longer than 100 s are logged and counted. Every third such stream tries
            // the prompt, and the counter resets only when a fragment actually showed it, so the
            // next qualifying stream tries again.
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

    private fun startMeasuringUplinkDuration() {
        if (!shareUserData) {
            return
        }
        uplinkStartTime = System.currentTimeMillis()
        FirebaseCrashlytics.getInstance().log("Audience Mic uplink stream started")
        measuringUplinkDuration = true
    }

    private fun stopMeasuringUplinkDuration() {
        measuringUplinkDuration = false
        if (!shareUserData) {
            return
        }
        if (uplinkStartTime != 0L) {
            val duration: Long = System.currentTimeMillis() - uplinkStartTime
            val durationInSeconds: Int = (duration / 1000).toInt()
            // Moving the stream start forward by the uplink time keeps the uplink out of the
            // stream duration. For example, a 300 s stream with 60 s of uplink inside it is logged
            // as 240 s.
            if (wasPausedForUplink) {
                streamStartTime += duration
            }
            uplinkStartTime = 0L
            FirebaseCrashlytics.getInstance().log("Audience Mic uplink stream stopped")
            // Uplinks longer than 100 s are logged and make feedback eligible. The flag is never
            // reset here.
            if (durationInSeconds > minUplinkLengthFeedback) {
                logUplinkTimeToFireBase(durationInSeconds)
                uplinkLengthQualifiesForFeedback = true
            }
        }
    }

    override fun showAndroidLicenses() {
        startActivity(Intent(this, OssLicensesMenuActivity::class.java))
    }

    override fun onAutoplaySettingChange(autoplay: Boolean) {
        val editor = sharedPreferences?.edit()
        this.autoplay = autoplay
        // Choosing autoplay in settings also ends the autoplay prompt.
        stopAskingForAutoplay()
        editor?.putBoolean(AUTOPLAY, this.autoplay)
        editor?.apply()
    }

    override fun stopAskingForAutoplay() {
        // The preference is written only once; later calls find askForAutoplay already false.
        if (askForAutoplay) {
            val editor = sharedPreferences?.edit()
            askForAutoplay = false
            editor?.putBoolean(ASK_FOR_AUTOPLAY, false)
            editor?.apply()
        }
    }

    private fun askForFeedback() : Boolean {
        if (askForFeedback) {
            // Only these two fragments can show the prompt. On any other screen this returns
            // false, so streamCount is kept.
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

    override fun feedbackEmojiClicked(feedback: Feedback) {
        logFeedbackToFirebase(feedback)
        if (feedback == Feedback.GOOD) {
            // Request the inapp review dialogue
            val manager: ReviewManager = ReviewManagerFactory.create(this)
            val request: Task<ReviewInfo> = manager.requestReviewFlow()
            // Both outcomes end with the thank-you toast. On success it waits for the review flow
            // to complete first.
            request.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // We got the ReviewInfo object
                    val reviewInfo: ReviewInfo = task.result as ReviewInfo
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

    companion object {
        /**
         * These are SharedPreferences keys. Renaming one makes existing installs lose the stored
         * value.
         */
        private const val PROBLEMATIC_DEVICE_LIST = "PROBLEMATIC_DEVICE_LIST"
        private const val DARK_MODE = "DARK_MODE"
        private const val DARK_MODE_FOLLOW_SYSTEM = "DARK_MODE_FOLLOW_SYSTEM"
        private const val AUTOPLAY = "AUTOPLAY"
        private const val ASK_FOR_AUTOPLAY = "ASK_FOR_AUTOPLAY"
        private const val ASK_FOR_FEEDBACK = "ASK_FOR_FEEDBACK"
    }
}
