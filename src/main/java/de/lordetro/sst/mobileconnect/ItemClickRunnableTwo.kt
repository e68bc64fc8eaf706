package de.lordetro.sst.mobileconnect

import android.view.View

/**
 * View, position and id are fixed at construction, not when the click runs.
 */
class ItemClickRunnableTwo(
    private val fragment: ChannelsFragment,
    private val view: View,
    private val pos: Int,
    private val id: Long,
) : () -> Unit {
    override fun invoke() {
        fragment.binding.channelsListView.performItemClick(view, pos, id)
    }
}
