package de.lordetro.sst.mobileconnect

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.DisplayMetrics
import android.util.Log
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lordetro.connect.connectframework.AppCustomization
import com.lordetro.connect.connectframework.ConnectChannel
import com.lordetro.connect.connectframework.ConnectReceiverDelegate
import com.lordetro.connect.connectframework.ConnectReceiverService
import com.lordetro.connect.connectframework.ConnectTypePlayback
import com.lordetro.connect.connectframework.ConnectTypeQRCodeEvent
import com.lordetro.connect.connectframework.CustomOnboardingPage
import de.lordetro.sst.mobileconnect.ui.DraggablePHASetterView
import java.util.Base64

class MainActivity : FragmentActivity(),
        ConnectReceiverDelegate,
        SettingsFragment.OnSettingsInteractionListener,
        SettingsFragment.ChangeDesignDialog.OnDesignChangeListener,
        ChannelsFragment.OnChannelsFragmentInteractionListener,
        ChannelFragment.OnChannelFragmentInteractionListener,
        UplinkFragment.OnUplinkFragmentInteractionListener,
        DraggablePHASetterView.OnPHAChangeListener,
        QRScannerFragment.QRUpdateListener {

    companion object {
        private const val TAG = "connect_app"

        private const val IS_PLAYING = "IS_PLAYING"

        private const val ONBOARDING_ID_PREF_0_KEY = "BORING_ONBOARDING_ID_0"
        private const val ONBOARDING_ID_PREF_1_KEY = "BORING_ONBOARDING_ID_1"
        private const val ONBOARDING_ID_PREF_2_KEY = "BORING_ONBOARDING_ID_2"
        private const val ONBOARDING_ID_PREF_3_KEY = "BORING_ONBOARDING_ID_3"
        private const val ONBOARDING_ID_PREF_4_KEY = "BORING_ONBOARDING_ID_4"
        private const val ONBOARDING_WRITE_INDEX_PREF_KEY = "BORING_ONBOARDING_INDEX"
    }

    enum class PinResult {
        MISSING,
        INVALID,
        CHANGED,
        VERIFIED,
        CANCELED
    }

    private val handler = Handler(Looper.getMainLooper())

    var connectReceiverService: ConnectReceiverService? = null

    private var connectStatus: String? = null

    private var currentFragment: Fragment? = null

    private var lastActiveChannel: ConnectChannel? = null

    private var wasPausedForUplink = false

    private var currentPlaybackState: ConnectTypePlayback? = null

    private var pinResult: PinResult? = null

    private var mdnsMode = false

    private var currentListPublic = false

    private var disableChannelList = false

    private var inBackground = false

    private var leaveChannelImmediately = false

    private var measuringStreamDuration = false

    private var measuringUplinkDuration = false

    private var problematicDevices: Set<String> = emptySet()

    private var customOnboardingPages: Array<CustomOnboardingPage>? = null
    private var customOnboardingId: String = ""
    private var customOnboardingPageCount = 0
    private var customOnboardingAvailable = false
    private var customLogo: Bitmap? = null
    private var customLogoWidth = 0
    private var customLogoHeight = 0
    private var customHighlightColor: Int? = null
    private var customBackgroundColor: Int? = null
    private var customOverlayColor: Int? = null
    private var customOverlayDark = false
    private var customizationActive = false
    private var customizationWasActive = false
    private val boringOnboardingIdsStoredMax: Int = 5
    private var boringOnboardingIds: MutableSet<String> = mutableSetOf()
    private var boringOnboardingArrayWriteIndex = 0

    private var lastClarity: Int = 0
    private var lastInputGain: Int = 0

    private var sharedPreferences: SharedPreferences? = null

    private fun showStatus(status: String) {
        // The status is forwarded only when it differs from what the list shows. Otherwise it is
        // stored, and the channel is left if one is open.
        if (currentFragment is ChannelsFragment && (currentFragment as ChannelsFragment).currentStatus != status) {
            (currentFragment as ChannelsFragment).showStatus(status)
            return
        }

        connectStatus = status
        if (currentFragment is ChannelFragment || currentFragment is UplinkFragment) {
            leaveChannelImmediately()
        }
    }

    private fun handlePinResult(result: PinResult) {
        Log.d(TAG, "handlePinResult " + result.name)
        var informAppUser = false
        var doMdnsDisconnect = true
        // By default the result stays pending so informAboutMissedPinResults can replay it later.
        var savePinResult: PinResult? = result
        if (currentFragment is ChannelsFragment) {
            if (!inBackground) {
                if (lastActiveChannel != null) {
                    (currentFragment as ChannelsFragment).handlePinResult(this, lastActiveChannel!!, result)
                }
                // Once the list is in the foreground the result counts as handled, even when there
                // is no lastActiveChannel to show it for.
                savePinResult = null
            }
        } else if (currentFragment is ChannelFragment || currentFragment is UplinkFragment) {
            if (result == PinResult.VERIFIED || result == PinResult.CANCELED) {
                savePinResult = null
            } else {
                informAppUser = true
                // In mDNS mode, a missing or changed PIN leaves the channel but keeps the
                // connection.
                if (mdnsMode && (result == PinResult.MISSING || result == PinResult.CHANGED)) {
                    doMdnsDisconnect = false
                }
            }
        }

        // A MISSING, INVALID or CHANGED result raised inside a channel stays pending. After
        // leaving the channel it can be replayed on the channel list.
        pinResult = savePinResult
        if (informAppUser) {
            leaveChannelImmediately(doMdnsDisconnect)
        }
    }

    override fun informAboutMissedPinResults() {
        // The post runs the replay on the main looper, so the fragment checks happen on the UI
        // thread whatever thread calls this.
        handler.post {
            pinResult?.let {
                handlePinResult(it)
            }
        }
    }

    override fun clearConnection() {
        removeSavedQRCode()
        clearPreviousConnection()
        connectReceiverService?.restartDiscoveryWith("dd", "", "")
    }

    override fun isCurrentListPublic(): Boolean {
        // A null service compares unequal to false, so the list counts as public when there is no
        // service.
        return mdnsMode || currentListPublic || connectReceiverService?.isCurrentListPublic != false
    }

    override fun isCurrentListStatic(): Boolean {
        // Without a service the list is treated as not static.
        return connectReceiverService?.isCurrentListStatic ?: false
    }

    override fun isInMdnsMode(): Boolean {
        return mdnsMode
    }

    override fun forcedBackendIpInUse(): Boolean {
        connectReceiverService?.let {
            // Without a service this reports false.
            return !it.forcedBackendIP.isNullOrEmpty()
        }
        return false
    }

    override fun handleDisabledChannelListInteraction() {
        // While the list should start disabled, an interaction is treated as a failed QR
        // connection.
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
        // Only playing versus not playing survives. On restore, every non-playing state, including
        // waiting and uplink, becomes Stopped.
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
        // The last clarity and input gain values are pushed back into a visible channel view.
        if (currentFragment is ChannelFragment) {
            (currentFragment as ChannelFragment).setLastPHA(lastClarity, lastInputGain)
        }
    }

    override fun handleUpdatedPlaybackState(playbackState: ConnectTypePlayback) {
        // This is computed before currentPlaybackState is overwritten, so it describes the
        // previous state.
        val wasWaiting = (currentPlaybackState == ConnectTypePlayback.WaitingForConnectOk) || (currentPlaybackState == ConnectTypePlayback.WaitingForStreamingOk)
        currentPlaybackState = playbackState
        val isPlaying = playbackState == ConnectTypePlayback.Playing
        val isWaiting = playbackState == ConnectTypePlayback.WaitingForConnectOk || playbackState == ConnectTypePlayback.WaitingForStreamingOk
        // Waiting states skip the button refresh, and the next settled state reports wasWaiting.
        if (currentFragment is ChannelFragment && !isWaiting) {
            (currentFragment as ChannelFragment).refreshPlayerButtonsIfNecessary(isPlaybackPausing(), isPlaying, wasWaiting)
        }

        if (playbackState == ConnectTypePlayback.Uplink || playbackState == ConnectTypePlayback.PausedForUplink) {
            startMeasuringUplinkDuration()
            wasPausedForUplink = playbackState == ConnectTypePlayback.PausedForUplink
        } else if (measuringUplinkDuration) {
            stopMeasuringUplinkDuration()
        }

        if (isPlaying) {
            // Resuming from an uplink pause continues the existing stream measurement instead of
            // starting a new one.
            if (wasPausedForUplink) {
                wasPausedForUplink = false
            } else {
                startMeasuringStreamDuration()
            }
            // Hand the first exclusive core reported by the device to the service
            val cores = getExclusiveCores()
            // An empty result means no exclusive core is set.
            if (cores != null && cores.isNotEmpty()) {
                connectReceiverService?.setExclusiveCore(cores[0])
            }
        } else if (playbackState == ConnectTypePlayback.Stopped && measuringStreamDuration) {
            stopMeasuringStreamDuration()
        }
    }

    private fun checkOutputDevice() {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        var useCallback = true

        val audioDevices: Array<AudioDeviceInfo> = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        for (deviceInfo in audioDevices) {
            val deviceType = getTypeName(deviceInfo.type)
            val deviceName = deviceInfo.productName.toString()
            logOutputDevice(deviceType, deviceName)
            // The match uses productName. A single problematic output disables the callback, and
            // the break skips logging the remaining devices.
            if (problematicDevices.contains(deviceInfo.productName.toString())) {
                useCallback = false
                break
            }
        }

        connectReceiverService?.shouldUseCallback(useCallback)
    }

    private fun getExclusiveCores(): IntArray? {
        // If the call throws, the result stays an empty array, so no core is handed over.
        var cores: IntArray? = IntArray(0)
        try {
            cores = Process.getExclusiveCores()
        } catch (e: RuntimeException) {
            // This API is not always supported on all version even when the SDK is satisfied
            Log.w(TAG, "Failed to getExclusiveCores() it may not be supported on this device.")
        }
        return cores
    }

    fun getBitmapOutOfString(imageString: String): Bitmap {
        // Both decoders throw IllegalArgumentException on malformed Base64.
        val decodedBytes: ByteArray = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Base64.getDecoder().decode(imageString) // available since API26
        } else {
            android.util.Base64.decode(imageString, android.util.Base64.DEFAULT)
        }
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
    }

    private fun increaseBoringOnboardingArrayWriteIndex() {
        // Ring index over the five stored slots. With a maximum of 5, index 4 wraps to 0, so the
        // sixth id overwrites the oldest slot.
        boringOnboardingArrayWriteIndex = (boringOnboardingArrayWriteIndex + 1) % boringOnboardingIdsStoredMax
    }

    fun onboardingIsNotOfInterestAnyMore() {
        // Save previous id if not empty and as previous not already in array
        if (customOnboardingId.isNotEmpty() && isOnboardingOfInterest(customOnboardingId)) {
            // Updating the in-memory set means isOnboardingOfInterest rejects this id for the rest
            // of the session, not only after a reload.
            boringOnboardingIds.add(customOnboardingId)
            var editor = sharedPreferences?.edit()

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

            // The index is advanced before it is saved, so the next session writes to the
            // following slot. For example, a write at slot 4 persists index 0.
            increaseBoringOnboardingArrayWriteIndex()
            editor?.putInt(ONBOARDING_WRITE_INDEX_PREF_KEY, boringOnboardingArrayWriteIndex)

            editor?.apply()
        } else {
            Log.w(TAG, "onboardingIsNotOfInterestAnyMore called with empty id string or already known id -> ignored")
        }
    }

    private fun isOnboardingOfInterest(id: String): Boolean {
        if (boringOnboardingIds.contains(id)) {
            Log.d(TAG, "We are bored by this onboarding -> won't show again")
        }
        return !boringOnboardingIds.contains(id)
    }

    override fun handleAppCustomization(appCustomization: AppCustomization?) {
        var showCustomOnboardingPages = false
        if (appCustomization != null && !appCustomization.isEmpty) {
            // Handle new appCustomization if any elements are available:
            Log.d(TAG, "handleAppCustomization called - ${appCustomization.pageCount} custom onboarding pages")

            // Handle logo:
            if (appCustomization.logoString.isNotEmpty()) {
                customLogo = getBitmapOutOfString(appCustomization.logoString)
                customLogo?.let {
                    var defaultLogo =
                        ResourcesCompat.getDrawable(resources, R.drawable.sennheiser_icon_white, theme)?.toBitmap()
                    defaultLogo?.let { default ->
                        Log.d(TAG, "custom logo received at size w${it.width}x${it.height}h")
                        // This check prevents a division by zero in the scale factors below.
                        if (it.height != 0 && it.width != 0) {
                            var viewWidth = 0
                            if (Build.VERSION.SDK_INT >= 30) {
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
                    // Color.parseColor throws IllegalArgumentException for an unrecognised color
                    // string. An empty string keeps the previous color.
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
            onDarkModeSettingChange(false, false, saveSetting = false)

            // Handle onboarding info
            customOnboardingPageCount = appCustomization.pageCount
            if (customOnboardingPageCount > 0) {
                customOnboardingAvailable = true
                // The id is replaced only when pages exist. With zero pages the previous id is
                // kept.
                customOnboardingId = appCustomization.onboardingId
                // This is false when the id was stored as not of interest, so the pages are
                // prepared but not shown.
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
        // An open channel or uplink is left before any onboarding is shown.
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
}
