package de.lordetro.sst.mobileconnect

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import de.lordetro.sst.mobileconnect.databinding.DialogBackendIpBinding
import de.lordetro.sst.mobileconnect.databinding.FeedbackSheetBinding
import de.lordetro.sst.mobileconnect.databinding.FragmentSettingsBinding
import de.lordetro.sst.mobileconnect.databinding.LegalSheetBinding
import de.lordetro.sst.mobileconnect.databinding.SettingsDesignDialogCheckableTextviewBinding

// argument keys, as MainActivity.showSettingsFragment puts them
private const val ARG_DARK_MODE = "dark_mode"
private const val ARG_DARK_MODE_FOLLOW_SYSTEM = "dark_mode_follow_system"
private const val ARG_AUTOPLAY = "autoplay"

/**
 * Settings screen: design, autoplay, onboarding, feedback, and the imprint, licenses and privacy
 * pages in a bottom sheet. Choices go to the host through [OnSettingsInteractionListener] at once;
 * the design is applied by the host when the screen is left.
 */
class SettingsFragment : Fragment() {

    private var listener: OnSettingsInteractionListener? = null

    private var _binding: FragmentSettingsBinding? = null
    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!
    private var _legalSheetBinding: LegalSheetBinding? = null
    private val legalSheetBinding get() = _legalSheetBinding!!
    private var _feedbackSheetBinding: FeedbackSheetBinding? = null
    private val feedbackSheetBinding get() = _feedbackSheetBinding!!
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var bottomFeedbackBehavior: BottomSheetBehavior<View>? = null

    private var autoplay = false
    /**
     * Checked row of the design dialog, in the order of [Design]: 0 dark, 1 light, 2 follow the
     * system. Read by the host through getCheckedDesignItem.
     */
    var designItemPos = Design.SYSTEM.ordinal
        private set

    /**
     * The rows of the design dialog, in this order.
     */
    enum class Design {
        DARK,
        LIGHT,
        SYSTEM
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host has to implement the listener interface, otherwise attaching fails.
        if (context is OnSettingsInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnSettingsInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            autoplay = it.getBoolean(ARG_AUTOPLAY)
            designItemPos = when {
                it.getBoolean(ARG_DARK_MODE_FOLLOW_SYSTEM, true) -> Design.SYSTEM.ordinal
                it.getBoolean(ARG_DARK_MODE) -> Design.DARK.ordinal
                else -> Design.LIGHT.ordinal
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val mainActivity = activity as MainActivity?
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        // Both sheets are attached to the CoordinatorLayout root, so BottomSheetBehavior.from finds
        // their behavior.
        _legalSheetBinding = LegalSheetBinding.inflate(inflater, binding.root, true)
        _feedbackSheetBinding = FeedbackSheetBinding.inflate(inflater, binding.root, true)

        if (mainActivity != null && mainActivity.customizationActive) {
            mainActivity.customBackgroundColor?.let { background ->
                binding.settingsBackground.setBackgroundColor(background)
                mainActivity.updateStatusBarColor(background, !mainActivity.customOverlayDark)
            }
            mainActivity.customHighlightColor?.let {
                feedbackSheetBinding.feedbackOverlay.background = ResourcesCompat.getDrawable(resources,
                    R.drawable.background_feedback_custom, mainActivity.theme)
            }
            mainActivity.customOverlayColor?.let { overlay ->
                DrawableCompat.setTint(DrawableCompat.wrap(binding.settingsBackButton.drawable), overlay)
                binding.settingsName.setTextColor(overlay)
            }
        } else {
            context?.let {
                mainActivity?.updateStatusBarColor(it.getColor(R.color.colorPrimaryDark), true)
            }
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val mainActivity = activity as MainActivity?

        binding.settingsBackButton.setOnClickListener { mainActivity?.handleBackEvent() }

        binding.settingsDarkModeButton.setOnClickListener {
            ChangeDesignDialog().show(childFragmentManager, MainActivity.FRAGMENT_DIALOG)
        }

        // Set before the listener, so the initial value is not reported back.
        binding.settingsAutoplaySwitch.isChecked = autoplay
        binding.settingsAutoplaySwitch.setOnCheckedChangeListener { _, isChecked ->
            autoplay = isChecked
            listener?.onAutoplaySettingChange(isChecked)
        }

        binding.settingsOnboardingButton.setOnClickListener { listener?.showOnboardingFragment() }

        // The event's own onboarding is offered only when the server sent one.
        binding.settingsCustomOnboardingButton.visibility =
            if (mainActivity?.customOnboardingAvailable == true) View.VISIBLE else View.GONE
        binding.settingsCustomOnboardingButton.setOnClickListener {
            listener?.showCustomOnboardingFragment(false)
        }

        binding.settingsVersion.text = getString(R.string.settings_version, BuildConfig.VERSION_NAME,
            mainActivity?.getFrameworkVersion() ?: "")
        // A long press on the version opens the backend IP dialog.
        binding.settingsVersion.setOnLongClickListener {
            BackendIpDialog().show(childFragmentManager, MainActivity.FRAGMENT_DIALOG)
            true
        }

        initLegalSheet()
        initFeedbackSheet()
    }

    private fun initLegalSheet() {
        // Both containers start hidden. Only the licenses and privacy pages show theirs.
        legalSheetBinding.legalSheetDataSharingOptionContainer.visibility = View.GONE
        legalSheetBinding.legalSheetDataSharingDivider.visibility = View.GONE
        legalSheetBinding.legalSheetAndroidLicensesContainer.visibility = View.GONE
        bottomSheetBehavior = BottomSheetBehavior.from(legalSheetBinding.root as View).apply {
            isHideable = true
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_HIDDEN
            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // A sheet swiped away is closed as well.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        saveDataSharingChoice()
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }
            })
        }

        binding.settingsImprint.setOnClickListener { openLegalSheet(IMPRINT_CONTENT) }
        binding.settingsLicenses.setOnClickListener { openLegalSheet(LICENSES_CONTENT) }
        binding.settingsPrivacy.setOnClickListener { openLegalSheet(PRIVACY_CONTENT) }

        legalSheetBinding.legalSheetAndroidLicensesButton.setOnClickListener {
            listener?.showAndroidLicenses()
        }
        // The whole option row toggles the box.
        legalSheetBinding.legalSheetDataSharingOption.setOnClickListener {
            legalSheetBinding.settingsPrivacyCheckbox.toggle()
        }
        legalSheetBinding.sheetCloseButton.setOnClickListener { closeLegalSheet() }
    }

    /**
     * The licenses page also offers the Android licenses, the privacy page the data-sharing box.
     */
    private fun openLegalSheet(content: String) {
        loadContent(activity, legalSheetBinding.sheetWebView, content)
        legalSheetBinding.legalSheetAndroidLicensesContainer.visibility =
            if (content == LICENSES_CONTENT) View.VISIBLE else View.GONE
        val privacy = content == PRIVACY_CONTENT
        legalSheetBinding.legalSheetDataSharingOptionContainer.visibility = if (privacy) View.VISIBLE else View.GONE
        legalSheetBinding.legalSheetDataSharingDivider.visibility = if (privacy) View.VISIBLE else View.GONE
        if (privacy) {
            legalSheetBinding.settingsPrivacyCheckbox.isChecked = (activity as MainActivity?)?.shareUserData ?: false
        }
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    private fun closeLegalSheet() {
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        legalSheetBinding.scrollSheet.smoothScrollBy(0, 0)
        legalSheetBinding.scrollSheet.scrollTo(0, 0)
        saveDataSharingChoice()
    }

    /**
     * Hands a changed data-sharing choice to the host. Only the privacy page shows the box, so
     * nothing is saved after the other pages.
     */
    private fun saveDataSharingChoice() {
        val sheet = _legalSheetBinding ?: return
        if (sheet.legalSheetDataSharingOptionContainer.visibility != View.VISIBLE) return
        val shareUserData = sheet.settingsPrivacyCheckbox.isChecked
        if (shareUserData != (activity as MainActivity?)?.shareUserData) {
            listener?.setShareUserData(shareUserData)
        }
    }

    private fun initFeedbackSheet() {
        bottomFeedbackBehavior = BottomSheetBehavior.from(feedbackSheetBinding.root as View).apply {
            isHideable = true
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_HIDDEN
        }
        // Feedback asked for here is the user's own choice, so there is no "don't show again".
        feedbackSheetBinding.feedbackDontShowAgain.visibility = View.GONE

        binding.settingsFeedbackButton.setOnClickListener {
            bottomFeedbackBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }
        feedbackSheetBinding.feedbackCloseButton.setOnClickListener {
            bottomFeedbackBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }
        feedbackSheetBinding.feedbackGood.setOnClickListener {
            listener?.feedbackEmojiClicked(MainActivity.Feedback.GOOD)
            bottomFeedbackBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }
        feedbackSheetBinding.feedbackBad.setOnClickListener {
            listener?.feedbackEmojiClicked(MainActivity.Feedback.BAD)
            bottomFeedbackBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * The design chosen in [ChangeDesignDialog], handed on by the host. It is stored at once and
     * applied when settings are left.
     */
    fun changeDesign(newDesign: Design) {
        designItemPos = newDesign.ordinal
        when (newDesign) {
            Design.DARK -> listener?.onDarkModeSettingChange(false, true)
            Design.LIGHT -> listener?.onDarkModeSettingChange(false, false)
            Design.SYSTEM -> listener?.onDarkModeSettingChange(true, null)
        }
    }

    /**
     * First step of back: returns true if the feedback sheet was open and is closed now.
     */
    fun closeFeedbackOverlay(): Boolean {
        bottomFeedbackBehavior?.let {
            if (it.state != BottomSheetBehavior.STATE_HIDDEN) {
                it.state = BottomSheetBehavior.STATE_HIDDEN
                return true
            }
        }
        return false
    }

    /**
     * Second step of back: returns true if the legal sheet was open and is closed now, with a
     * changed data-sharing choice saved.
     */
    fun closeBottomSheetOrSaveChanges(): Boolean {
        bottomSheetBehavior?.let {
            if (it.state != BottomSheetBehavior.STATE_HIDDEN) {
                closeLegalSheet()
                return true
            }
        }
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        _legalSheetBinding = null
        _feedbackSheetBinding = null
        bottomSheetBehavior = null
        bottomFeedbackBehavior = null
    }

    /**
     * Releases the host so a detached fragment doesn't keep it.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Single choice of [Design]. Its listener is the host activity, which hands the choice to the
     * settings screen shown at that time.
     */
    class ChangeDesignDialog : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return (context as? MainActivity)?.let { ctx ->
                val listener: OnDesignChangeListener = ctx
                val names = listOf(
                    getString(R.string.settings_design_dark),
                    getString(R.string.settings_design_light),
                    getString(R.string.settings_design_system)
                )
                val adapter = object : ArrayAdapter<String>(ctx, R.layout.settings_design_dialog_checkable_textview, names) {
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val itemBinding = if (convertView != null) {
                            SettingsDesignDialogCheckableTextviewBinding.bind(convertView)
                        } else {
                            SettingsDesignDialogCheckableTextviewBinding.inflate(LayoutInflater.from(context), parent, false)
                        }
                        itemBinding.text1.text = getItem(position)
                        return itemBinding.root
                    }
                }
                AlertDialog.Builder(ctx, ctx.getAlertDialogStyle())
                    .setTitle(getString(R.string.settings_design))
                    .setSingleChoiceItems(adapter, listener.getCheckedDesignItem()) { dialog, which ->
                        listener.onChangeDesign(Design.values()[which])
                        dialog.dismiss()
                    }
                    .setNegativeButton(getString(R.string.button_cancel)) { _, _ ->
                        dialog?.cancel()
                    }
                    .create()
            } ?: super.onCreateDialog(savedInstanceState)
        }

        interface OnDesignChangeListener {
            fun onChangeDesign(newDesign: Design)
            fun getCheckedDesignItem(): Int
        }
    }

    /**
     * Sets the backend IP by hand: a valid IP is used, an empty one forgets the stored one, and an
     * invalid one only gets the invalid toast (MainActivity.checkAndApplyIP).
     */
    class BackendIpDialog : DialogFragment() {

        private var input: EditText? = null

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return (context as? MainActivity)?.let { ctx ->
                val dialogBinding = DialogBackendIpBinding.inflate(LayoutInflater.from(ctx))
                input = dialogBinding.dialogEditText
                dialogBinding.dialogEditText.setText(ctx.connectReceiverService?.forcedBackendIP ?: "")
                AlertDialog.Builder(ctx, ctx.getAlertDialogStyle())
                    .setView(dialogBinding.root)
                    .setPositiveButton(getString(R.string.button_ok)) { _, _ ->
                        ctx.closeKeyboard()
                        ctx.checkAndApplyIP(input?.text.toString().trim())
                    }
                    .setNegativeButton(getString(R.string.button_cancel)) { _, _ ->
                        ctx.closeKeyboard()
                        dialog?.cancel()
                    }
                    .create()
            } ?: super.onCreateDialog(savedInstanceState)
        }

        override fun onResume() {
            super.onResume()
            // The keyboard is forced open so the IP can be typed right away.
            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            input?.requestFocus()
        }
    }

    interface OnSettingsInteractionListener {
        fun onDarkModeSettingChange(followSystem: Boolean, darkMode: Boolean?)
        fun onAutoplaySettingChange(autoplay: Boolean)
        fun showOnboardingFragment()
        fun showCustomOnboardingFragment(showNotShowAgainButton: Boolean)
        fun showAndroidLicenses()
        fun setShareUserData(shareUserData: Boolean)
        fun feedbackEmojiClicked(feedback: MainActivity.Feedback)
        // The host's feedbackEmojiClicked logs the feedback through this.
        fun logFeedbackToFirebase(feedback: MainActivity.Feedback)
    }
}
