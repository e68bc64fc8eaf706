/*
 * Filters the channel list adapter by the typed text. performFiltering collects channels whose
 * name contains the text (ignoring case) or whose single-channel-list id or ident key contains it
 * as typed, plus groups whose name matches. publishResults then swaps the adapter's displayed
 * nodes and redraws. An empty or null text restores all nodes.
 */
package de.lordetro.sst.mobileconnect

import android.widget.Filter
import com.lordetro.connect.connectframework.ConnectChannel
import com.lordetro.connect.connectframework.ConnectChannelInterface
import com.lordetro.connect.connectframework.ConnectGroup
import com.lordetro.connect.connectframework.ConnectNode
import java.util.ArrayList
import java.util.Locale

class ChannelListAdapterFilter(private val adapter: ChannelsFragment.ChannelListAdapter) : Filter() {

    override fun publishResults(constraint: CharSequence?, results: FilterResults) {
        // Null values leave the displayed nodes unchanged; otherwise only ConnectNode entries are
        // kept.
        adapter.displayedNodes =
                (results.values as List<*>?)?.filterIsInstance<ConnectNode>() as ArrayList<ConnectNode>?
                        ?: adapter.displayedNodes
        adapter.notifyDataSetChanged()
    }

    /**
     * Filter calls this on a worker thread and reads allNodes directly, while publishResults runs
     * on the main thread.
     */
    override fun performFiltering(filterSequence: CharSequence?): FilterResults {
        val results = FilterResults()
        val filteredArrayList = ArrayList<ConnectNode>()
        val filterSequenceString = filterSequence.toString()
        // An empty text publishes the allNodes list itself, so the displayed nodes then share that
        // instance.
        if (filterSequence == null || filterSequence.isEmpty()) {
            results.count = adapter.allNodes.size
            results.values = adapter.allNodes
        } else {
            // Example: "ab" matches a channel named "Lab" ignoring case, while "12" matches a list
            // id or ident key containing "12".
            for (i in 0 until adapter.allNodes.size) {
                val node = adapter.allNodes[i]
                if (node is ConnectChannelInterface) {
                    val singleChannelListId = node.singleChannelListId
                    // Names are matched case-insensitively, ids as typed
                    if (node.name.lowercase(Locale.getDefault())
                                    .contains(filterSequenceString.lowercase(Locale.getDefault())) || singleChannelListId.contains(
                                    filterSequenceString)) {
                        filteredArrayList.add(node)
                    } else if (node is ConnectChannel) {
                        // The ident key is only checked for ConnectChannel nodes that failed the
                        // name and list id test.
                        if (node.identKey.contains(filterSequenceString)) {
                            filteredArrayList.add(node)
                        }
                    }
                } else if (node is ConnectGroup) {
                    // Groups are matched by name only; nodes of any other type are never included.
                    if (node.name.lowercase(Locale.getDefault())
                                    .contains(filterSequenceString.lowercase(Locale.getDefault()))) {
                        filteredArrayList.add(node)
                    }
                }
            }
            results.count = filteredArrayList.size
            results.values = filteredArrayList
        }
        return results
    }
}
