/*
 * Predicate true for the channel whose id string equals the one of the open pin sheet.
 */
package de.lordetro.sst.mobileconnect

import com.lordetro.connect.connectframework.ConnectChannelInterface

class PinRequestingChannelMatcher(private val fragment: ChannelsFragment) :
        (ConnectChannelInterface) -> Boolean {
    override fun invoke(channelInterface: ConnectChannelInterface): Boolean {
        return fragment.isChannelRequestingPin(channelInterface)
    }
}
