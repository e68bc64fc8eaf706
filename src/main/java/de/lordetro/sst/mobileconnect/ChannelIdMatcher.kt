/*
 * Predicate that is true when a node's id string equals the given channel's single-channel-list
 * id; a null channel never matches.
 */
package de.lordetro.sst.mobileconnect

import com.lordetro.connect.connectframework.ConnectChannel
import com.lordetro.connect.connectframework.ConnectChannelInterface

class ChannelIdMatcher(private val connectChannel: ConnectChannel?, private val fragment: ChannelsFragment) :
                (ConnectChannelInterface) -> Boolean {
    override fun invoke(channelInterface: ConnectChannelInterface): Boolean {
        return connectChannel?.singleChannelListId == fragment.getChannelIdString(channelInterface)
    }
}
