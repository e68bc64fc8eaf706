package de.lordetro.sst.mobileconnect

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioDeviceInfo
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.lordetro.connect.connectframework.ConnectFeed
import com.lordetro.connect.connectframework.ConnectReceiverDelegate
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

    private var sharedPreferences: SharedPreferences? = null
        /**
         * Readable from outside, but only the denial handlers change these counters.
         */
        var deniedMicPermissionCounter: Int = 0
            private set
        var deniedCameraPermissionCounter: Int = 0
            private set
        private var agcMaxGainEstimation = 0f
        private var agcMaxGainUpdateCount: Int = 0
        private var agcMaxGainLimit = 0f
        private var uplinkNumCalibrationSteps: Int = 0
        private var uplinkShowInstructions = true


    override fun handleUplinkAGCMaxGainEstimation(newAGCMaxGainEstimationCandidate: Float) {
        // Candidates above agcMaxGainLimit are clamped to it, so a candidate of 42 with a limit of
        // 30 is stored as 30.
        val newAGCMaxGainEstimation = newAGCMaxGainEstimationCandidate.coerceAtMost(
            agcMaxGainLimit
        )
        // Only a real change of the clamped value is stored or counted, so repeated equal
        // candidates, including those clamped to the same limit, have no effect.
        if (newAGCMaxGainEstimation != agcMaxGainEstimation) {
            agcMaxGainEstimation = newAGCMaxGainEstimation
            // Without preferences nothing is stored, but the in-memory estimate and count still
            // change.
            val editor = sharedPreferences?.edit()
            editor?.putFloat(UPLINK_AGC_MAX_GAIN, agcMaxGainEstimation)

            // The first updates are only counted; later ones are reported
            if (agcMaxGainUpdateCount >= 5) {
                // The first five changes only raise the count; from the sixth change on, each new
                // value is logged and the count stays at 5, so it is no longer rewritten.
                logUplinkAGCMaxGainToFireBase(agcMaxGainEstimation)
            } else {
                agcMaxGainUpdateCount++
                editor?.putInt(UPLINK_AGC_MAX_GAIN_UPDATE_COUNT, agcMaxGainUpdateCount)
            }
            // One apply() commits both the gain and, while counting, the update count together.
            // apply() writes in the background.
            editor?.apply()
            Log.d(LOG_TAG, "Set AGC Max gain to $agcMaxGainEstimation")
        }
    }

    override fun stopShowingUplinkInstructions() {
        // Once turned off, the instructions flag is stored as false, and nothing shown here sets
        // it back to true.
        uplinkShowInstructions = false
        val editor = sharedPreferences?.edit()
        editor?.putBoolean(UPLINK_SHOW_INSTRUCTIONS, uplinkShowInstructions)
        editor?.apply()
    }

    override fun handleUplinkCalibrationChanged(numCalibrationSteps: Int) {
        // Equal step counts are ignored, so the same count is never stored or logged twice in a
        // row.
        if (uplinkNumCalibrationSteps != numCalibrationSteps) {
            uplinkNumCalibrationSteps = numCalibrationSteps
            val editor = sharedPreferences?.edit()
            // This key holds the step count as an Int, not a Boolean.
            editor?.putInt(UPLINK_IS_CALIBRATED, numCalibrationSteps)
            editor?.apply()

            logUplinkCalibrationStepsToFireBase(numCalibrationSteps)
            Log.d(LOG_TAG, "Uplink calibration steps: $numCalibrationSteps")
            // The status is logged on every change to a step count of 4 or more, together with the
            // current AGC estimate.
            if (uplinkNumCalibrationSteps >= 4) {
                logUplinkCalibrationStatusToFireBase(agcMaxGainEstimation)
            }
        }
    }

    /**
     * Maps an AudioDeviceInfo type constant to its constant name; any value not listed here yields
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
        deniedMicPermissionCounter++
        if (deniedMicPermissionCounter <= 2) {
            val editor = sharedPreferences?.edit()
            editor?.putInt(DENIED_MIC_PERMISSION_COUNTER, deniedMicPermissionCounter)
            editor?.apply()
        }
    }

    fun handleDeniedCameraPermission() {
        deniedCameraPermissionCounter++
        if (deniedCameraPermissionCounter <= 2) {
            val editor = sharedPreferences?.edit()
            editor?.putInt(DENIED_CAMERA_PERMISSION_COUNTER, deniedCameraPermissionCounter)
            editor?.apply()
        }
    }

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
     * The resource id 0 is never used because getView inflates the row layout itself.
     */
    class FeedListAdapter(context: Context, nodes: ArrayList<ConnectFeed>) :
        ArrayAdapter<ConnectFeed>(context, 0, nodes) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val item = getItem(position)
            // A recycled row is reused as is, and its text is overwritten below.
            val view = convertView ?: LayoutInflater.from(context).inflate(
                R.layout.channel_player_sheet_feed_list_item,
                parent,
                false
            )
            // A null item or a missing TextView leaves the row without text instead of throwing.
            view.findViewById<TextView>(R.id.feed_list_item_text)?.text = item?.name
            return view
        }
    }

    enum class PinResult {
        MISSING,
        INVALID,
        CHANGED,
        VERIFIED,
        CANCELED
    }

    /**
     * experience holds the lowercase text for each rating.
     */
    enum class Feedback(val experience: String) {
        GOOD("good"),
        BAD("bad")
    }

    enum class DialogType {
        STANDARD,
        UPDATE,
        BLUETOOTH_WARNING,
        QR_SCANNER_ISSUE,
        INVALID_LIST,
        STATIC_CONNECTION_FAILED,
        QR_CONNECTION_ERROR
    }

    private class DialogMessage(
        val message: String,
        val headline: String,
        val type: DialogType
    )

    companion object {
        private const val LOG_TAG = "connect_app"
        const val DENIED_MIC_PERMISSION_COUNTER = "DENIED_MIC_PERMISSION_COUNTER"
        const val DENIED_CAMERA_PERMISSION_COUNTER = "DENIED_CAMERA_PERMISSION_COUNTER"
        const val UPLINK_IS_CALIBRATED = "UPLINK_IS_CALIBRATED"
        const val UPLINK_AGC_MAX_GAIN = "UPLINK_AGC_MAX_GAIN"
        const val UPLINK_AGC_MAX_GAIN_UPDATE_COUNT = "UPLINK_AGC_MAX_GAIN_UPDATE_COUNT"
        const val UPLINK_SHOW_INSTRUCTIONS = "UPLINK_SHOW_INSTRUCTIONS"
    }

}
