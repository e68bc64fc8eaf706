package de.lordetro.sst.mobileconnect

import com.lordetro.connect.connectframework.ConnectReceiverService

internal class NextPeakThread(private val activity: MainActivity) : Thread() {
    override fun run() {
        val service: ConnectReceiverService? = activity.connectReceiverService

        // A null service yields 0.0f, so lastPeak is always assigned.
        activity.lastPeak = service?.nextAudioPeak ?: 0.0f
    }
}
