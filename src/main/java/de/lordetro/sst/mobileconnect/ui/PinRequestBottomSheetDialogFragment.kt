/*
 * A bottom sheet collects a six-character pin, one character per EditText, then passes the pin and
 * the channel to usePinOnChannel and dismisses itself. Each typed character is appended to pin,
 * and getNextInput uses pin's length to pick and focus the next field, while the handler masks the
 * just-typed character with "*" after a delay. Delete on fields two to six removes the last
 * character and steps focus back. While the sheet is shown, updateChannel can swap in a matching
 * channel and refresh the text. Cancelling or the close button runs onCancelCallback, and
 * destruction reports to MainActivity.
 */
package de.lordetro.sst.mobileconnect.ui

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lordetro.connect.connectframework.ConnectChannel
import com.lordetro.connect.connectframework.InvalidNativeStateException
import de.lordetro.sst.mobileconnect.MainActivity
import de.lordetro.sst.mobileconnect.R
import de.lordetro.sst.mobileconnect.databinding.ChannelsPinSheetBinding

/**
 * The time after the pin input character is kept visible (in ms).
 */
private const val LAST_INPUT_VISIBLE_TIME = 500L

class PinRequestBottomSheetDialogFragment(
    private val darkMode: Boolean,
    private var channelName: String,
    private val headline: String,
    private val hint: String,
    private val channelIdString: String,
    private var channel: ConnectChannel?,
    private val onCancelCallback: () -> Unit,
    private val usePinOnChannel: (pin: String, channel: ConnectChannel) -> Unit,
) : BottomSheetDialogFragment() {

    // For the system, which recreates a shown sheet after a rotation or a process restore. The
    // channel and callbacks are gone then, so onCreate closes that sheet.
    constructor() : this(false, "", "", "", "", null, {}, { _, _ -> })

    /**
     * Backing field for binding; it is null before onCreateView and after onDestroyView.
     */
    private var _binding: ChannelsPinSheetBinding? = null

    // This property is only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!

    /**
     * The field that accepts the next character; only this field is enabled while the pin is
     * typed.
     */
    private var currentInput: EditText? = null
    /**
     * The field whose clear character is still visible until the delayed mask or the next input
     * replaces it with "*".
     */
    private var lastInput: EditText? = null
    /**
     * At construction the fragment is not yet attached, so context is null and the main looper is
     * used; all masking callbacks therefore run on the UI thread.
     */
    private val handler: Handler = Handler(context?.mainLooper ?: Looper.getMainLooper())

    /**
     * Characters entered so far, in order. Its length decides which field getNextInput returns, so
     * it must stay in step with the fields.
     */
    private var pin = ""

    /**
     * Cleared by dismiss, so isActive reports false once the sheet starts closing.
     */
    private var active = true

    fun getRequestingChannelIdString() = channelIdString

    fun isActive() = active

    @Throws(InvalidNativeStateException::class)
    fun updateChannel(newChannel: ConnectChannel) {
        // A channel is accepted when either its singleChannelListId or its identKey equals the id
        // this sheet was opened for; any other channel is logged and ignored.
        if (newChannel.singleChannelListId == channelIdString ||
            newChannel.identKey == channelIdString
        ) {
            updateName(newChannel.name)
            channel = newChannel
        } else {
            Log.e(
                "connect_app",
                "Tried to update pin dialog channel var by using an unrelated channel object. Ignored."
            )
        }
    }

    private fun updateName(name: String) {
        // Text is only rebuilt for a new name and only when no hint is set, because a hint
        // replaces the name-based text.
        if (name != channelName) {
            channelName = name
            if (hint.isEmpty()) {
                binding.apply {
                    pinSheetText.text = getString(R.string.enter_pin_text_android, channelName)
                }
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        // The callback runs before the dialog's own cancel handling.
        onCancelCallback.invoke()
        super.onCancel(dialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.PinRequestBottomSheetDialogTheme)
        // A restored instance was built by the no-argument constructor and has no real channel or
        // callbacks, so it is closed straight away.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = ChannelsPinSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (headline.isNotEmpty()) {

            binding.apply {
                pinSheetHeadline.text = headline
                pinSheetAccessibilityHeadline.contentDescription = headline
            }
        }

        if (hint.isEmpty()) {
            binding.apply {
                pinSheetText.text = getString(R.string.enter_pin_text_android, channelName)
            }
        } else {
            binding.apply {
                pinSheetText.text = hint
            }
        }

        super.onViewCreated(view, savedInstanceState)

        // The headline's text is set on the view, so this helper view is excluded from
        // accessibility and disabled.
        binding.pinSheetAccessibilityHeadline.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        binding.pinSheetAccessibilityHeadline.isEnabled = false

        val textColor = if (darkMode) {
            resources.getColor(R.color.white, activity?.theme)
        } else {
            resources.getColor(R.color.black, activity?.theme)
        }
        binding.pinSheetHeadline.setTextColor(textColor)
        binding.pinSheetText.setTextColor(textColor)

        /**
         * Update pin text as user input changes
         */
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Writing "*" or "" into a field also fires this watcher, so only a single
                // non-mask character counts as input. Example: typing "7" into field one gives pin
                // "7", field two becomes current, field one is disabled, and 500 ms later it shows
                // "*".
                if (s?.length == 1 && s.toString() != "*") {
                    // A pending mask is dropped here because the previous field is masked at once
                    // on the next line instead.
                    handler.removeCallbacksAndMessages(null)

                    pin += s
                    lastInput?.setText("*")
                    lastInput = currentInput

                    // Called after appending, so a pin of length n selects field n + 1.
                    currentInput = getNextInput()
                    currentInput?.isEnabled = true
                    currentInput?.requestFocus()

                    lastInput?.isEnabled = false

                    handler.postDelayed({
                        lastInput?.setText("*")
                        lastInput = null
                    }, LAST_INPUT_VISIBLE_TIME)
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        }

        _binding?.pinSheetInput1?.addTextChangedListener(textWatcher)
        _binding?.pinSheetInput2?.addTextChangedListener(textWatcher)
        _binding?.pinSheetInput3?.addTextChangedListener(textWatcher)
        _binding?.pinSheetInput4?.addTextChangedListener(textWatcher)
        _binding?.pinSheetInput5?.addTextChangedListener(textWatcher)
        _binding?.pinSheetInput6?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // The sixth field completes the pin. If channel is still null, usePinOnChannel is
            // skipped but the sheet is dismissed anyway.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s?.length == 1 && s.toString() != "*") {
                    handler.removeCallbacksAndMessages(null)

                    pin += s
                    lastInput?.setText("*")
                    lastInput = currentInput

                    lastInput?.isEnabled = false

                    lastInput?.setText("*")

                    channel?.let { usePinOnChannel.invoke(pin, it) }
                    dismiss()
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        /**
         * Remove the last pin digit when delete is pressed in the current input
         */
        val keyListener = View.OnKeyListener { v, keyCode, event ->
            var handled = false
            // Only the current, empty field reacts. Example: pin "123" with field four current
            // becomes "12", field three is cleared, enabled and focused, and field four is
            // disabled. Field one has no listener, so an empty pin never reaches the substring.
            if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN
                && currentInput == v
            ) {
                handler.removeCallbacksAndMessages(null)
                pin = pin.substring(0, pin.length - 1)
                lastInput = currentInput
                currentInput = getNextInput()
                currentInput?.setText("")
                currentInput?.isEnabled = true
                currentInput?.requestFocus()

                lastInput?.isEnabled = false

                lastInput = null

                handled = true
            }
            handled
        }

        _binding?.pinSheetInput2?.setOnKeyListener(keyListener)
        _binding?.pinSheetInput3?.setOnKeyListener(keyListener)
        _binding?.pinSheetInput4?.setOnKeyListener(keyListener)
        _binding?.pinSheetInput5?.setOnKeyListener(keyListener)
        _binding?.pinSheetInput6?.setOnKeyListener(keyListener)

        // Resets the pin so getNextInput starts again at field one.
        pin = ""

        currentInput = getNextInput()

        currentInput?.requestFocus()

        // Stays 0 when no window metrics are available, in which case the default peek height is
        // kept.
        var height = 0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = activity?.windowManager?.currentWindowMetrics

            windowMetrics?.also {
                height = it.bounds.height()
            }

        } else {
            val display: Display? = activity?.windowManager?.defaultDisplay
            val outMetrics = DisplayMetrics()
            display?.getMetrics(outMetrics)

            height = outMetrics.heightPixels
        }

        (dialog as? BottomSheetDialog).apply {
            if (this != null) {
                if (height != 0) {
                    // Setting the peek height to the whole window height shows the sheet at full
                    // height instead of partly collapsed.
                    this.behavior.peekHeight = height
                }
            }
        }

        binding.apply {
            // dismiss does not go through onCancel, so the cancel callback is invoked here
            // directly.
            pinSheetCloseButton.setOnClickListener {
                onCancelCallback.invoke()
                dismiss()
            }
        }
    }

    /**
     * Maps pin lengths 0 to 5 to fields one to six; any longer pin is logged and falls back to
     * field six.
     */
    private fun getNextInput(): EditText {

        return when (pin.length) {
            0 -> binding.pinSheetInput1
            1 -> binding.pinSheetInput2
            2 -> binding.pinSheetInput3
            3 -> binding.pinSheetInput4
            4 -> binding.pinSheetInput5
            5 -> binding.pinSheetInput6
            else -> {
                Log.e("connect_app", "Pin input out of range")
                binding.pinSheetInput6
            }
        }
    }

    /**
     * Drops pending callbacks and masks the last visible digit when the fragment stops.
     */
    override fun onStop() {
        handler.removeCallbacksAndMessages(null)

        lastInput?.setText("*")
        lastInput = null
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after super so the view hierarchy is not held once the view is destroyed.
        _binding = null
    }

    override fun onDestroy() {
        (activity as MainActivity).onPinRequestDestroyed()
        super.onDestroy()
    }

    override fun dismiss() {
        // Set before super so callers checking isActive see the sheet as closing right away.
        active = false

        super.dismiss()
    }
}
