/*
 * Predicate wrapper: true for a hidden channel whose ident key equals the typed text.
 */
package de.lordetro.sst.mobileconnect

import com.lordetro.connect.connectframework.ConnectChannelInterface

class HiddenTypedIdentKeyMatcher(private val fragment: ChannelsFragment) : (ConnectChannelInterface) -> Boolean {
    override fun invoke(channel: ConnectChannelInterface): Boolean {
        return fragment.hasHiddenChannelTypedIdentKey(channel)
    }
}
