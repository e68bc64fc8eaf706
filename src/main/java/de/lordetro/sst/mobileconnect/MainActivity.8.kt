package de.lordetro.sst.mobileconnect

import android.content.SharedPreferences
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.lordetro.connect.connectframework.ConnectChannel
import com.lordetro.connect.connectframework.ConnectReceiverDelegate
import com.lordetro.connect.connectframework.ConnectReceiverService
import com.lordetro.connect.connectframework.ConnectTypeQRCodeEvent
import com.lordetro.connect.connectframework.ConnectTypeState
import de.lordetro.sst.mobileconnect.ui.DraggablePHASetterView
import java.util.LinkedList
import java.util.Queue

class MainActivity : FragmentActivity(),
    ConnectReceiverDelegate,
    SettingsFragment.OnSettingsInteractionListener,
    SettingsFragment.ChangeDesignDialog.OnDesignChangeListener,
    ChannelsFragment.OnChannelsFragmentInteractionListener,
    ChannelFragment.OnChannelFragmentInteractionListener,
    UplinkFragment.OnUplinkFragmentInteractionListener,
    DraggablePHASetterView.OnPHAChangeListener,
    QRScannerFragment.QRUpdateListener {

    private var disableChannelList: Boolean = false

    private var staticConnectionErrorDialog: AlertDialog? = null
    private var staticConnectionFailedDialog: AlertDialog? = null
    private val handler = Handler(Looper.getMainLooper())

    private var messageDialogShown = false

    internal var connectReceiverService: ConnectReceiverService? = null
    private var sharedPreferences: SharedPreferences? = null
    private var currentCoreState: ConnectTypeState? = null
    private var lastMessage: String? = null
    private var lastActiveChannel: ConnectChannel? = null
    private var mdnsMode = false
    private var qrLookupAlreadyValid = false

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

    private var shouldShowBluetoothWarning = false
    private var standaloneStreamStoppedByFrontend = false
    private var currentFragment: Fragment? = null

    private class DialogMessage(val message: String, val headline: String, val type: DialogType)
    private val messageQueue: Queue<DialogMessage> = LinkedList()

    override fun handleQRCodeEvent(event: ConnectTypeQRCodeEvent?) {
        /**
         * In mDNS mode any QR event first cancels the pending PIN request. The event ordinal is
         * appended to the text, e.g. " (mDNS 3)", or " (mDNS null)" for a null event.
         */
        val qrCodeForPinSuffix = if (mdnsMode) {
            handlePinResult(PinResult.CANCELED)
            " (mDNS ${event?.ordinal})"
        } else {
            ""
        }

        if (mdnsMode && currentCoreState == ConnectTypeState.Disconnected) {
            (currentFragment as? ChannelsFragment)?.currentPinRequest?.dismiss()
        }

        when (event) {
            ConnectTypeQRCodeEvent.OutdatedMdns -> {
                if (mdnsMode) {
                    val message = getString(R.string.qr_code_event_outdated_mdns) + qrCodeForPinSuffix
                    showMessage(message, getString(R.string.warning_note))
                } else {
                    Log.w("connect_app", "Got ConnectTypeQRCodeEvent.OutdatedMdns while not in mdnsMode")
                }
            }
            ConnectTypeQRCodeEvent.VersionMismatch -> {
                val message = if (mdnsMode)
                    getString(R.string.channels_version_mismatch_message) + qrCodeForPinSuffix
                    else getString(R.string.qr_code_event_version_mismatch)
                showMessage(message, getString(R.string.warning_note), DialogType.UPDATE)
            }
            ConnectTypeQRCodeEvent.ClientCntUnchanged -> {
                // The list is locked and the selection reset only for a static list while
                // disconnected. The failure dialog below is shown either way.
                if (connectReceiverService?.isCurrentListStatic() == true && currentCoreState == ConnectTypeState.Disconnected) {
                    // In mDNS mode the list stays usable, so a PIN or other entry can still be
                    // picked.
                    disableChannelList = !mdnsMode
                    if (currentFragment is ChannelsFragment && !mdnsMode) {
                        (currentFragment as ChannelsFragment).setChannelListEnabled(false)
                    } else if (currentFragment is ChannelFragment || currentFragment is UplinkFragment) {
                        leaveChannelImmediately()
                    }
                    clearPreviousSelection()
                }
                // Text and headline are empty because this dialog uses its own layout and ignores
                // both.
                showMessage("", "", DialogType.STATIC_CONNECTION_FAILED)
            }
            ConnectTypeQRCodeEvent.ConnectionError -> {
                val message = getString(R.string.qr_code_event_connection_error) + qrCodeForPinSuffix
                showMessage(message, getString(R.string.warning_note), DialogType.QR_CONNECTION_ERROR)
            }
            else -> {
                val message = if (mdnsMode)
                        getString(R.string.qr_code_event_connection_error) + qrCodeForPinSuffix
                    else
                        when (event) {
                    ConnectTypeQRCodeEvent.ProcessingFailed ->
                        getString(R.string.qr_code_event_processing_failed)
                    ConnectTypeQRCodeEvent.Invalidated ->
                        getString(R.string.qr_code_event_invalidated)
                    ConnectTypeQRCodeEvent.Outdated -> {
                        // Only outside mDNS mode does an outdated code drop the saved code and
                        // force a new lookup. The mDNS branch above never reaches this.
                        removeSavedQRCode()
                        getString(R.string.qr_code_event_outdated)
                    }
                    ConnectTypeQRCodeEvent.InvalidChannelList ->
                        getString(R.string.qr_code_event_invalid_channel_list)
                    else -> event.toString()
                }
                showMessage(message, getString(R.string.warning_note))
            }
        }
    }

    private fun removeSavedQRCode() {
        qrLookupAlreadyValid = false
        // Only the saved QR code key is removed; other preferences are kept.
        sharedPreferences?.edit()
            ?.also { editor: SharedPreferences.Editor -> editor.remove("LAST_SC_QR_CODE") }
            ?.apply()
    }
    fun showMessage(message: String, headline: String = getString(R.string.channels_server_message_title), type: DialogType = DialogType.STANDARD) {
        // Everything runs on the main looper, so callers on any thread are serialized with dialog
        // dismissal. While a dialog is up, later messages wait in the queue instead of stacking
        // dialogs.
        handler.post {
            if (messageDialogShown) {
                // The queue holds at most five waiting messages. A sixth arrival drops the oldest,
                // even when the new one turns out to be a repeat and is not added.
                if (messageQueue.size >= 5) {
                    messageQueue.poll()
                }
                // Repeats are matched on message text only, against the last text passed in,
                // whether that one was shown or queued. Headline and type are ignored, so the same
                // text under another type is also skipped.
                if (lastMessage != message) {
                    messageQueue.add(DialogMessage(message, headline, type))
                }
            } else {
                showMessageImmediately(message, headline, type)
            }
            // This is updated even for skipped repeats, so only back-to-back identical texts are
            // collapsed.
            lastMessage = message
        }
    }

    private fun showMessageImmediately(
        message: String,
        headline: String,
        type: DialogType,
    ) {
        // This is set before the dialog is built so anything posted meanwhile is queued. It stays
        // true through the whole chain of queued dialogs.
        messageDialogShown = true

        // A public list gets the plain dialog here, because its clear button would do nothing for
        // a public list.
        if (type == DialogType.INVALID_LIST && connectReceiverService?.isCurrentListPublic() == true) {
            showStandardMessage(message, headline)
            return
        }

        when (type) {
            DialogType.STANDARD -> showStandardMessage(message, headline)
            DialogType.UPDATE -> showUpdateMessage(message, headline)
            DialogType.INVALID_LIST -> showInvalidListMessage(message, headline)
            DialogType.BLUETOOTH_WARNING -> showBluetoothWarningMessage()
            DialogType.QR_SCANNER_ISSUE -> showQRIssueMessage(message, headline)
            DialogType.STATIC_CONNECTION_FAILED -> showStaticConnectionFailedMessage()
            DialogType.QR_CONNECTION_ERROR -> showQRConnectionErrorMessage(message, headline)
        }
    }

    private fun dismissMessageDialog() {
        // Posted rather than run inline, so the next queued dialog opens only after the current
        // dismissal has finished.
        handler.post {
            // When the dialog is dismissed, we check in the messageQueue if any messages are remaining.
            // If so, we show the next message in the queue. Otherwise, we just set messageDialogShown to false.
            if (messageQueue.isEmpty()) {
                messageDialogShown = false
            } else {
                // messageDialogShown stays true the entire time while we are emptying the queue.
                val message = messageQueue.poll()
                if (message != null) {
                    showMessageImmediately(message.message, message.headline, message.type)
                }
            }
        }
    }

    private fun showStandardMessage(message: String, headline: String = getString(R.string.channels_server_message_title)) {
        AlertDialog.Builder(this, getAlertDialogStyle())
            .setTitle(Html.fromHtml("<b>$headline</b>", 0))
            .setMessage(message)
            .setPositiveButton(getText(R.string.button_ok)) { _, _ -> }
            .setOnDismissListener { dismissMessageDialog() }
            .show()
    }

    private fun showUpdateMessage(message: String, headline: String = getString(R.string.warning_note)) {
        AlertDialog.Builder(this, getAlertDialogStyle())
            .setTitle(Html.fromHtml("<b>$headline</b>", 0))
            .setMessage(message)
            .setPositiveButton(getText(R.string.qr_code_event_version_mismatch_update)) { _, _ ->
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            }
            .setNeutralButton(getText(R.string.button_cancel)) { _, _ -> }
            .setOnDismissListener { dismissMessageDialog() }
            .show()
    }

    private fun showInvalidListMessage(message: String, headline: String = getString(R.string.warning_note)) {
        AlertDialog.Builder(this, getAlertDialogStyle())
            .setTitle(Html.fromHtml("<b>$headline</b>", 0))
            .setMessage(message)
            .setPositiveButton(getText(R.string.button_ok)) { _, _ -> }
            .setNeutralButton(getText(R.string.channel_list_clear_button)) { _, _ ->
                if (connectReceiverService?.isCurrentListPublic() == false) {
                    // Clearing applies only to non-public lists.
                    clearConnection()
                }
            }.setOnDismissListener { dismissMessageDialog() }
            .show()
    }

    private fun showQRConnectionErrorMessage(message: String, headline: String = getString(R.string.warning_note)) {
        staticConnectionErrorDialog = AlertDialog.Builder(this, getAlertDialogStyle())
            .setTitle(Html.fromHtml("<b>$headline</b>", 0))
            .setMessage(message)
            .setPositiveButton(getText(R.string.retry_button)) { _, _ -> }
            .setNeutralButton(getText(R.string.channel_list_clear_button)) { _, _ ->
                if (connectReceiverService?.isCurrentListPublic() == false) {
                    clearConnection()
                }
            }.setOnDismissListener {
                // This runs on every way of closing, including retry, clear and back. The service
                // is always asked to leave the denied state once the user has seen the error.
                if (currentCoreState == ConnectTypeState.ServiceDenied) {
                    connectReceiverService?.leaveServiceDeniedState()
                }
                dismissMessageDialog()
                // This reference is cleared so later code does not act on a dismissed dialog.
                staticConnectionErrorDialog = null
            }
            .show()
    }

    private fun showStaticConnectionFailedMessage() {
        staticConnectionFailedDialog = AlertDialog.Builder(this, getAlertDialogStyle(true))
            .setView(layoutInflater.inflate(R.layout.dialog_static_connection_failed, null))
            .setOnDismissListener {
                dismissMessageDialog()
                staticConnectionFailedDialog = null
            }
            .show()

        // Buttons are looked up after show(), since the custom layout is only attached to the
        // dialog once it is shown.
        staticConnectionFailedDialog?.findViewById<Button?>(R.id.dialog_static_con_fail_button_dismiss)?.let {
            it.setOnClickListener {
                staticConnectionFailedDialog?.dismiss()
            }
        }

        staticConnectionFailedDialog?.findViewById<Button?>(R.id.dialog_static_con_fail_button_resume)?.let {
            it.setOnClickListener {
                staticConnectionFailedDialog?.dismiss()
                val parentLayer = currentFragment
                if (parentLayer is ChannelsFragment) {
                    // Selection is deferred to a later main-thread turn instead of running inside
                    // the click that dismisses the dialog.
                    handler.post {
                        parentLayer.selectChannelIfInList(lastActiveChannel)
                    }
                } else {
                    Log.e("connect_app", "dialog_static_con_fail_button_resume click ignored: unexpected parent fragment: $parentLayer")
                }
            }
            // Resume is offered only while connected, with a remembered channel, and when the
            // stream was not stopped by the app itself.
            it.visibility = if (currentCoreState == ConnectTypeState.Connected && !standaloneStreamStoppedByFrontend && lastActiveChannel != null) View.VISIBLE else View.GONE
        }
    }
    private fun showBluetoothWarningMessage() {
        val dialog = AlertDialog.Builder(this, getAlertDialogStyle(true))
            .setView(layoutInflater.inflate(R.layout.dialog_bt_alert, null))
            .setOnDismissListener { dismissMessageDialog() }
            .show()

        dialog.findViewById<Button?>(R.id.dialog_bt_alert_button_dismiss)?.let { button ->
            button.setOnClickListener {
                // This only hides the warning for the running session.
                shouldShowBluetoothWarning = false
                dialog.dismiss()
            }
        }

        dialog.findViewById<Button?>(R.id.dialog_bt_alert_button_dismiss_and_remember)?.let { button ->
            button.setOnClickListener {
                shouldShowBluetoothWarning = false
                // This persists false under SHOW_BLUETOOTH_WARNING so the warning stays off after
                // restart. apply() writes asynchronously.
                sharedPreferences?.edit()
                    ?.also { it: SharedPreferences.Editor -> it.putBoolean("SHOW_BLUETOOTH_WARNING", shouldShowBluetoothWarning) }
                    ?.apply()
                dialog.dismiss()
            }
        }
    }
    private fun showQRIssueMessage(message: String, headline: String = getString(R.string.warning_note)) {
        AlertDialog.Builder(this, getAlertDialogStyle())
            .setTitle(Html.fromHtml("<b>$headline</b>", 0))
            .setMessage(message)
            .setPositiveButton(getText(R.string.confirmation_got_it)) { _, _ -> }
            .setNeutralButton(getString(R.string.confirmation_close_app)) { _, _ ->
                this.finishAndRemoveTask()
            }
            .setOnDismissListener { dismissMessageDialog() }
            .show()
    }
}
