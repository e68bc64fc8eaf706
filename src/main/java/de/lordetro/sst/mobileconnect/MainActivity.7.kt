package de.lordetro.sst.mobileconnect

import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lordetro.connect.connectframework.ConnectChannel
import com.lordetro.connect.connectframework.ConnectChannelInterface
import com.lordetro.connect.connectframework.ConnectFeed
import com.lordetro.connect.connectframework.ConnectGroup
import com.lordetro.connect.connectframework.ConnectGroupInterface
import com.lordetro.connect.connectframework.ConnectMdnsChannel
import com.lordetro.connect.connectframework.ConnectMdnsGroup
import com.lordetro.connect.connectframework.ConnectReceiverDelegate
import com.lordetro.connect.connectframework.ConnectReceiverService
import com.lordetro.connect.connectframework.ConnectTypeServerMessage
import com.lordetro.connect.connectframework.ConnectTypeState
import com.lordetro.connect.connectframework.ConnectTypeStreamStatus
import com.lordetro.connect.connectframework.InvalidNativeStateException

import de.lordetro.sst.mobileconnect.ui.DraggablePHASetterView

class MainActivity :
    FragmentActivity(),
    ConnectReceiverDelegate,
    SettingsFragment.OnSettingsInteractionListener,
    SettingsFragment.ChangeDesignDialog.OnDesignChangeListener,
    ChannelsFragment.OnChannelsFragmentInteractionListener,
    ChannelFragment.OnChannelFragmentInteractionListener,
    UplinkFragment.OnUplinkFragmentInteractionListener,
    DraggablePHASetterView.OnPHAChangeListener,
    QRScannerFragment.QRUpdateListener {

    internal var connectReceiverService: ConnectReceiverService? = null
    private var rootConnectGroup: ConnectGroup? = null
    private var activeMdnsConnectGroup: ConnectGroup? = null
    private var rootConnectMdnsGroup: ConnectMdnsGroup? = null
    private var selectedChannel: ConnectChannel? = null
    private var lastActiveChannel: ConnectChannel? = null
    private var feedAdapter: FeedListAdapter? = null
    private var currentFragment: Fragment? = null
    private var currentListPublic = false
    private var isNextGen: Boolean = false
    private var pinResult: PinResult? = null
    private var lastChannelWaitingForPinVerification: ConnectChannel? = null
    private var leaveChannelImmediately = false
    private var autoplaySingleChannelList = false
    private var qualifiedForAutoplay = false
    private var qrLookupAlreadyValid = false
    private var mdnsMode = false
    private var currentCoreState: ConnectTypeState? = null
    var requestedConnectMdnsChannelSingleChannelListId: String = ""

    enum class PinResult {
        MISSING,
        INVALID,
        CHANGED,
        VERIFIED,
        CANCELED
    }

    enum class DialogType {
        STANDARD,
        UPDATE,
        BLUETOOTH_WARNING,
        QR_SCANNER_ISSUE,
        INVALID_LIST,
        STATIC_CONNECTION_FAILED,
        QR_CONNECTION_ERROR
    }

    private fun handleUpdatedMediaForSelectedChannel() {
        // search the selected channel in the current group
        // - found => update it
        // - not found => show message and leave channel
        val connectionName = currentFragment
        if (!findChannel(
                { channel ->
                    val channelId =
                        channel.singleChannelListId ?: channel.id
                    // With no selected channel this is null, so only a channel whose own id is
                    // also null could match.
                    val selectedChannelId =
                        selectedChannel?.singleChannelListId
                            ?: selectedChannel?.id
                    channelId == selectedChannelId
                },
                if (mdnsMode) activeMdnsConnectGroup else rootConnectGroup,
                true,
                { channel ->
                    // channel found
                    if (channel.isPinProtected && !channel.knowsPin()) {
                        // selected channel
                        // requires pin code
                        // but no pin is provided
                        pinResult = PinResult.CHANGED
                        // remember last active channel
                        if (isInManagerMode() && (channel is ConnectChannel)) {
                            lastActiveChannel = channel
                        }
                        // leave the channel immediately without calling disconnect in mdnsMode
                        leaveChannelImmediately(false)
                    } else if ((channel as ConnectChannel).isHidden) {
                        // the previously selected channel is now hidden, leave it
                        leaveChannelImmediately()
                    } else {
                        // Replace the stale reference with the instance from the new group, so
                        // later reads see the updated media.
                        selectedChannel = channel
                        if (connectionName is ChannelFragment) { // connection name is current fragment
                            // forward the update to the channel screen
                            connectionName.handleUpdatedMedia()
                        } else if (connectionName is UplinkFragment) {
                            // forward the update to the uplink screen
                            connectionName.handleUpdatedMedia()
                        }
                    }
                }
            )
        ) {
            // Not found at all: the selected channel was removed from the list, so leave it and
            // tell the user why.
            leaveChannelImmediately()
            val msg =
                getString(R.string.channel_status_channel_changed_hint)
            val title = getString(R.string.warning_note)
            showMessage(msg, title)
        }
    }

    override fun handleUpdatedMedia(rootGroup: ConnectGroup?) {
        if (mdnsMode) {
            // In mdnsMode the group is kept separately, so rootConnectGroup still holds the last
            // list received outside mdnsMode.
            activeMdnsConnectGroup = rootGroup
            val currentFragment1 = currentFragment
            if (currentFragment1 is ChannelFragment || currentFragment1 is UplinkFragment) {
                // A non-empty requested id means tryToEnterMdnsChannel is still waiting for this
                // update.
                handleUpdatedMediaForSelectedChannel()
            } else if (requestedConnectMdnsChannelSingleChannelListId.length > 0) {
                // we have not (yet) entered a channel, but we want to enter one now
                findChannel(
                    { channel -> channel.singleChannelListId == requestedConnectMdnsChannelSingleChannelListId }, // is this the channel we seek?
                    activeMdnsConnectGroup,
                    false,
                    { channel ->
                        // we found the channel we seek, now enter it
                        requestedConnectMdnsChannelSingleChannelListId = ""
                        // check, if fragment is a ChannelsFragment
                        // - yes => calls handleRequestedMdnsConnectChannel()
                        // - no => nothing
                        val channelsFragment = currentFragment
                        if (channelsFragment is ChannelsFragment) {
                            channelsFragment.handleRequestedMdnsConnectChannel(channel as ConnectChannel)
                        }
                    }
                )
            }
        } else {
            rootConnectGroup = rootGroup
            // assume a public list in case the receiver service is not available
            currentListPublic = if (connectReceiverService != null) {
                // Read on every update, because the public or private state belongs to the list
                // just received.
                connectReceiverService!!.isCurrentListPublic
            } else {
                true
            }
            // clear feedAdapter before parseAllFeeds() is called
            if (feedAdapter != null) {
                // Cleared first so feeds of the previous list are not kept next to those of the
                // new one.
                feedAdapter!!.clear()
            }

            // Feeds are only collected when isNextGen is false. Otherwise the adapter stays empty
            // after the clear above.
            if (!isNextGen && rootConnectGroup != null) {
                parseAllFeeds(rootConnectGroup!!)
            }
            // if qualified for autoplay and a private list holds exactly one node, start playing channel
            if (qualifiedForAutoplay) {
                // Autoplay needs a private list with exactly one node, and no channel already
                // requested by a QR lookup. With a public list, or without the service, it never
                // starts.
                if (rootConnectGroup != null
                    && rootConnectGroup?.nodeCount == 1
                    && connectReceiverService != null
                    && !connectReceiverService!!.isCurrentListPublic
                    && !qrLookupAlreadyValid
                ) {
                    autoplaySingleChannelList = true
                }
                // Qualification is used up by the first update, whether or not autoplay was armed.
                qualifiedForAutoplay = false
            } else {
                autoplaySingleChannelList = false
            }
            // check, if fragment is a ChannelsFragment
            // - yes => calls showChannelList
            // - no => nothing
            val currentFragment1 = currentFragment
            if (currentFragment1 is ChannelsFragment) {
                currentFragment1.showChannelList(true, autoplaySingleChannelList)
                // Reset right away so later list updates redraw the list without starting the
                // channel again.
                autoplaySingleChannelList = false // start playing channel only once
            } else if (currentFragment1 is ChannelFragment || currentFragment1 is UplinkFragment) {
                handleUpdatedMediaForSelectedChannel()
            }
        }
    }

    override fun handleUpdatedMdnsMedia(connectMdnsGroup: ConnectMdnsGroup?) {
        rootConnectMdnsGroup = connectMdnsGroup
        // mDNS lists are always treated as public.
        this.currentListPublic = true
        val currentFragment1 = currentFragment
        if (currentFragment1 is ChannelFragment || currentFragment1 is UplinkFragment) {
            // check if the channel is still available
            if (!findChannel(
                    { channel -> channel.singleChannelListId == selectedChannel?.singleChannelListId },
                    rootConnectMdnsGroup,
                    false,
                    {} // we don't care, just check existence
                )
            ) {
                // the selected channel has vanished => leave channel immediately!
                leaveChannelImmediately()
                val msg =
                    getString(R.string.channel_status_channel_changed_hint)
                val title = getString(R.string.warning_note)
                showMessage(msg, title)
            }
        } else if (currentFragment1 is ChannelsFragment) {
            // calls showChannelList()
            currentFragment1.showChannelList(true, false)
            // Autoplay is disarmed because it is never started from an mDNS list.
            autoplaySingleChannelList = false
        }
    }

    /**
     * iterates the given group or its subgroups (if searchGroups=true)
     * and checks whether channel is there (if isThisTheChannelWeSeek(channel)),
     * then runs performAction on the found channel
     *
     * @return true, if found
     */
    override fun findChannel(
        isThisTheChannelWeSeek: (ConnectChannelInterface) -> Boolean,
        group: ConnectGroupInterface?,
        searchGroups: Boolean,
        performAction: (ConnectChannelInterface) -> Unit
    ): Boolean {
        // Depth-first search in node order: the first match wins and performAction runs on that
        // one channel only. A null group finds nothing and returns false.
        if (group != null) {
            for (i in 0 until (group.nodeCount)) {
                val node = group.getNodeAt(i)
                if (node is ConnectChannelInterface && isThisTheChannelWeSeek(node)) {
                    performAction(node)
                    return true
                }
                // Only ConnectGroup children are searched, and only when searchGroups is true. A
                // hit inside a subgroup stops the loop as well.
                if (searchGroups && node is ConnectGroup && findChannel(isThisTheChannelWeSeek, node, true, performAction)) {
                    return true
                }
            }
        }
        return false
    }

    @Throws(InvalidNativeStateException::class)
    override fun tryToEnterMdnsChannel(channel: ConnectMdnsChannel) {
        if (mdnsMode) {
            // pro-active approach:
            // 1) remember singleChannelListId and wait until we receive an "handleUpdatedMedia" event
            // 2) as soon as we have the "handleUpdatedMedia" event, enter requested channel
            requestedConnectMdnsChannelSingleChannelListId = channel.singleChannelListId

            // meanwhile, send a lookup request to the backend:
            if (connectReceiverService != null) {
                connectReceiverService!!.processLookupQRCode(
                    channel.stationQRCode,
                    false,
                    true
                )
            }
            // Set even when the service is null. While set, autoplay of a single-channel list is
            // suppressed.
            qrLookupAlreadyValid = true
        } else {
            Log.w("connect_app", "tryToEnterMdnsChannel was called but app is not in mdnsMode")
        }
    }


    @Throws(InvalidNativeStateException::class)
    private fun parseAllFeeds(rootConnectGroup: ConnectGroup) {
        // build feedlist
        for (i in 0 until (rootConnectGroup.nodeCount)) {
            val node = rootConnectGroup.getNodeAt(i)
            if (node is ConnectGroup) {
                // Recurses into subgroups, so feeds at any depth are added in node order. Nothing
                // is added if feedAdapter is null.
                parseAllFeeds(node)
            } else if (node is ConnectFeed) {
                feedAdapter?.add(node)
            }
        }
    }

    override fun handleOpenFeed(feedURL: String?) {
        val intent = Intent(this, FullscreenFeedActivity::class.java)
        intent.putExtra("url", feedURL)
        startActivity(intent)
    }

    override fun handleUpdatedStreamStatus(connectTypeStreamStatus: ConnectTypeStreamStatus?) {
        Log.d("connect_app", "handle updatedStreamStatus $connectTypeStreamStatus")
        if (connectTypeStreamStatus == ConnectTypeStreamStatus.NoStream) {
            val msg =
                getString(R.string.channel_status_no_stream_notification)
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
    }

    override fun handleServerMessage(serverMessage: ConnectTypeServerMessage?) {
        // Any other message, including null, ends the wait for pin verification before it is
        // handled.
        if (serverMessage != ConnectTypeServerMessage.PinVerified) {
            lastChannelWaitingForPinVerification = null
        }

        // The code shown to the user is the enum ordinal, so reordering ConnectTypeServerMessage
        // changes the codes users report. For a null message the ordinal is null.
        val androidCode = " " + getString(
            R.string.server_msg_code_android,
            serverMessage?.ordinal
        )
        Log.d("connect_app", "handleServerMessage$androidCode")

        when (serverMessage) {
            ConnectTypeServerMessage.ConnectedLimitReached -> {
                showMessage(
                    getString(R.string.channels_limit_reached_message) + androidCode
                )
                handlePinResult(PinResult.CANCELED)
                // check, if fragment is a ChannelFragment
                // - yes => calls ChannelFragment.handleLimitReached
                // - no => nothing
                val currentFragment1 = currentFragment
                // Unlike StreamingLimitReached, this also clears the selection in the channel
                // list.
                if (currentFragment1 is ChannelFragment) {
                    currentFragment1.handleLimitReached()
                } else if (currentFragment1 is ChannelsFragment) {
                    currentFragment1.clearSelection()
                }
            }
            ConnectTypeServerMessage.StreamingLimitReached -> {
                showMessage(
                    getString(R.string.channels_streaming_limit_reached_message) + androidCode
                )
                handlePinResult(PinResult.CANCELED)
                // check, if fragment is a ChannelFragment
                // - yes => calls ChannelFragment.handleLimitReached
                // - no => nothing
                val currentFragment1 = currentFragment
                if (currentFragment1 is ChannelFragment) {
                    currentFragment1.handleLimitReached()
                }
            }
            ConnectTypeServerMessage.AppMismatch -> {
                // show message as separate page rather than popup
                showStatus("APP_MISMATCH")
            }
            ConnectTypeServerMessage.ManagerMismatch -> {
                showMessage(
                    getString(R.string.channels_version_mismatch_message) + androidCode,
                    getString(R.string.warning_note),
                    DialogType.UPDATE
                )
                // show the status page only when not connected
                if (currentCoreState != ConnectTypeState.Connected) {
                    showStatus("VERSION_MISMATCH")
                }
            }
            ConnectTypeServerMessage.NotFound -> {

                // If the service is null, forcedBackendIP reads as null and the first test
                // short-circuits, so the !! is never reached on null. Only an empty forced backend
                // IP suppresses the status page.
                if (connectReceiverService?.forcedBackendIP == null || connectReceiverService!!.forcedBackendIP!!.length > 0) {
                    // no forced backend IP known, or a forced backend IP was entered => show status
                    showStatus("NOT_FOUND")
                } else {
                    // forced backend IP is empty => don't show any message
                    Log.d(
                        "connect_app",
                        "Received ConnectTypeServerMessage.NotFound aka html code 404 but no lister QR code was scanned. The manager might still be at startup."
                    )
                }
            }
            ConnectTypeServerMessage.InvalidChannelList, ConnectTypeServerMessage.SingleChannelListIdNotFound -> {
                showMessage(
                    getString(R.string.server_msg_ch_list_id_not_found) + androidCode,
                    getString(R.string.warning_note)
                )
            }
            ConnectTypeServerMessage.SingleChannelListIdExpired, ConnectTypeServerMessage.SingleChannelListIdAcceptanceTimeout -> {
                showMessage(
                    getString(R.string.server_msg_ch_list_id_acceptance_timeout) + androidCode,
                    getString(R.string.warning_note)
                )
                // Cancel any pending pin entry, because the list id it belongs to is no longer
                // accepted.
                handlePinResult(PinResult.CANCELED)
                // check, if fragment is a ChannelsFragment
                // - yes => calls ChannelsFragment.clearSelection()
                // - no => nothing
                val currentFragment1 = currentFragment
                if (currentFragment1 is ChannelsFragment) {
                    currentFragment1.clearSelection()
                }
            }
            ConnectTypeServerMessage.InvalidChannelListDuplicate, ConnectTypeServerMessage.InvalidChannelListRemoved -> {
                showMessage(
                    getString(R.string.server_msg_ch_list_id_invalid) + androidCode,
                    getString(R.string.warning_note),
                    DialogType.INVALID_LIST
                )
                // The list is invalid, so a pending pin entry for it is canceled.
                handlePinResult(PinResult.CANCELED)
            }
            ConnectTypeServerMessage.ChannelPinInvalid -> {
                handlePinResult(PinResult.INVALID)
            }
            ConnectTypeServerMessage.ChannelPinMissing -> {
                handlePinResult(PinResult.MISSING)
            }
            ConnectTypeServerMessage.ChannelPinChanged -> {
                handlePinResult(PinResult.CHANGED)
            }
            ConnectTypeServerMessage.PinVerified -> {
                handlePinResult(PinResult.VERIFIED)
            }
            ConnectTypeServerMessage.AccessRightRevoked -> {
                showMessage(
                    getString(R.string.server_msg_access_right_revoked) + androidCode,
                    getString(R.string.warning_note)
                )
            }
            else -> {
                // Includes a null message, which logs and otherwise does nothing.
                Log.d("connect_app", "Ignoring unknown server message")
            }
        }
    }

}
