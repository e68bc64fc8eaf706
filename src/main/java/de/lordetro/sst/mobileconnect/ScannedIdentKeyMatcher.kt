/*
 * Predicate true for a ConnectChannel whose ident key equals the fragment's last scanned key.
 */
package de.lordetro.sst.mobileconnect

import com.lordetro.connect.connectframework.ConnectChannelInterface

class ScannedIdentKeyMatcher(private val fragment: ChannelsFragment) : (ConnectChannelInterface) -> Boolean {
    override fun invoke(channel: ConnectChannelInterface): Boolean {
        return fragment.hasChannelScannedIdentKey(channel)
    }
}
