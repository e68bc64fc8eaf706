package de.lordetro.sst.mobileconnect

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.mlkit.vision.barcode.common.Barcode
import com.lordetro.connect.connectframework.ConnectChannel
import com.lordetro.connect.connectframework.ConnectReceiverDelegate
import com.lordetro.connect.connectframework.ConnectReceiverService
import com.lordetro.connect.connectframework.ConnectTypeChannelStatus
import com.lordetro.connect.connectframework.ConnectTypePlayback
import com.lordetro.connect.connectframework.ConnectTypeServerMessage
import com.lordetro.connect.connectframework.ConnectTypeUplinkMuteState
import com.lordetro.connect.connectframework.InvalidNativeStateException
import de.lordetro.sst.mobileconnect.ui.DraggablePHASetterView

/**
 * Single activity that hosts every screen in fragment_container and acts as the listener for each
 * fragment and as the receiver delegate. It tracks the visible screen in currentFragment itself
 * instead of asking the fragment manager.
 */
class MainActivity : FragmentActivity(),
    SettingsFragment.OnSettingsInteractionListener,
    SettingsFragment.ChangeDesignDialog.OnDesignChangeListener,
    ChannelsFragment.OnChannelsFragmentInteractionListener,
    ConnectReceiverDelegate,
    ChannelFragment.OnChannelFragmentInteractionListener,
    UplinkFragment.OnUplinkFragmentInteractionListener,
    DraggablePHASetterView.OnPHAChangeListener,
    QRScannerFragment.QRUpdateListener{

    companion object {
        private const val SHARE_USER_DATA = "SHARE_USER_DATA"
        private const val AGREED_ON_LEGAL_TERMS = "AGREED_ON_LEGAL_TERMS"
        private const val LAST_CLARITY = "LAST_CLARITY"
        private const val LAST_INPUT_GAIN = "LAST_INPUT_GAIN"
        private const val STREAM_COUNT = "STREAM_COUNT"
        private const val UPLINK_COUNT = "UPLINK_COUNT"
    }

    enum class DialogType {
        STANDARD,
        UPDATE,
        BLUETOOTH_WARNING,
        QR_SCANNER_ISSUE,
        INVALID_LIST,
        STATIC_CONNECTION_FAILED,
        QR_CONNECTION_ERROR,
    }
    private var sharedPreferences: SharedPreferences? = null
    private val handler = Handler(Looper.getMainLooper())
    var connectReceiverService: ConnectReceiverService? = null
        private set
    private var waitingForQRCode: Boolean = false
        set(value) {
            field = value
        }
    private var agreedOnLegalTerms: Boolean = false
        set(value) {
            field = value
        }
    private var needToShowCustomOnboarding: Boolean = false
    private var customizationActive: Boolean = false
    private var customOnboardingPageCount: Int = 0
    private var customHighlightColor: Int? = null
    var shareUserData: Boolean = false
        private set

    private var autoplay: Boolean = false
    private var autoplaySingleChannelList: Boolean = false
    private var askForAutoplay: Boolean = false
    private var askForFeedback: Boolean = false
    private var connectStatus: String? = null
    private var currentPlaybackState: ConnectTypePlayback? = null
    private var darkMode: Boolean = false
    private var followSystemDarkMode: Boolean = false
    private var updateDarkModeOnNextOccasion: Boolean = false
    private var disableChannelList: Boolean = false
    private var lastActiveChannel: ConnectChannel? = null
    private var selectedChannel: ConnectChannel? = null
    private var lastScannedIdentKey: String? = null
    private var serviceBound: Boolean = false
    private var splashShownForMinTime: Boolean = false
    private var shouldShowBluetoothWarning: Boolean = false
    private var uplinkHadSubscribeTimeout: Boolean = false
    private var uplinkHasNoControlConnection: Boolean = false
    private var uplinkLengthQualifiesForFeedback: Boolean = false
    private var uplinkShowInstructions: Boolean = false
    private var standaloneStreamStoppedByFrontend: Boolean = false
    private var lastClarity: Int = 0
    private var lastInputGain: Int = 0
    private var streamCount: Int = 0
    private var uplinkCount: Int = 0

    // Fragment handling
    private var currentFragment: Fragment? = null
    private var previousFragment: Fragment? = null
    private var previousChannelsFragment: ChannelsFragment? = null

    private var inBackground = false

    private val minUplinkCountFeedback = 0

    private fun showFragment(nextFragment: Fragment,
                             addToBackStack: Boolean = false,
                             animate: Boolean = false,
                             animatePop: Boolean = false) {
        // Once onStop has set inBackground, commit() would run after the state is saved and throw
        // IllegalStateException, so navigation is dropped until onResume.
        if (inBackground) return
        // apply a deferred dark mode update before showing the next fragment
        if (updateDarkModeOnNextOccasion) updateDarkMode()

        // save current connect status on leaving fragment
        if (currentFragment is ChannelsFragment) {
            connectStatus = (currentFragment as ChannelsFragment).getCurrentStatus()
        }

        // Only while the scanner is shown do QR detections count; every other navigation disarms
        // them.
        waitingForQRCode = nextFragment is QRScannerFragment

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // Recorded before the replace so that back handling and showPreviousFragment can return
        // here.
        previousFragment = currentFragment

        if (animate){
            if (animatePop){
                // The four-argument form also sets pop animations, which play when popBackStack
                // undoes this transaction.
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_fragment, R.anim.slide_out_fragment_left, R.anim.slide_in_fragment_left, R.anim.slide_out_fragment)
            }else{
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_fragment, R.anim.slide_out_fragment_left)
            }
        }

        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null)
        }
        fragmentTransaction.replace(R.id.fragment_container, nextFragment)
        fragmentTransaction.commit()
        // Kept in step by hand because handleBackEvent pops the back stack directly and restores
        // currentFragment itself.
        currentFragment = nextFragment
    }

    // onbording
    override fun showOnboardingFragment() {
        if (currentFragment is SettingsFragment) {
            updateDarkMode()
        }
        showFragment(OnboardingFragment(), animate = true)
    }

    override fun showCustomOnboardingFragment(showNotShowAgainButton: Boolean) {
        // Before the legal terms are accepted the request is only remembered; agreeOnLegalTerms
        // replays it.
        if (!agreedOnLegalTerms) {
            needToShowCustomOnboarding = true
            return
        }

        // A page count of zero or less is logged and nothing is shown.
        if (customOnboardingPageCount <= 0) {
            Log.e("connect_app", "showCustomOnboardingFragment() called while customOnboardingPageCount = $customOnboardingPageCount")
            return
        }
        val customOnboardingFragment = CustomOnboardingFragment()
        val args = Bundle()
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

    override fun onQRCodeDetected(qrCode: Barcode) {
        // Detections are handled on the main looper. The flag is cleared first, so repeated
        // detections of the same code that are already queued do nothing.
        handler.post {
            if (waitingForQRCode) {
                waitingForQRCode = false
                // A missing displayValue becomes an empty string, matches no prefix and ends up in
                // the unrecognised branch.
                val qrInfo = qrCode.displayValue ?: ""
                qrInfo.let {
                    // Prefixes are tested in order (channel, lister, lookup) and the first match
                    // wins. The text after the prefix is the payload.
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
                        // An unrecognised code re-arms the scanner so the user can keep trying.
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
        connectReceiverService?.verifyPin(connectChannel, pin)
        lastActiveChannel = connectChannel
    }

    fun getAlertDialogStyle(fullscreen: Boolean = false): Int {
        return if (fullscreen) {
            if (darkMode) R.style.AlertDialogFullscreenSST_Night else R.style.AlertDialogFullscreenSST_Day
        } else {
            if (darkMode) R.style.AlertDialogSST_Night else R.style.AlertDialogSST_Day
        }
    }

    private fun showLegalFragmentIfNotShownBefore() {
        if (agreedOnLegalTerms) {
            showChannelsFragment()
        } else {
            showFragment(LegalFragment())
        }
    }

    private fun showChannelsFragment() {
        // Mute state belongs to a single channel and is dropped on return to the list.
        muteState = null
        runOnUiThread {
            showFragment(ChannelsFragment.newInstance(autoplaySingleChannelList, disableChannelList, lastScannedIdentKey))
            // These one-shot values are handed only to the list created here and then reset.
            autoplaySingleChannelList = false
            lastScannedIdentKey = null
        }
    }

    @Throws(InvalidNativeStateException::class)
    override fun showChannelFragment(channel: ConnectChannel) {
        selectedChannel = channel
        // The uplink session is opened before the channel screen appears, and lastActiveChannel is
        // set at the same time.
        if (channel.hasUplink()) {
            openUplinkSession(channel)
        }
        // save current ChannelsFragment to get back on back button
        if (currentFragment is ChannelsFragment) {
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
        lastActiveChannel = channel
        connectReceiverService?.openUplinkSession(channel)
    }

    override var muteState: ConnectTypeUplinkMuteState? = null

    override fun showUplinkFragment() {
        if (selectedChannel != null && selectedChannel?.hasUplink() == true) {
            showFragment(UplinkFragment.newInstance(uplinkShowInstructions), addToBackStack = true, animate = true, animatePop = true)
        } else {
            Log.e("connect_app", "Can't show uplink Fragment: selectedChannel is null or does not support uplink")
        }
    }
    /**
     * Anything other than settings falls back to the channel list.
     */
    fun showPreviousFragment() {
        if (previousFragment is SettingsFragment) {
            showSettingsFragment()
        } else {
            showChannelsFragment()
        }
    }

    override fun showSettingsFragment() {
        val settingsFragment = SettingsFragment()
        val args = Bundle()
        args.putBoolean("dark_mode", isAppInDarkMode())
        args.putBoolean("dark_mode_follow_system", followSystemDarkMode)
        args.putBoolean("autoplay", autoplay)
        settingsFragment.arguments = args
        showFragment(settingsFragment)
    }

    fun agreeOnLegalTerms(shareUserData: Boolean) {
        val sharedPrefsEdit = sharedPreferences?.edit()
        this.shareUserData = shareUserData
        agreedOnLegalTerms = true
        sharedPrefsEdit?.putBoolean(SHARE_USER_DATA, this.shareUserData)
        sharedPrefsEdit?.putBoolean(AGREED_ON_LEGAL_TERMS, agreedOnLegalTerms)
        sharedPrefsEdit?.apply()

        // A custom onboarding deferred before consent is shown instead of the list, and only once.
        if (customizationActive && needToShowCustomOnboarding) {
            showCustomOnboardingFragment(true)
            needToShowCustomOnboarding = false
        } else {
            showChannelsFragment()
        }
        // Firebase starts only with consent. Native analytics also need the bound service, so they
        // are skipped until then.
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
        // Turning sharing off disables data collection instead of just skipping initialisation.
        if (this.shareUserData) initFirebase() else enableDataCollection(false)
        if (serviceBound) {
            initNativeAnalytics()
        }
    }

    private fun leaveSplash() {
        showLegalFragmentIfNotShownBefore()
        window.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.colorPrimaryDark))
    }

    fun leaveSplashIfTimeHasCome() {
        if (inBackground) return
        // Polls every 100 ms until the minimum splash time is over. It stops once another screen
        // is shown or the app goes to the background, because onStop clears the handler.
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
        standaloneStreamStoppedByFrontend = true
    }
    override fun stopStream() {
        connectReceiverService?.stop()
        standaloneStreamStoppedByFrontend = true
    }
    private fun checkChannelStatus(connectChannel: ConnectChannel) : Boolean {
        // A null status is treated as Ok. CtrlConnLimit is also playable.
        when (connectChannel.status ?: ConnectTypeChannelStatus.Ok) {
            ConnectTypeChannelStatus.Ok, ConnectTypeChannelStatus.CtrlConnLimit -> {
                checkOutputDevice()
                if (shouldShowBluetoothWarning) {
                    if (checkForBluetoothDevices()) {
                        // The Bluetooth warning is informational, and playback still goes ahead.
                        showMessage("","", DialogType.BLUETOOTH_WARNING)
                        return true
                    }
                }
                return true
            }
            // StreamingLimit is reported like a server message and blocks playback.
            ConnectTypeChannelStatus.StreamingLimit -> handleServerMessage(ConnectTypeServerMessage.StreamingLimit)
            else -> {}
        }
        return false
    }
    private fun refreshPlaybackUiStreamFailed(){
        if (currentFragment is ChannelFragment){
            (currentFragment as ChannelFragment).refreshPlayerButtonsIfNecessary(isPlaybackPausing(), currentPlaybackState == ConnectTypePlayback.Playing, false)
        }
    }

    override fun playStream(connectChannel: ConnectChannel) : Boolean {
        if (checkChannelStatus(connectChannel)) {
            connectReceiverService?.play(connectChannel)
            lastActiveChannel = connectChannel
            standaloneStreamStoppedByFrontend = false
            return true
        }
        // Re-syncs the player buttons so they don't show a start that never happened.
        refreshPlaybackUiStreamFailed()
        return false
    }

    fun onPinRequestDestroyed() {
        closeKeyboard()
        (currentFragment as? ChannelsFragment)?.setCurrentPinRequest(null)
    }

    fun handleBackEvent() {
        when {
            currentFragment is QRScannerFragment -> {
                showChannelsFragment()
            }
            currentFragment is ChannelsFragment -> {
                val fragment = currentFragment as ChannelsFragment
                // The list first leaves an open group. At top level the task moves to the back
                // instead of finishing the activity.
                if (fragment.popCurrentGroup()) {
                    return
                }
                moveTaskToBack(true)
            }

            currentFragment is UplinkFragment -> {
                val fragment = currentFragment as UplinkFragment
                // manually pop the UplinkFragment
                fragment.setAlreadyLeft()
                supportFragmentManager.popBackStack()
                currentFragment = previousFragment

                // count uplinks for user feedback
                if (askForFeedback && uplinkLengthQualifiesForFeedback) {
                    // The flag is cleared so that each qualifying uplink is counted once.
                    uplinkLengthQualifiesForFeedback = false
                    uplinkCount++
                }
                // maybe ask for user feedback
                if (uplinkCount >= minUplinkCountFeedback) {
                    handler.post {
                        // The counter restarts only when askForFeedback reports that it handled
                        // the request.
                        if (askForFeedback()) uplinkCount = 0
                    }
                }
            }

            currentFragment is ChannelFragment -> {
                // An open player sheet takes the back press first.
                if ((currentFragment as ChannelFragment).closePlayerSheet()){
                    return
                }
                supportFragmentManager.popBackStack() // manually remove ChannelFragment
                // Leaving a channel clears all per-channel state, including the uplink error
                // flags.
                muteState = null
                currentFragment = previousChannelsFragment
                previousChannelsFragment = null
                selectedChannel = null
                uplinkHadSubscribeTimeout = false
                uplinkHasNoControlConnection = false
                disconnectFromMdnsChannelIfInMdnsMode()
            }

            currentFragment is SettingsFragment -> {
                val fragment = currentFragment as SettingsFragment
                // Each back press closes one layer: overlay, then bottom sheet or pending save,
                // then the screen.
                if (fragment.closeFeedbackOverlay()) return
                if (fragment.closeBottomSheetOrSaveChanges()) return

                // if still in settings fragment after settings fragment on back press handling
                updateDarkMode()
                showChannelsFragment()
            }

            currentFragment is LegalFragment -> {
                val fragment = currentFragment as LegalFragment
                if (fragment.closeBottomSheet()) return
                moveTaskToBack(true)
            }
            currentFragment is OnboardingFragment -> {
                val fragment = currentFragment as OnboardingFragment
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

    override fun onStop() {
        super.onStop()
        // Save values before entering background
        handler.removeCallbacksAndMessages(null)
        inBackground = true
        val sharedPrefsEdit = sharedPreferences?.edit()
        // Written with apply(), so the write finishes asynchronously. If sharedPreferences is
        // null, nothing is stored.
        sharedPrefsEdit?.putInt(LAST_CLARITY, lastClarity)
        sharedPrefsEdit?.putInt(LAST_INPUT_GAIN, lastInputGain)
        sharedPrefsEdit?.putInt(STREAM_COUNT, streamCount)
        sharedPrefsEdit?.putInt(UPLINK_COUNT, uplinkCount)
        sharedPrefsEdit?.apply()
    }
    override fun onResume() {
        // Cleared before showFragment below, which would otherwise return without doing anything.
        inBackground = false
        // A deferred dark mode change is applied behind a 500 ms splash, but only on the channel
        // list and only while nothing is playing.
        if (updateDarkModeOnNextOccasion && currentPlaybackState != ConnectTypePlayback.Playing && currentFragment is ChannelsFragment) {
            // Reset so that leaveSplashIfTimeHasCome waits for the new splash.
            splashShownForMinTime= false
            showFragment(SplashFragment.newInstance(500L))
        }
        super.onResume()
    }
}
