/*
 * Callback that forwards a pin sheet cancel to the fragment.
 */
package de.lordetro.sst.mobileconnect

class PinSheetCancelCallback(private val fragment: ChannelsFragment) : () -> Unit {
    override fun invoke() {
        fragment.onPinSheetCancel()
    }
}
