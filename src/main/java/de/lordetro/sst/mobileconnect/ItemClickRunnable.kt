/*
 * Clicks a stored list row again; needs the fragment's view, because binding is only valid while
 * it exists.
 */
package de.lordetro.sst.mobileconnect

import android.view.View

class ItemClickRunnable(
    private val fragment: ChannelsFragment,
    private val view: View,
    private val pos: Int,
    private val id: Long
) : () -> Unit {
    override fun invoke() {
        fragment.binding.channelsListView.performItemClick(view, pos, id)
    }
}
