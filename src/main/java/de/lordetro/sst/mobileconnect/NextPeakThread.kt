/*
 * Fetches the receiver service's next audio peak off the calling thread and stores it on the
 * activity.
 */
package de.lordetro.sst.mobileconnect

internal class NextPeakThread(private val activity: MainActivity) : Thread() {
    override fun run() {
        // Falls back to 0.0f when no receiver service reference is set.
        activity.lastPeak = activity.connectReceiverService?.nextAudioPeak ?: 0.0f
    }
}
