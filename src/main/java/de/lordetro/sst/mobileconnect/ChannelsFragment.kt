/*
 * Lists the channels and groups of the activity's root group, or its mdns group in mdns mode, and
 * lets the user open nested groups, search by id or name, and enter pins or passwords. When there
 * is nothing to list, a status view shows a looping Lottie search animation or the current status.
 * The activity drives it through showChannelList, showStatus, startServiceDiscoveryAnimation,
 * processScannedIdentKey and handlePinResult; the fragment answers through its listener with
 * verifyPin, findChannel and showChannelFragment. currentGroup with groupStack, and waitingChannel
 * with isWaitingForPinVerification, carry state between these calls, and onPause copies part of it
 * into the activity for onResume.
 */
package de.lordetro.sst.mobileconnect

import android.animation.Animator
import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.HeaderViewListAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.airbnb.lottie.LottieDrawable
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.lordetro.connect.connectframework.ConnectChannel
import com.lordetro.connect.connectframework.ConnectChannelInterface
import com.lordetro.connect.connectframework.ConnectFeed
import com.lordetro.connect.connectframework.ConnectGroup
import com.lordetro.connect.connectframework.ConnectGroupInterface
import com.lordetro.connect.connectframework.ConnectMdnsChannel
import com.lordetro.connect.connectframework.ConnectNode
import com.lordetro.connect.connectframework.InvalidNativeStateException

import de.lordetro.sst.mobileconnect.databinding.ChannelListHeaderBinding
import de.lordetro.sst.mobileconnect.databinding.FeedbackSheetBinding
import de.lordetro.sst.mobileconnect.databinding.FragmentChannelsBinding
import de.lordetro.sst.mobileconnect.ui.PinRequestBottomSheetDialogFragment

import java.lang.reflect.Field
import java.util.ArrayList
import java.util.Stack

import kotlin.jvm.JvmStatic

/**
 * Argument keys written by newInstance and read in onCreate and onViewCreated.
 */
private const val DISABLE_CHANNEL_LIST = "DISABLE_CHANNEL_LIST"
/**
 * The length of typed text decides what it is compared with: 6 characters against ident keys, 8
 * against single-channel-list ids.
 */
private const val IDENT_KEY_LENGTH = 6
private const val SCANNED_IDENT_KEY = "SCANNED_IDENT_KEY"
private const val SHOULD_AUTOSELECT = "SHOULD_AUTOSELECT"
private const val SINGLE_CHANNEL_LIST_ID_LENGTH = 8

class ChannelsFragment : Fragment() {

    /**
     * Checked at every repeat of the search animation, so the loop stops at a cycle boundary once
     * a status is visible.
     */
    private val animatorListener = object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) = endAnimationIfTimeHasCome()

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }
    }

    /**
     * Main-thread handler for work that must wait a loop pass; onPause drops whatever is still
     * pending.
     */
    private val handler = Handler(this.context?.mainLooper ?: Looper.getMainLooper())

    private var listener: OnChannelsFragmentInteractionListener? = null
    private var adapter: ChannelListAdapter? = null
    /**
     * Null means the root group is shown.
     */
    private var currentGroup: ConnectGroup? = null
    /**
     * True once showStatus has filled the status texts; it stops the animation loop and tells
     * showStatusView to clear the old texts.
     */
    private var statusVisible = false
    /**
     * Created once in onCreate and reused by every failed scan or id search.
     */
    private lateinit var channelNotFoundToast: Toast
    /**
     * The channel whose pin verification is pending through verifyPin; fillChannelList and
     * reselectNodes keep its row checked until a result arrives.
     */
    private var waitingChannel: ConnectChannel? = null
    private var isWaitingForPinVerification = false
    /**
     * True while the list container is shown, false while the status view is.
     */
    private var showsChannelList = false
    /**
     * While false, clicks and selections only report to handleDisabledChannelListInteraction.
     */
    private var channelListEnabled = true
    /**
     * Only the first resume acts on a scanned ident key from the arguments.
     */
    private var firstResume = true
    /**
     * Set when a channel screen is opened; the next onResume restores the active search UI and
     * clears it.
     */
    private var showsChannel = false
    /**
     * The open pin sheet, if any; it is dismissed when another node is clicked, when the status
     * view appears and when the view is destroyed.
     */
    var currentPinRequest: PinRequestBottomSheetDialogFragment? = null
    /**
     * The last status shown; it is used when the activity has no status and cleared when the list
     * is filled.
     */
    var currentStatus: String? = null
    /**
     * Null means unknown, and several checks use != false, so they treat null like an active
     * search UI.
     */
    private var showsChannelSearchActive: Boolean? = null
    private var shouldAutoselect = false
    /**
     * True while the root level is shown; popCurrentGroup returns false there so the caller can
     * handle the back press.
     */
    private var atRootGroup = true
    private var lastScannedIdentKey: String? = null
    /**
     * The latest search text; it is cleared when the search UI closes and saved into the activity
     * in onPause.
     */
    private var lastTypedId: String? = null
    /**
     * Heights of the search container when expanded and collapsed, copied onto the fake bar while
     * the status view is shown.
     */
    private var searchHeight = 0
    private var searchHeightCollapsed = 0
    /**
     * Ancestors of currentGroup with the outermost at the bottom; the root itself is never pushed
     * because it appears as a null currentGroup.
     */
    private val groupStack = Stack<ConnectGroup>()
    private val lowAlpha = 0.25f
    private val midAlpha = 0.5f
    private val fullAlpha = 1f
    private var fadeInAnimation: Animation? = null
    private var fadeOutAnimation: Animation? = null
    /**
     * Built by prepareCustomListItemBackground; each row gets its own mutated copy.
     */
    private var customListItemBackground: Drawable? = null
    private var bottomFeedbackBehavior: BottomSheetBehavior<View>? = null

    private var _binding: FragmentChannelsBinding? = null
    // This property is only valid between onCreateView and
    // onDestroyView.
    internal val binding get() = _binding!!

    private var _channelListHeaderBinding: ChannelListHeaderBinding? = null
    // This property is only valid between onCreateView and
    // onDestroyView.
    private val channelListHeaderBinding get() = _channelListHeaderBinding!!

    private var _feedbackSheetBinding: FeedbackSheetBinding? = null
    // This property is only valid between onCreateView and
    // onDestroyView.
    private val feedbackSheetBinding get() = _feedbackSheetBinding!!
    private val feedbackSheetLayout get() = _feedbackSheetBinding?.root

    /**
     * Inflates the fragment, the list header and the feedback sheet, then applies the custom
     * colors and logo, or restores the defaults if customization was active before.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val activity = activity as MainActivity?

        _binding = FragmentChannelsBinding.inflate(inflater, container, false)
        // The list is passed only for layout parameters; the header is attached later through
        // addHeaderView.
        _channelListHeaderBinding = ChannelListHeaderBinding.inflate(inflater,binding.channelsListView, false)
        // The feedback sheet is added directly to the fragment's root view.
        _feedbackSheetBinding = FeedbackSheetBinding.inflate(inflater, binding.root, true)

        // A missing activity or inactive customization falls to the default branch, which still
        // sets the status bar color.
        if (activity != null && activity.customizationActive) {
            activity.customLogo?.let { logo ->
                binding.channelsLogo.setImageBitmap(logo)
            }
            binding.channelsLogo.layoutParams.height = activity.customLogoHeight
            binding.channelsLogo.layoutParams.width = activity.customLogoWidth
            activity.customHighlightColor?.let { highlightColor ->
                feedbackSheetBinding.feedbackOverlay.background = ResourcesCompat.getDrawable(resources,
                    R.drawable.background_feedback_custom, activity.theme)
                DrawableCompat.setTint(DrawableCompat.wrap(binding.channelsQrButton.drawable), highlightColor)
                DrawableCompat.setTint(DrawableCompat.wrap(binding.channelsStatusLink.background), highlightColor)
                DrawableCompat.setTint(DrawableCompat.wrap(binding.channelsStatusLinkStaticIp.background), highlightColor)
                DrawableCompat.setTint(DrawableCompat.wrap(binding.channelsStatusLinkQrNotFound.background), highlightColor)
                DrawableCompat.setTint(DrawableCompat.wrap(binding.channelsClearConnectionButton.background), highlightColor)
                DrawableCompat.setTint(DrawableCompat.wrap(binding.channelsRetryConnectionButton.background), highlightColor)

                // The selected row background is built once here and copied for each row in
                // getView.
                prepareCustomListItemBackground(highlightColor)

                // recolor cursor
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    binding.channelsEditIdSearch.textCursorDrawable?.let { cursorDrawable ->
                        DrawableCompat.setTint(
                            DrawableCompat.wrap(cursorDrawable),
                            highlightColor
                        )
                    }
                } else {
                    // Before Android Q there is no public cursor drawable setter, so the private
                    // field holding the cursor resource id is set by reflection; any failure,
                    // including a missing field, is only logged.
                    val field: Field
                    try {
                        field = TextView::class.java.getDeclaredField("mCursorDrawableRes")
                        field.isAccessible = true
                        field.set(binding.channelsEditIdSearch, R.drawable.neutral_cursor)
                    } catch (t: Throwable) {
                        Log.e("connect_app", t.message ?: "Setting a custom cursor drawable failed")
                    }
                }
            }

            // The background color also tints the search UI shadow so the shadow blends into the
            // custom background.
            activity.customBackgroundColor?.let { background ->
                binding.channelsView.setBackgroundColor(background)
                activity.updateStatusBarColor(background, activity.customOverlayDark.not())
                DrawableCompat.setTint(DrawableCompat.wrap(binding.channelsSearchUiShadow.background), background)
            }

            // Dark overlays get a translucent black and light ones a translucent white; the
            // animation container and the searching and hint texts use it.
            val overlayColor = if (activity.customOverlayDark) {
                activity.getColor(R.color.transparentBlack)
            } else {
                activity.getColor(R.color.transparentWhite)
            }
            DrawableCompat.setTint(DrawableCompat.wrap(binding.channelsAnimationContainer.background), overlayColor)
            binding.channelsStatusSearching.setTextColor(overlayColor)
            binding.channelsStatusHint.setTextColor(overlayColor)

            activity.customOverlayColor?.let { primary ->
                DrawableCompat.setTint(DrawableCompat.wrap(channelListHeaderBinding.channelsListHeaderWave.drawable), primary)
                DrawableCompat.setTint(DrawableCompat.wrap(binding.channelsSettingsButton.drawable), primary)
                DrawableCompat.setTint(DrawableCompat.wrap(binding.channelsCancelSearchButton.drawable), primary)
                binding.channelsHeadline.setTextColor(primary)
                binding.channelsSearchNavigationBarTitle.setTextColor(primary)
                binding.channelsStatus.setTextColor(primary)
                channelListHeaderBinding.channelsListHeaderText.setTextColor(primary)
            }

        } else {
            // Restores what the customized branch changed: the feedback and search backgrounds,
            // the animation container, and the blue and white tints.
            if (activity != null && activity.customizationWasActive) {
                // reapply standard color theme after customization
                feedbackSheetBinding.feedbackOverlay.background = ResourcesCompat.getDrawable(resources,
                    R.drawable.background_feedback, activity.theme)
                binding.channelsSearchUiShadow.background = ResourcesCompat.getDrawable(resources,
                    R.drawable.gradient_search_ui_shadow, activity.theme)
                binding.channelsAnimationContainer.background = ResourcesCompat.getDrawable(resources,
                    R.drawable.background_channel_search_night, activity.theme)

                val standardBlue = resources.getColor(R.color.sennheiserBlue, activity.theme)
                DrawableCompat.setTint(DrawableCompat.wrap(binding.channelsQrButton.drawable), standardBlue)
                DrawableCompat.setTint(DrawableCompat.wrap(binding.channelsStatusLink.background), standardBlue)
                DrawableCompat.setTint(DrawableCompat.wrap(binding.channelsStatusLinkStaticIp.background), standardBlue)
                DrawableCompat.setTint(DrawableCompat.wrap(binding.channelsStatusLinkQrNotFound.background), standardBlue)
                DrawableCompat.setTint(DrawableCompat.wrap(binding.channelsClearConnectionButton.background), standardBlue)
                DrawableCompat.setTint(DrawableCompat.wrap(binding.channelsRetryConnectionButton.background), standardBlue)
                DrawableCompat.setTint(DrawableCompat.wrap(channelListHeaderBinding.channelsListHeaderWave.drawable), standardBlue)
                DrawableCompat.setTint(DrawableCompat.wrap(binding.channelsSettingsButton.drawable), Color.WHITE)
                DrawableCompat.setTint(DrawableCompat.wrap(binding.channelsCancelSearchButton.drawable), Color.WHITE)
            }

            // The status bar goes back to colorPrimaryDark whenever customization is off.
            val color = this.context?.getColor(R.color.colorPrimaryDark)
            if (color != null) {
                activity?.updateStatusBarColor(color, true)
            }
        }

        return binding.root
    }

    /**
     * Applies the custom theme to everything this fragment inflates while the customization is active.
     */
    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        var inflater = super.onGetLayoutInflater(savedInstanceState)
        val activity = activity as MainActivity?
        if (activity != null && activity.customizationActive) {
            // The framework asks for this inflater before onCreateView, so the binding inflation
            // there already uses the customization theme.
            inflater = inflater.cloneInContext(
                ContextThemeWrapper(
                    requireContext(),
                    R.style.AppThemeSST_AppCustomization_BlackTextInputUnderline
                )
            )
        }
        return inflater
    }

    /**
     * Reads the arguments, prepares the toast and fade animations, and takes the search UI state
     * from the activity (false without one).
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A scanned ident key from the arguments is acted on in the first onResume.
            lastScannedIdentKey = it.getString(SCANNED_IDENT_KEY)
            shouldAutoselect = it.getBoolean(SHOULD_AUTOSELECT)
        }
        channelNotFoundToast = Toast.makeText(
            context,
            getString(R.string.channels_channel_not_found),
            Toast.LENGTH_LONG
        )
        fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
        fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out)
        val mainActivity = activity as MainActivity?
        showsChannelSearchActive = mainActivity?.wasShowingActiveChannelSearch ?: false
    }

    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val activity = activity as MainActivity?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On Android P and later the search container's shadows use colorPrimaryDark.
            context?.let { ctx ->
                @ColorInt val primaryDark =
                    ContextCompat.getColor(ctx, R.color.colorPrimaryDark)
                binding.channelsSearchUiContainer.outlineSpotShadowColor = primaryDark
                binding.channelsSearchUiContainer.outlineAmbientShadowColor = primaryDark
            }
        }

        val displayRect = Rect()
        activity?.window?.decorView?.getWindowVisibleDisplayFrame(displayRect)
        searchHeight =
            this.resources.getDimension(R.dimen.channelsSearchUiExpanded).toInt()
        searchHeightCollapsed =
            this.resources.getDimension(R.dimen.channelsSearchUiCollapsed).toInt()

        // The active search UI is closed first because it hides the group name and navigation,
        // then the parent group is shown.
        binding.channelsGroupBack.setOnClickListener {
            if (showsChannelSearchActive != false) {
                showActiveSearchUi(false)
            }
            popCurrentGroup()
        }

        // The adapter starts with an empty list; fillChannelList fills it later.
        context?.let { targetContext ->
            adapter = ChannelListAdapter(targetContext, ArrayList<ConnectNode>())
            binding.channelsListView.adapter = adapter
        }

        // doWeHaveConnectNodesToShow may store a status on the activity, which showStatusView then
        // shows.
        if (doWeHaveConnectNodesToShow()) {
            showChannelListView()
        } else {
            showStatusView(activity)
        }

        // Focusing the id field opens the active search UI if it is not open yet.
        binding.channelsEditIdSearch.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus && showsChannelSearchActive != true) {
                showActiveSearchUi()
            }
        }

        // On Done, an 8-digit id is searched among the root's direct children and, if not found,
        // requested from the backend; a 6-character text is only searched locally. Example:
        // "1234567a" has length 8 but fails the digit check, so nothing happens.
        binding.channelsEditIdSearch.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                closeKeyboardAndClearFocusFromIDSearch()
                if (lastTypedId != null) {
                    if (lastTypedId?.length == SINGLE_CHANNEL_LIST_ID_LENGTH && lastTypedId?.matches(Regex("^\\d+$")) == true) {
                        if (!findAndShowTypedChannel()) {
                            lastTypedId?.let { idString ->
                                // not found; let listener perform the search in the backend
                                listener?.requestChannelList(idString)
                            }
                        }
                    } else if (lastTypedId?.length == IDENT_KEY_LENGTH) {
                        findAndShowTypedChannel()
                    }
                }
                true
            } else {
                false
            }
        }

        binding.channelsEditIdSearch.addTextChangedListener(
            object: TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Every change filters the list; the reveal below runs only when all earlier
                // conditions hold.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    lastTypedId = s.toString()
                    // With 6 characters outside mdns mode, a hidden channel with that ident key is
                    // revealed and added to the adapter; if the status view is showing, the list
                    // replaces it.
                    if (lastTypedId != null && lastTypedId?.length == IDENT_KEY_LENGTH
                        && listener?.isInMdnsMode() == false
                        && legacyRevealSearchedChannelIfExistsHidden()
                        && !showsChannelList
                    ) {
                        showChannelList(false, false)
                    }
                    adapter?.filter?.filter(s)
                }
            }
        )

        // Clears the connection through the listener, then rebuilds either the list or the status
        // view.
        binding.channelsClearConnectionButton.setOnClickListener {
            listener?.clearConnection()
            showChannelList(false, false)
        }
        binding.channelsSettingsButton.setOnClickListener {
            if (showsChannelSearchActive == true) {
                showActiveSearchUi(false)
            }
            listener?.showSettingsFragment()
        }
        binding.channelsQrButton.setOnClickListener {
            listener?.showQRScannerFragment()
        }
        // Item positions include the header at 0, so adapter index = position − 1. A disabled list
        // unchecks the row and reports the interaction.
        binding.channelsListView.setOnItemClickListener { parent, view, pos, id ->
            if (channelListEnabled) {
                // Overwrite current entered pin for a channel that is currently requesting a pin. We assume
                // deleting is fine, if an unlocked channel has been touched
                if (isWaitingForPinVerification) {
                    // A pending pin verification is dropped on any click.
                    isWaitingForPinVerification = false
                    waitingChannel = null
                }

                /**
                 * pos == 0 for the header item.
                 */
                if (1 <= pos) {
                    val currentItem = adapter?.getItem(pos - 1)

                    if (currentItem is ConnectChannelInterface) {
                        // if pin or join pin is currently requested, remove it
                        if (currentPinRequest?.isActive() == true) {
                            currentPinRequest?.dismiss()
                        }
                        if (currentItem is ConnectChannel) {
                            // For channels: locked opens the password dialog; a static list is
                            // verified with an empty pin; a needed but unknown pin opens the pin
                            // sheet; otherwise the channel opens.
                            if (currentItem.isLocked()) {
                                _binding?.channelsListView?.setItemChecked(pos, false)

                                val dialog =
                                    RequestPasswordDialog(
                                        childFragmentManager,
                                        currentItem
                                    ) {
                                        // After a successful unlock the same row is clicked again,
                                        // and the channel then takes one of the other branches.
                                        binding.channelsListView.performItemClick(
                                            view,
                                            pos,
                                            id
                                        )
                                    }
                                dialog.show(childFragmentManager, "FRAGMENT_DIALOG")
                            } else if (listener?.isCurrentListStatic() == true) {
                                selectChannelAndWaitForPinVerification(currentItem, "")
                            } else if (currentItem.isPinProtected() && !currentItem.knowsPin()) {
                                _binding?.channelsListView?.setItemChecked(pos, false)
                                if (activity != null) {
                                    askForPin(activity, currentItem)
                                }
                            } else {
                                showChannel(currentItem)
                            }
                        } else if (currentItem is ConnectMdnsChannel) {
                            // mdns channels go to the listener with no lock or pin check here.
                            listener?.tryToEnterMdnsChannel(currentItem)
                        }
                    } else if (currentItem is ConnectGroup) {

                        // Groups: locked opens the password dialog; a protected group without
                        // channels or subgroups shows a notice; otherwise the group is entered.
                        if (currentItem.isLocked()) {
                            _binding?.channelsListView?.setItemChecked(pos, false)

                            val dialog = RequestPasswordDialog(
                                childFragmentManager, currentItem
                            ) {
                                binding.channelsListView.performItemClick(view, pos, id)
                            }
                            dialog.show(childFragmentManager, "FRAGMENT_DIALOG")

                        } else {
                            // Groups are never left checked.
                            binding.channelsListView.setItemChecked(pos, false)

                            if (showsChannelSearchActive != false) {
                                showActiveSearchUi(false)
                            }
                            if (currentItem.isProtected() && isGroupEmpty(currentItem)) {
                                showEmptyGroupDialog()
                            } else {
                                enterGroup(currentItem)
                                showGroupNodes()
                            }
                        }
                    }
                }
            } else {
                _binding?.channelsListView?.setItemChecked(pos, false)
                listener?.handleDisabledChannelListInteraction()
            }
        }

        binding.channelsStatusLink.setOnClickListener {
            listener?.showOnboardingFragment()
        }
        binding.channelsRetryConnectionButton.setOnClickListener {
            listener?.retryControlConnection()
        }
        binding.channelsStatusLinkStaticIp.setOnClickListener {
            listener?.setBackendIP("")
        }
        binding.channelsStatusLinkQrNotFound.setOnClickListener {
            listener?.setBackendIP("")
        }
        binding.channelsCancelSearchButton.setOnClickListener {
            showActiveSearchUi(false)
        }
        // The header is not selectable and takes position 0, which is why every click position is
        // offset by one.
        binding.channelsListView.addHeaderView(channelListHeaderBinding.root, "666", false)

        // Disabling comes after setup because setChannelListEnabled uses the binding.
        if (arguments?.getBoolean (DISABLE_CHANNEL_LIST) == true) {
            setChannelListEnabled(false)
        }
    }

    /**
     * The requested mdns channel is verified with an empty pin, which starts the same
     * pending-verification state as a list click.
     */
    fun handleRequestedMdnsConnectChannel(channel: ConnectChannel) {
        selectChannelAndWaitForPinVerification(channel, "")
    }

    /**
     * Searches only the root's direct children for a channel with the same id string; a match is
     * selected, otherwise the not-found toast is shown.
     */
    fun selectChannelIfInList(connectChannel: ConnectChannel?) {
        val activity = activity as MainActivity?
        if (listener?.findChannel(
                { channel ->
                    connectChannel != null && getChannelIdString(channel) == getChannelIdString(connectChannel)
                },
                activity?.rootConnectGroup,
                false
            ) { channel ->
                if (activity != null) {
                    selectChannel(activity, channel as ConnectChannel)
                }
            } == false
        ) {
            // Without a listener the search yields null, which is not false, so no toast is shown.
            activity?.runOnUiThread { channelNotFoundToast.show() }
        }
    }

    /**
     * Posted so the result is handled after the current call returns.
     */
    fun handlePinResult(activity: MainActivity, channel: ConnectChannel, result: MainActivity.PinResult) {
        // post on handler in case something happens to the activity while we verify the pin
        handler.post {
            onHandlePinResult(activity, channel, result)
        }
    }

    /**
     * Unchecks every row and redraws the list.
     */
    fun clearSelection() {
        _binding?.channelsListView?.clearChoices()
        adapter?.notifyDataSetChanged()
    }

    /**
     * Handles the result of a pin verification. If the pin has changed, is missing or is invalid, the pin is
     * asked for again with a fitting description.
     */
    private fun onHandlePinResult(activity: MainActivity, channel: ConnectChannel, result: MainActivity.PinResult) {
        // VERIFIED opens the channel only if it is the waiting one (same getID). CANCELED drops
        // the wait. INVALID asks again with the incorrect-pin texts. MISSING and CHANGED ask again
        // with no hint or the changed-pin hint.
        val pinHint = when (result) {
            MainActivity.PinResult.VERIFIED -> {
                // A result for any other channel is only logged and changes nothing.
                if (waitingChannel?.getID() == channel.getID()) {
                    isWaitingForPinVerification = false
                    waitingChannel = null
                    showChannel(channel)
                } else {
                    Log.e("connect_app", "Received pin result for an unexpected channel")
                }
                return
            }
            MainActivity.PinResult.CANCELED -> {
                if (isWaitingForPinVerification) {
                    isWaitingForPinVerification = false
                    waitingChannel = null
                    listener?.disconnectFromMdnsChannelIfInMdnsMode()
                    clearSelection()
                } else if (activity.isInMdnsMode() && activity.requestedConnectMdnsChannelSingleChannelListId.isNotEmpty()) {
                    // In mdns mode with no wait pending, a cancel clears the requested mdns list
                    // id instead.
                    activity.requestedConnectMdnsChannelSingleChannelListId = ""
                    clearSelection()
                }
                return
            }
            // INVALID returns after asking, so the shared askForPin call below is not reached.
            MainActivity.PinResult.INVALID -> {
                isWaitingForPinVerification = false
                waitingChannel = null
                clearSelection()
                val pinBoxDescription = getString(R.string.enter_pin_incorrect)
                val pinHeadline = getString(R.string.enter_pin_incorrect_headline)
                askForPin(activity, channel, pinBoxDescription, pinHeadline)
                return
            }
            // MISSING clears the wait flag but keeps waitingChannel; CHANGED keeps both.
            MainActivity.PinResult.MISSING -> {
                isWaitingForPinVerification = false
                clearSelection()
                ""
            }
            MainActivity.PinResult.CHANGED -> {
                activity.getString(R.string.enter_pin_incorrect_pin_changed_hint)
            }
        }
        // Reached only for MISSING and CHANGED.
        askForPin(activity, channel, pinHint)
    }

    /**
     * The listener gets the current group name (null at the root) before the channel screen opens.
     */
    private fun showChannel(channel: ConnectChannel) {
        showsChannel = true
        // Called before showChannelFragment, so the group name is already known when the channel
        // screen opens.
        listener?.setCurrentGroupOnNotification(currentGroup?.getName())
        listener?.showChannelFragment(channel)
    }

    /**
     * true collapses the search container and shows the search navigation bar instead of the
     * headline, QR button, settings and list header; false reverses that and clears the search.
     */
    private fun showActiveSearchUi(show: Boolean = true) {
        showsChannelSearchActive = show

        _channelListHeaderBinding?.channelsListHeaderWave?.visibility = if (show) View.GONE else View.VISIBLE
        _channelListHeaderBinding?.channelsListHeaderText?.visibility = if (show) View.GONE else View.VISIBLE
        _binding?.channelsQrButton?.visibility = if (show) View.GONE else View.VISIBLE
        _binding?.channelsSearchUiHeadline?.visibility = if (show) View.GONE else View.VISIBLE
        _binding?.channelsSearchNavigationBar?.visibility = if (show) View.VISIBLE else View.GONE
        _binding?.channelsHeadline?.visibility = if (show) View.GONE else View.VISIBLE
        _binding?.channelsGroupName?.visibility = if (show) View.GONE else View.VISIBLE
        _binding?.channelsSettingsButton?.visibility = if (show) View.GONE else View.VISIBLE

        _channelListHeaderBinding?.channelsListHeaderContainer?.importantForAccessibility =
            if (show) View.IMPORTANT_FOR_ACCESSIBILITY_NO else View.IMPORTANT_FOR_ACCESSIBILITY_YES

        // The height is changed through the existing layout params, which are assigned back to
        // apply it.
        val searchContainerLayoutParams = _binding?.channelsSearchUiContainer?.layoutParams as ConstraintLayout.LayoutParams?
        if (searchContainerLayoutParams != null) {
            searchContainerLayoutParams.height = (
                    if (show) {
                        resources.getDimension(R.dimen.channelsSearchUiCollapsed).toInt()
                    } else {
                        resources.getDimension(R.dimen.channelsSearchUiExpanded).toInt()
                    }
                    )
        }
        _binding?.channelsSearchUiContainer?.layoutParams = searchContainerLayoutParams

        // Closing clears the typed text, and with it the filter through the text listener, and
        // hides the keyboard.
        if (!show) {
            lastTypedId = null
            _binding?.channelsEditIdSearch?.text?.clear()
            closeKeyboardAndClearFocusFromIDSearch()

            // wait for the new layout to have taken place
            handler.post {
                // The clear-connection button is shown only for a non-public list while the list
                // is showing.
                _binding?.let { bindingSafe ->
                    bindingSafe.channelsClearConnectionButton.visibility =
                        if (listener?.isCurrentListPublic() == false && showsChannelList) View.VISIBLE else View.GONE
                }
            }
        } else {
            _binding?.channelsClearConnectionButton?.visibility = View.GONE
        }

        // While the status view shows, the fake bar mirrors the search container's height.
        if (!showsChannelList) {
            val fakeBarLayoutParams = _binding?.channelsFakeBar?.layoutParams as ConstraintLayout.LayoutParams?
            if (fakeBarLayoutParams != null) {
                fakeBarLayoutParams.height = if (show) searchHeightCollapsed else searchHeight
            }
            _binding?.channelsFakeBar?.layoutParams = fakeBarLayoutParams
        }
    }

    /**
     * Posted, and shown only if the activity is still present.
     */
    private fun showEmptyGroupDialog() {
        val activity = activity as MainActivity?
        handler.post {
            activity?.let { safeActivity ->
                AlertDialog.Builder(safeActivity, safeActivity.getAlertDialogStyle())
                    .setMessage(getText(R.string.channels_group_empty))
                    .setPositiveButton(getText(R.string.button_ok)) { dialog, which -> }
                    .show()
            }
        }
    }

    /**
     * The previous group is pushed only if there was one, so the root is never on the stack.
     */
    private fun enterGroup(node: ConnectGroup) {
        currentGroup?.let {
            groupStack.push(it)
        }
        currentGroup = node
    }

    /**
     * Closes the keyboard through the listener and drops focus from the id field.
     */
    private fun closeKeyboardAndClearFocusFromIDSearch() {
        listener?.closeKeyboard()
        _binding?.channelsEditIdSearch?.clearFocus()
    }

    /**
     * Switches to the status view at the root level. A status from the activity or the last one is
     * shown; without any status the looping search animation runs.
     */
    private fun showStatusView(activity: MainActivity?) {
        // Only the group is reset; the stack keeps its content until a later path check or pop.
        currentGroup = null
        showGroupNodes(false)
        showsChannelList = false
        // An open pin sheet is dismissed since its list is no longer visible.
        if (currentPinRequest?.isActive() == true) {
            currentPinRequest?.dismiss()
        }

        // take the status from the activity. If not, keep the old one.
        // The activity's status wins, and without one the last status shown here is kept.
        val status = activity?.connectStatus ?: currentStatus

        // Only for NO_PUBLIC_CHANNELS does the search UI stay open, since that status enables id
        // search again.
        if (status != STATUS_NO_PUBLIC_CHANNELS) {
            if (showsChannelSearchActive != false) {
                showActiveSearchUi(false)
            }
        }
        // Disabled here first; showStatus enables it again for statuses that allow searching.
        enableTextInputSearch(false)

        _binding?.channelsListViewContainer?.visibility = View.GONE
        _binding?.channelsStatusView?.visibility = View.VISIBLE
        // With a status, the animation view is hidden but keeps its space.
        if (status != null) {
            _binding?.channelsAnimationView?.visibility = View.INVISIBLE
            showStatus(status)
        } else {
            _binding?.channelsClearConnectionButton?.visibility = View.GONE
            _binding?.channelsAnimationView?.visibility = View.VISIBLE
            // Texts and links from an earlier status are cleared before the search animation
            // shows.
            if (statusVisible) {
                binding.channelsStatus.text = ""
                binding.channelsStatusHint.text = ""
                binding.channelsStatusLink.visibility = View.GONE
                binding.channelsStatusLinkStaticIp.visibility = View.GONE
                binding.channelsStatusLinkQrNotFound.visibility = View.GONE
                statusVisible = false
                binding.channelsRetryConnectionButton.visibility = View.GONE
            }

            _binding?.channelsStatusSearching?.visibility = View.VISIBLE
            // A running animation is left alone so it does not restart.
            if (_binding?.channelsAnimationView?.isAnimating() == true) {
                return
            } else {
                if (activity != null) {
                    binding.channelsStatusSearching.startAnimation(fadeInAnimation)

                    // The custom overlay is blended evenly with the background and applied to
                    // every layer ("**"); example: white over black gives 0xFF7F7F7F.
                    if (activity.customizationActive) {
                        activity.customOverlayColor?.let { color ->
                            // assign a common color to blend over (average of bubble and clear background)
                            val backgroundColor = activity.customBackgroundColor
                            val blendColor = if (backgroundColor != null) {
                                ColorUtils.blendARGB(color, backgroundColor, 0.5f)
                            } else {
                                color
                            }
                            val porterImageFilter = SimpleColorFilter(blendColor)
                            val keyPath = KeyPath("**")
                            val callback: LottieValueCallback<ColorFilter> = LottieValueCallback(porterImageFilter)
                            binding.channelsAnimationView.addValueCallback(keyPath, LottieProperty.COLOR_FILTER, callback)
                        }
                    }
                }

                // The animator listener stops the loop at the next repeat once a status is
                // visible.
                _binding?.channelsAnimationView?.addAnimatorListener(animatorListener)
                _binding?.channelsAnimationView?.playAnimation()
                // The repeat count is set after playAnimation; endAnimation sets it back to 0.
                _binding?.channelsAnimationView?.repeatCount = LottieDrawable.INFINITE
            }
        }
    }

    /**
     * Stops the search animation and switches to the list with text search enabled.
     */
    private fun showChannelListView() {
        endAnimation()
        showsChannelList = true
        _binding?.channelsStatusView?.visibility = View.GONE
        _binding?.channelsListViewContainer?.visibility = View.VISIBLE
        _binding?.channelsRetryConnectionButton?.clearAnimation()
        _binding?.channelsRetryConnectionButton?.visibility = View.GONE
        enableTextInputSearch(true)
        // The clear-connection button appears only for a list that is not public.
        _binding?.channelsClearConnectionButton?.visibility =
            if (listener?.isCurrentListPublic() == false) View.VISIBLE else View.GONE

        // perform this update 1 cycle later, since the new layout is not applied immediately
        handler.post {
            // The list's adapter is the header wrapper, so the channel adapter is taken out of it.
            val mAdapter = _binding?.channelsListView?.adapter as HeaderViewListAdapter?
            val mChannelAdapter = mAdapter?.wrappedAdapter as ChannelListAdapter?
            mChannelAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Restores the list state after the fragment comes back: enabled state, search UI, a scanned
     * key on the first resume, autoselect, the typed id, the waiting channel and the group
     * navigation.
     */
    override fun onResume() {
        super.onResume()
        val activity = activity as MainActivity?

        val channelListStartDisabled = listener?.shouldChannelListStartDisabled() ?: false
        // Each resume sets the enabled state from the listener.
        setChannelListEnabled(!channelListStartDisabled)

        if (showsChannelSearchActive == null) {
            showsChannelSearchActive = activity?.wasShowingActiveChannelSearch ?: false
        } else {
            // Returning from a channel screen opened with the search UI active brings the search
            // UI back.
            if (showsChannelSearchActive == true && showsChannel) {
                showActiveSearchUi()
            }
        }

        // A selected scanned channel skips the list restore below, because a channel screen is
        // opening.
        val scannedChannelSelected = if (firstResume && lastScannedIdentKey != null) {
            firstResume = false
            selectScannedChannelIfAvailable()
        } else {
            false
        }

        if (showsChannelList && !scannedChannelSelected) {
            // Autoselect runs once; otherwise the activity's saved typed id and waiting channel
            // fill only what is still unset.
            if (shouldAutoselect) {
                selectFirstAvailableChannel()
                shouldAutoselect = false
            } else {
                if (activity != null) {
                    if (lastTypedId == null) {
                        lastTypedId = activity.lastTypedId
                    }
                    if (waitingChannel == null) {
                        waitingChannel = activity.lastChannelWaitingForPinVerification
                        if (waitingChannel != null) isWaitingForPinVerification = true
                    }
                }
            }
            // Nested groups need their navigation bar and name back after the view was recreated.
            if (!atRootGroup && !isGroupNavigationVisible()) {
                showGroupNavigation()
                _binding?.channelsGroupName?.text = currentGroup?.getName()
            }
            // The list is refilled before the saved filter is applied again.
            fillChannelList()
            if (lastTypedId != null && lastTypedId?.isNotEmpty() == true) {
                adapter?.filter?.filter(lastTypedId)
            }
        }
        // Called on every resume, whichever view is showing.
        listener?.informAboutMissedPinResults()
        showsChannel = false
    }

    /**
     * Returns false at the root so the caller handles the back press; otherwise the parent from
     * the stack, or the root if the stack is empty, is shown.
     */
    fun popCurrentGroup(): Boolean {
        if (atRootGroup) {
            return false
        } else {
            // The current group is dropped, not pushed, so the stack shrinks by one.
            currentGroup = if (groupStack.empty()) {
                null
            } else {
                groupStack.pop()
            }
            showGroupNodes()
            return true
        }
    }

    /**
     * With a current group and show true, the group navigation and name are shown; otherwise the
     * root level is restored.
     */
    private fun showGroupNodes(show: Boolean = true) {
        // The navigation bar fades in only when leaving the root, not when moving between nested
        // groups.
        if (currentGroup != null && show) {
            if (atRootGroup) {
                atRootGroup = false
                showGroupNavigation()
            }
            _binding?.channelsGroupName?.text = currentGroup?.getName()
        } else {
            atRootGroup = true
            _binding?.channelsGroupNavigationBar?.clearAnimation()
            _binding?.channelsGroupNavigationBar?.visibility = View.GONE
            _binding?.channelsBarHome?.clearAnimation()
            _binding?.channelsBarHome?.visibility = View.VISIBLE
        }
        // The list is refilled and replays its layout animation only while it is showing.
        if (showsChannelList && show) {
            fillChannelList()
            _binding?.channelsListView?.startLayoutAnimation()
        }
    }

    /**
     * Fades the group navigation bar in and the home bar out.
     */
    private fun showGroupNavigation() {
        _binding?.channelsGroupNavigationBar?.startAnimation(fadeInAnimation)
        _binding?.channelsGroupNavigationBar?.visibility = View.VISIBLE
        _binding?.channelsBarHome?.startAnimation(fadeOutAnimation)
        _binding?.channelsBarHome?.visibility = View.GONE
    }

    private fun isGroupNavigationVisible(): Boolean {
        return _binding?.channelsGroupNavigationBar?.visibility == View.VISIBLE
    }

    /**
     * java.util.Stack iterates from bottom to top, so for stack [A, B] and current group C the ids
     * come out as A, B, C.
     */
    private fun addCurrentGroupPathToList(list: MutableList<String>) {
        // current path
        groupStack.forEach { node ->
            node.getID().also {
                list.add(it)
            }
        }
        // and the currently selected group
        currentGroup?.getID()?.also {
            list.add(it)
        }
    }

    /**
     * Source: the mdns root in mdns mode, else the current group or the root. Hidden channels and
     * empty groups are skipped; mdns channels are always shown.
     */
    private fun fillChannelList() {
        val activity = activity as MainActivity?
        val rootGroup: ConnectGroupInterface? = if (listener?.isInMdnsMode() == true) {
            activity?.rootConnectMdnsGroup
        } else {
            currentGroup ?: activity?.rootConnectGroup
        }

        // Without a source the adapter keeps its old items, but their checks are still updated
        // below.
        if (rootGroup != null) {
            adapter?.clear()
            adapter?.notifyDataSetChanged()
            (0 until rootGroup.getNodeCount()).forEach {
                val n = rootGroup.getNodeAt(it)
                when {
                    // mdns channels are always shown
                    n is ConnectMdnsChannel -> adapter?.add(n)
                    // channels that are not hidden are shown
                    n is ConnectChannel && !n.isHidden() -> adapter?.add(n)
                    // do not add empty groups
                    n is ConnectGroup && !isGroupEmpty(n) -> adapter?.add(n)
                }
            }
            // A filled list replaces any stored status.
            currentStatus = null
        }

        var uiChannel: ConnectNode?
        adapter?.let {
            (0 until it.count).forEach { idx ->
                uiChannel = it.getItem(idx)
                // After refilling, positions may have moved, so the waiting channel's row is found
                // again by single-channel-list id; the + 1 skips the header.
                if (uiChannel is ConnectChannelInterface || uiChannel is ConnectGroup) {
                    if (isWaitingForPinVerification && uiChannel is ConnectChannelInterface) {
                        // we should reactivate selection of the current channel.
                        // Since the adapter has been cleared, setItemChecked has to be set true (on the new item)
                        // both positions do not necessarily coincide.
                        // single-channel list id has to match
                        if (waitingChannel?.getSingleChannelListId()
                            == (uiChannel as ConnectChannelInterface).getSingleChannelListId()
                        ) {
                            _binding?.channelsListView?.setItemChecked(idx + 1, true)
                        }
                    } else {
                        // Groups, and all rows when no wait is pending, are unchecked.
                        _binding?.channelsListView?.setItemChecked(idx + 1, false)
                    }
                }
            }
        }
    }

    /**
     * Checks the row of the waiting channel by single-channel-list id and unchecks the other
     * channel rows; nothing happens without a pending wait.
     */
    private fun reselectNodes() {
        if (isWaitingForPinVerification) {
            adapter?.let {
                (0 until it.count).forEach { idx ->
                    if (adapter?.getItem(idx) is ConnectChannelInterface) {
                        _binding?.channelsListView?.setItemChecked(
                            idx + 1,
                            (adapter?.getItem(idx) as ConnectChannelInterface).getSingleChannelListId()
                                    == waitingChannel?.getSingleChannelListId()
                        )
                    }
                }
            }
        }
    }

    /**
     * A locked group counts as not empty. Otherwise any channel (hidden ones included) or subgroup
     * makes it non-empty; nodes of other types do not count.
     */
    private fun isGroupEmpty(group: ConnectGroup): Boolean {
        if (group.isLocked()) {
            return false
        } else if (0 < group.getNodeCount()) {
            (0 until group.getNodeCount()).forEach {
                val n = group.getNodeAt(it)
                if (n is ConnectChannel) {
                    return false
                } else if (n is ConnectGroup) {
                    return false
                }
            }
        }
        return true
    }

    internal fun onPinSheetCancel() {
        listener?.disconnectFromMdnsChannelIfInMdnsMode()
    }

    /**
     * Opens the pin sheet on the activity's fragment manager and keeps it in currentPinRequest. A
     * non-empty pin starts verification; an empty one is ignored; cancel reaches onPinSheetCancel.
     */
    private fun askForPin(
        activity: MainActivity,
        channel: ConnectChannel,
        hint: String = "",
        headline: String = ""
    ) {
        // The sheet receives the channel's id string, which isChannelRequestingPin later compares
        // against.
        val dialog = PinRequestBottomSheetDialogFragment(
            activity.isAppInDarkMode(),
            channel.getName(),
            headline,
            hint,
            getChannelIdString(channel),
            channel, {onPinSheetCancel()}, { pin, requestedChannel ->
            if (0 < pin.length) {
                selectChannelAndWaitForPinVerification(requestedChannel, pin)
            }
        }
        )

        dialog.show(activity.supportFragmentManager, dialog.tag)

        currentPinRequest = dialog
    }

    /**
     * Returns whether the list has something to show, and otherwise stores a status on the
     * activity as a side effect.
     */
    private fun doWeHaveConnectNodesToShow(): Boolean {
        // In mdns mode any node in the mdns group counts.
        if (listener?.isInMdnsMode() == true) {
            return isMdnsGroupVisible()
        }

        val activity = activity as MainActivity?
        val rootGroup = activity?.rootConnectGroup
        // Groups, feeds and non-hidden channels count as visible; a root with only hidden channels
        // or other nodes yields NO_PUBLIC_CHANNELS.
        if (0 < (rootGroup?.getNodeCount() ?: 0)) {
            (0 until (rootGroup?.getNodeCount() ?: 0)).forEach {
                if (rootGroup?.getNodeAt(it) is ConnectGroup || rootGroup?.getNodeAt(it) is ConnectFeed) {
                    return true
                } else if (rootGroup?.getNodeAt(it) is ConnectChannel) {
                    if (!(rootGroup?.getNodeAt(it) as ConnectChannel).isHidden()) {
                        return true
                    }
                }
            }
            activity?.connectStatus = STATUS_NO_PUBLIC_CHANNELS
            return false
        }
        // An empty root yields NO_CHANNELS; without a root the status is left unchanged.
        if (rootGroup != null) {
            activity?.connectStatus = STATUS_NO_CHANNELS
        }
        return false
    }

    /**
     * Kotlin's elvis binds tighter than the comparison, so a missing activity or group counts as 0
     * nodes and gives false.
     */
    private fun isMdnsGroupVisible(): Boolean {
        val activity = activity as MainActivity?
        return 0 < activity?.rootConnectMdnsGroup?.getNodeCount() ?: 0
    }

    /**
     * Called at every animation repeat; it ends the animation only when a status is shown and the
     * animation is still running.
     */
    private fun endAnimationIfTimeHasCome() {
        // Stop the looping animation once a status is shown.
        if (_binding?.channelsAnimationView != null && statusVisible) {
            if (binding.channelsAnimationView.isAnimating) {
                endAnimation()
            }
        }
    }

    /**
     * The repeat count goes to 0 before the cancel, so no further loop is queued.
     */
    private fun endAnimation() {
        _binding?.channelsAnimationView?.repeatCount = 0
        _binding?.channelsAnimationView?.cancelAnimation()
    }

    /**
     * The host activity must implement OnChannelsFragmentInteractionListener, or attaching fails
     * at once.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnChannelsFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(
                "$context must implement OnChannelsFragmentInteractionListener"
            )
        }
    }

    // matchers for the channel searches and the filter of the channel list
    internal fun hasChannelScannedIdentKey(channel: ConnectChannelInterface): Boolean {
        // Only a ConnectChannel matches, and only while a scanned key is set.
        var hasScannedIdentKey =
            channel is ConnectChannel && lastScannedIdentKey != null
        if (hasScannedIdentKey) {
            hasScannedIdentKey = (channel as ConnectChannel).getIdentKey() == lastScannedIdentKey
        }
        return hasScannedIdentKey
    }

    /**
     * Starts verification and marks the channel as waiting; the result comes back through
     * handlePinResult.
     */
    private fun selectChannelAndWaitForPinVerification(channel: ConnectChannel, pin: String) {
        listener?.verifyPin(channel, pin)
        waitingChannel = channel
        isWaitingForPinVerification = true
        // we may need to check boxes now.
        reselectNodes()
    }

    /**
     * Stores the scanned ident key and shows the matching channel if it is available.
     */
    fun processScannedIdentKey(scannedIdentKey: String?) {
        lastScannedIdentKey = scannedIdentKey
        selectScannedChannelIfAvailable()
    }

    /**
     * True only for a hidden ConnectChannel whose ident key equals the whole typed text.
     */
    internal fun hasHiddenChannelTypedIdentKey(channel: ConnectChannelInterface): Boolean {
        return if (channel is ConnectChannel && lastTypedId != null) {
            channel.isHidden() && channel.getIdentKey() == lastTypedId
        } else {
            false
        }
    }

    /**
     * Reveals a hidden channel whose ident key has been typed and adds it to the channel list.
     *
     * @return whether such a channel has been found.
     */
    private fun legacyRevealSearchedChannelIfExistsHidden(): Boolean {
        // Searches only the root's direct children; a matching channel is revealed and appended to
        // the adapter.
        return if (listener?.findChannel(
                { hasHiddenChannelTypedIdentKey(it) },
                (activity as MainActivity?)?.rootConnectGroup,
                false,
                {
                    (it as ConnectChannel).apply {
                        // Revealing comes before adding, so the channel also stays in later fills
                        // of the list.
                        reveal()
                        adapter?.add(this)
                    }
                }) == true
        ) {
            true
        } else false
    }

    /**
     * Returns false in mdns mode or without a root group; in that case the key stays and no toast
     * is shown.
     */
    private fun selectScannedChannelIfAvailable(): Boolean {
        if (listener?.isInMdnsMode() == true) {
            return false
        }

        val activity = activity as MainActivity?

        val rootGroup = activity?.rootConnectGroup ?: return false

        // The channel is revealed, the list is shown if needed, the key is cleared, and the
        // channel opens through showChannel.
        val performIfFound: (connectChannel: ConnectChannelInterface) -> Unit = { connectChannel ->
            // reveal the channel and show it
            val channel = connectChannel as ConnectChannel
            channel.reveal()
            if (!showsChannelList) {
                showChannelListView()
            }
            // invalidate scanned channel so that it is not selected again
            lastScannedIdentKey = null
            showChannel(channel)
        }
        // Here subgroups are searched too, unlike the typed-id searches.
        val channelFound = listener?.findChannel({ hasChannelScannedIdentKey(it) }, rootGroup, true, performIfFound)

        // Any result other than true, including null from a missing listener, shows the toast and
        // clears the key.
        if (true != channelFound) {
            activity?.runOnUiThread { channelNotFoundToast.show() }

            lastScannedIdentKey = null
            return false
        } else {
            return true
        }

    }

    /**
     * Unlike the click handler, the pin check comes before the static-list check, and a locked
     * channel is ignored.
     */
    private fun selectChannel(activity: MainActivity, channel: ConnectChannel) {
        if (channelListEnabled) {
            if (channel.isPinProtected() && !channel.knowsPin()) {
                askForPin(activity, channel)
            } else if (listener?.isCurrentListStatic() == true) {
                selectChannelAndWaitForPinVerification(channel, "")
            } else if (!channel.isLocked()) {
                showChannel(channel)
            }
        } else {
            listener?.handleDisabledChannelListInteraction()
        }
    }

    /**
     * Selects the channels of the root group when autoselection is requested. Does nothing in mdns mode.
     */
    private fun selectFirstAvailableChannel() {
        // Every direct ConnectChannel child of the root is passed to selectChannel, hidden ones
        // included; groups are skipped.
        val isInMdnsMode = listener?.isInMdnsMode() == true
        if (!isInMdnsMode) {
            val activity = activity as MainActivity?
            val rootGroup = activity?.rootConnectGroup
            if (activity != null && rootGroup != null) {
                (0 until rootGroup.getNodeCount()).forEach {
                    val n = rootGroup.getNodeAt(it)
                    if (n is ConnectChannel) {
                        selectChannel(activity, n)
                    }
                }
            }
        }
    }

    /**
     * Example: "12345678" is compared with the single-channel-list id, "123456" with the ident key
     * of a ConnectChannel, and any other length never matches.
     */
    internal fun hasChannelTypedId(channel: ConnectChannelInterface): Boolean =
        when (lastTypedId?.length) {
            SINGLE_CHANNEL_LIST_ID_LENGTH -> {
                channel.getSingleChannelListId() == lastTypedId
            }
            IDENT_KEY_LENGTH -> {
                if (channel is ConnectChannel) {
                    channel.getIdentKey() == lastTypedId
                } else {
                    false
                }
            }
            else -> {
                false
            }
        }

    /**
     * Searches the direct children of the root (or the mdns root) for the typed id and opens the
     * match; returns whether one was found.
     */
    private fun findAndShowTypedChannel(): Boolean {
        val activity = activity as MainActivity?
        val rootGroup: ConnectGroupInterface? = if (listener?.isInMdnsMode() == true) {
            activity?.rootConnectMdnsGroup
        } else {
            activity?.rootConnectGroup
        }
        // mdns channels go to the listener; a needed pin opens the sheet; a locked channel still
        // counts as found but opens nothing.
        val performIfFound: (connectChannel: ConnectChannelInterface) -> Unit = { connectChannel ->
            if (connectChannel is ConnectMdnsChannel) {
                listener?.tryToEnterMdnsChannel(connectChannel)
            } else if (connectChannel.isPinProtected() && !connectChannel.knowsPin()) {
                if (activity != null) {
                    askForPin(activity, connectChannel as ConnectChannel)
                }
            } else {
                val channel = connectChannel as ConnectChannel
                if (!channel.isLocked()) {
                    showChannel(channel)
                }
            }
        }
        // Only the direct children of the root are searched.
        // No listener counts as not found.
        return listener?.findChannel(
            { hasChannelTypedId(it) },
            rootGroup,
            false,
            performIfFound
        ) ?: false
    }

    /**
     * Compares id strings; with no pin request open, the right side is null and nothing matches.
     */
    internal fun isChannelRequestingPin(channel: ConnectChannelInterface): Boolean =
        getChannelIdString(channel) == currentPinRequest?.getRequestingChannelIdString()

    /**
     * True only for a hidden ConnectChannel with the waiting channel's id.
     */
    internal fun isChannelWaiting(channel: ConnectChannelInterface) : Boolean {
        val isHidden = if (channel is ConnectChannel) {
            channel.isHidden()
        } else { false }

        return channel.getID() == waitingChannel?.getID() && isHidden
    }

    /**
     * Prefers a non-empty single-channel-list id, then the ident key of a ConnectChannel, then a
     * fixed fallback string.
     */
    internal fun getChannelIdString(channel: ConnectChannelInterface) : String {
        return when {
            // 8 digits channel list ids
            !(channel.getSingleChannelListId().isNullOrEmpty()) -> {
                channel.getSingleChannelListId().toString()
            }
            // 6 digits channel list ids
            channel is ConnectChannel -> {
                channel.getIdentKey() ?: "00000000"
            }
            // fallback
            else -> {
                "00000000"
            }
        }
    }

    /**
     * Returns null when no pin sheet is active or no channel matches; subgroups are searched, and
     * the channel found is kept.
     */
    private fun findPinRequestingChannel(group: ConnectGroup?): ConnectChannel? {
        var pinRequestingChannel: ConnectChannel? = null
        if (currentPinRequest?.isActive() == true) {
            listener?.findChannel(
                { isChannelRequestingPin(it) },
                group,
                true,
            ) { connectChannelInterface ->
                pinRequestingChannel = connectChannelInterface as ConnectChannel
                Log.i("connect_app", "found currently pin requesting channel: ${pinRequestingChannel?.getName()}")
            }
        }
        return pinRequestingChannel
    }

    /**
     * The channel found becomes the new waitingChannel, so later comparisons use the instance from
     * the current tree.
     */
    private fun findWaitingChannel(group: ConnectGroup?): Boolean {
        return if (isWaitingForPinVerification) {
            listener?.findChannel(
                { isChannelWaiting(it) },
                group,
                true,
            ) { connectChannelInterface ->
                waitingChannel = connectChannelInterface as ConnectChannel
                Log.i("connect_app", "found currently waiting channel: ${waitingChannel?.getName()}")
            } == true
        } else {
            false
        }
    }

    /**
     * Walks the id path from the given group, pushing each group it finds. Example: path [A, B]
     * pushes A and B, then the empty path pops B into currentGroup and leaves [A].
     */
    private fun doesPathExistIn(path: List<String>, group: ConnectGroup?): Boolean {
        when {
            // An empty starting path leaves currentGroup unchanged and returns true.
            path.isEmpty() -> {
                // end of the path: the last pushed group becomes the current group
                if (!groupStack.empty()) {
                    currentGroup = groupStack.pop()
                    _binding?.channelsGroupName?.text = currentGroup?.getName()
                }
                // we found the path
                return true
            }
            else -> {
                // Only the first child with the matching id is tried; if the rest fails, it is
                // popped again.
                val nextGroupID = path[0]
                if (group != null) {
                    (0 until group.getNodeCount()).forEach {
                        val n = group.getNodeAt(it)
                        if (n is ConnectGroup && n.getID() == nextGroupID) {
                            groupStack.push(n)
                            if (doesPathExistIn(path.drop(1), n)) {
                                return true
                            } else {
                                // the rest of the path doesn't exist, so remove this group again
                                groupStack.pop()
                                return false
                            }
                        }
                    }
                }
                // this path doesn't exist anymore
                return false
            }
        }
    }

    /**
     * Checks the pin requesting channel, the waiting channel and the current group path against the
     * current root group.
     */
    private fun recheckPaths() {
        val activity = activity as MainActivity?
        val activityGroup = if (listener?.isInMdnsMode() == true) {
            // In mdns mode the active mdns group is checked instead of the root.
            activity?.activeMdnsConnectGroup
        } else {
            activity?.rootConnectGroup
        }

        // check if pin requesting channel is still the same, and if the channel is still pin protected
        if (currentPinRequest?.isActive() == true) {
            // The sheet stays open with the channel from the new tree, is closed if the channel
            // disappeared, or is closed with a message if the channel no longer needs a pin.
            val pinRequestingChannel = findPinRequestingChannel(activityGroup)
            if (pinRequestingChannel == null) {
                currentPinRequest?.dismiss()
                Log.w("connect_app", "Could not find currently pin requesting channel. Pin dialog will be dismissed.")
            } else if (!pinRequestingChannel.isPinProtected()) {
                currentPinRequest?.dismiss()
                Log.w("connect_app", "Pin requesting channel is not pin protected. Pin dialog will be dismissed.")
                if (activity != null) {
                    val message = getString(R.string.enter_pin_disabled_hint)
                    val headline = getString(R.string.enter_pin_disabled_headline)
                    activity.showMessage(message, headline)
                }
            } else {
                currentPinRequest?.updateChannel(pinRequestingChannel)
            }
        }

        // check if pin waiting channel is still the same - and still in the channel list.
        if (!findWaitingChannel(activityGroup)) {
            // A waiting channel that is gone from the new tree ends the wait, and mdns mode
            // disconnects.
            if (isWaitingForPinVerification) {
                isWaitingForPinVerification = false
                waitingChannel = null
                listener?.disconnectFromMdnsChannelIfInMdnsMode()
            }
        }

        // check if current path is still present in root group
        if (listener?.isInMdnsMode() == true || doesCurrentPathExist(activityGroup)) {
            // The list is refilled when the path still exists or in mdns mode; otherwise the
            // fragment returns to the root.
            fillChannelList()
        } else {
            currentGroup = null
            groupStack.clear()
            showGroupNodes()
        }
    }

    /**
     * The path is taken as ids, and the stack is cleared so doesPathExistIn rebuilds it from the
     * new tree's groups.
     */
    private fun doesCurrentPathExist(rootGroup: ConnectGroup?): Boolean {
        val currentGroupPath: MutableList<String> = arrayListOf<String>()
        addCurrentGroupPathToList(currentGroupPath)
        groupStack.clear()
        return doesPathExistIn(currentGroupPath, rootGroup)
    }

    /**
     * Acts only on a change; disabling also drops a pending verification and its row check.
     * Requires the view.
     */
    fun setChannelListEnabled(enabled: Boolean) {
        if (channelListEnabled != enabled) {
            if (!enabled && isWaitingForPinVerification) {
                isWaitingForPinVerification = false
                waitingChannel = null
                clearSelection()
            }
            // A disabled list is dimmed to half opacity.
            binding.channelsListView.alpha = if (enabled) fullAlpha else midAlpha
            channelListEnabled = enabled
        }
    }

    /**
     * Shows the channel list if there are connect nodes to show, otherwise the status view.
     * With [updatedRoot], the pin requesting channel, the waiting channel and the current group path
     * are rechecked against the new root group. With [autoselect], the channels are selected.
     */
    fun showChannelList(updatedRoot: Boolean = false, autoselect: Boolean = false) {
        // Without nodes to show, the status view replaces the list.
        if (doWeHaveConnectNodesToShow()) {
            if (!showsChannelList) {
                showChannelListView()
                // Switching from the status view to the list also tries a pending scanned key.
                if (lastScannedIdentKey != null) {
                    selectScannedChannelIfAvailable()
                }
            } else {
                // With the list already shown, only the clear-connection button and a redraw one
                // loop pass later are needed.
                _binding?.channelsClearConnectionButton?.visibility =
                    if (listener?.isCurrentListPublic() == false) View.VISIBLE else View.GONE
                // perform this update 1 cycle later, since the new layout is not applied immediately
                handler.post {
                    val mAdapter = binding.channelsListView.adapter as HeaderViewListAdapter
                    val mChannelAdapter = mAdapter.wrappedAdapter as ChannelListAdapter
                    mChannelAdapter.notifyDataSetChanged()
                }
            }

            // After a new root, the pin sheet, the waiting channel and the group path are checked
            // against it, then the filter is applied again.
            if (updatedRoot) {
                recheckPaths()
                if (lastTypedId != null && lastTypedId?.isNotEmpty() == true) {
                    adapter?.filter?.filter(lastTypedId)
                }
            }

            // Autoselect runs in both cases, after the list is up.
            if (autoselect) {
                selectFirstAvailableChannel()
            }

        } else {
            showStatusView(activity as MainActivity?)
        }
    }

    /**
     * Closes the search UI, forgets the last status and drops a pending verification.
     */
    private fun clearPreviousConnection() {
        if (showsChannelSearchActive != false) {
            showActiveSearchUi(false)
        }
        currentStatus = null
        if (isWaitingForPinVerification) {
            isWaitingForPinVerification = false
            waitingChannel = null
        }
    }

    /**
     * Clears the previous connection state and starts the service discovery animation.
     */
    fun startServiceDiscoveryAnimation() {
        clearPreviousConnection()
        showStatusView(activity as MainActivity?)
    }


    /**
     * Disabled search is dimmed to 0.25 and shows the no-service placeholder hint.
     */
    private fun enableTextInputSearch(enable: Boolean) {
        _binding?.channelsInputIdSearch?.isEnabled = enable
        _binding?.channelsInputIdSearch?.alpha = if (enable) fullAlpha else lowAlpha
        _binding?.channelsEditIdSearch?.hint = if (enable) getString(R.string.channel_search_placeholder)
        else getString(R.string.channel_search_placeholder_no_service_discovered)
    }

    /**
     * Shows the given status in the status view.
     */
    fun showStatus(status: String) {
        // Does nothing without a MainActivity.
        val activity = activity as MainActivity?
        if (activity != null) {

            // the status is consumed by the fragment
            activity.connectStatus = null
            // The activity's status is consumed and kept here instead.
            currentStatus = status

            binding.channelsStatusLink.visibility = View.GONE
            binding.channelsStatusLinkStaticIp.visibility = View.GONE
            binding.channelsStatusLinkQrNotFound.visibility = View.GONE
            _binding?.channelsClearConnectionButton?.visibility = View.GONE

            // In list mode, showStatusView switches views, finds no activity status, falls back to
            // currentStatus, and calls this again with showsChannelList false, which fills the
            // texts.
            if (showsChannelList) {
                // hide the channel list; the status view then shows the status
                showStatusView(activity)
            } else {
                enableTextInputSearch(false)

                when (status) {
                    // The status texts are chosen by comparing with the companion constants; any
                    // other string leaves the old texts and only replays the fades.
                    STATUS_NO_WIFI -> {
                        binding.channelsStatus.text = getString(R.string.channels_status_no_wifi)
                        binding.channelsStatusHint.text = getString(R.string.channels_status_no_wifi_hint)
                        _binding?.channelsEditIdSearch?.hint = getString(R.string.channel_search_placeholder_no_service_discovered)
                    }
                    STATUS_NO_SERVICE_DISCOVERED -> {
                        // A fixed backend address that is in use gets its own texts and a link to
                        // reset that address.
                        if (listener?.forcedBackendIpInUse() == true) {
                            binding.channelsStatus.text = getString(R.string.channels_status_station_IP_not_found)
                            binding.channelsStatusHint.text = getString(R.string.channels_status_station_IP_not_found_hint)
                            binding.channelsStatusLinkStaticIp.visibility = View.VISIBLE
                            binding.channelsStatusLinkStaticIp.startAnimation(fadeInAnimation)
                        } else {
                            binding.channelsStatus.text = getString(R.string.channels_status_no_service_discovered)
                            binding.channelsStatusHint.text = getString(R.string.channels_status_no_service_discovered_hint)
                            binding.channelsStatusLink.visibility = View.VISIBLE
                            binding.channelsStatusLink.startAnimation(fadeInAnimation)
                        }

                    }
                    STATUS_APP_MISMATCH -> {
                        binding.channelsStatus.text = getString(R.string.channels_server_message_title)
                        binding.channelsStatusHint.text = getString(R.string.channels_app_mismatch_message)
                    }
                    STATUS_VERSION_MISMATCH -> {
                        binding.channelsStatus.text = getString(R.string.channels_server_message_title)
                        binding.channelsStatusHint.text = getString(R.string.channels_version_mismatch_message)
                    }
                    // Id search stays possible, because a channel may be reachable by its id.
                    STATUS_NO_PUBLIC_CHANNELS -> {
                        binding.channelsStatus.text = getString(R.string.channels_status_no_public_channels)
                        binding.channelsStatusHint.text = getString(R.string.channels_status_no_public_channels_hint)
                        enableTextInputSearch(true)
                    }
                    STATUS_NO_CHANNELS -> {
                        binding.channelsStatus.text = getString(R.string.channels_status_no_channels)
                        binding.channelsStatusHint.text = getString(R.string.channels_status_no_channels_hint)
                        // The clear-connection button is offered only for a list that is not
                        // public.
                        _binding?.channelsClearConnectionButton?.visibility =
                            if (listener?.isCurrentListPublic() == false) View.VISIBLE else View.GONE
                        enableTextInputSearch(true)
                    }
                    STATUS_NO_CONTROL_CONNECTIONS -> {
                        binding.channelsStatus.text = getString(R.string.channels_status_no_control_connections)
                        binding.channelsStatusHint.text = getString(R.string.channels_status_no_control_connections_hint)
                        _binding?.channelsClearConnectionButton?.visibility =
                            if (listener?.isCurrentListPublic() == false) View.VISIBLE else View.GONE
                    }
                    // The retry button fades in and triggers retryControlConnection.
                    STATUS_ESTABLISH_CONTROL_CONNECTION_FAILED -> {
                        binding.channelsStatus.text = getString(R.string.channels_status_establish_connection_failed_title)
                        binding.channelsStatusHint.text = ""
                        binding.channelsRetryConnectionButton.startAnimation(fadeInAnimation)
                        binding.channelsRetryConnectionButton.visibility = View.VISIBLE
                        _binding?.channelsClearConnectionButton?.visibility =
                            if (listener?.isCurrentListPublic() == false) View.VISIBLE else View.GONE
                    }
                    // On Android P and later, an active private DNS adds an extra hint after the
                    // regular one.
                    STATUS_LOAD_CHANNEL_LIST_FAILED -> {
                        binding.channelsStatus.text = getString(R.string.channels_status_load_channel_list_failed)
                        binding.channelsStatusHint.text =
                            getString(R.string.channels_status_load_channel_list_failed_hint)
                        //if private DNS is set, tell the user
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // Private DNS is read from the link properties of the active network.
                            val connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            val linkProperties = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)
                            if (linkProperties?.isPrivateDnsActive == true) {
                                binding.channelsStatusHint.text = getString(R.string.empty_line_between_two_strings,
                                    getText(R.string.channels_status_load_channel_list_failed_hint),
                                    getText(R.string.channels_status_load_channel_list_failed_hint_private_dns))
                            }
                        }
                    }
                    // The link for this status also calls setBackendIP.
                    STATUS_NOT_FOUND -> {
                        binding.channelsStatus.text = getString(R.string.channels_status_correct_QR_not_found)
                        binding.channelsStatusHint.text = getString(R.string.channels_status_correct_QR_not_found_hint)
                        binding.channelsStatusLinkQrNotFound.visibility = View.VISIBLE
                        binding.channelsStatusLinkQrNotFound.startAnimation(fadeInAnimation)
                    }
                }
                // The texts fade in and the searching label fades out; statusVisible lets the
                // animator listener stop the loop at its next repeat.
                binding.channelsStatus.startAnimation(fadeInAnimation)
                binding.channelsStatusHint.startAnimation(fadeInAnimation)
                statusVisible = true
                binding.channelsStatusSearching.startAnimation(fadeOutAnimation)
                binding.channelsStatusSearching.visibility = View.GONE
            }
        }
    }

    /**
     * Pending posts are dropped, and the waiting channel, typed id and search UI state are saved
     * into the activity for the next onResume.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
        val activity = activity as MainActivity?
        if (activity != null) {
            activity.lastChannelWaitingForPinVerification = waitingChannel
            activity.lastTypedId = lastTypedId
            activity.wasShowingActiveChannelSearch = showsChannelSearchActive
        }
    }

    /**
     * The pin sheet is closed and the animator listener removed while the views still exist; the
     * bindings are cleared last.
     */
    override fun onDestroyView() {
        currentPinRequest?.dismiss()
        _binding?.channelsAnimationView?.removeAnimatorListener(animatorListener)
        super.onDestroyView()
        _binding = null
        _channelListHeaderBinding = null
        _feedbackSheetBinding = null
    }

    /**
     * A scanned key not yet used is handed to the activity, unless the activity already has one.
     */
    override fun onDestroy() {
        val activity = activity as MainActivity?
        if (lastScannedIdentKey != null && activity?.lastScannedIdentKey == null) {
            activity?.lastScannedIdentKey = lastScannedIdentKey
        }
        super.onDestroy()
    }

    /**
     * The listener is cleared so later calls reach no activity.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * List adapter for the channels and groups of the current group.
     */
    inner class ChannelListAdapter(context: Context, nodes: ArrayList<ConnectNode>) :
        ArrayAdapter<ConnectNode>(context, 0, nodes), Filterable {

        /**
         * allNodes is the list the ArrayAdapter holds, so add and clear change it; displayedNodes
         * is either the same list or a filtered copy.
         */
        internal val allNodes = nodes
        internal var displayedNodes = nodes

        /**
         * The count and items come from displayedNodes, so a filter changes what the ListView
         * sees.
         */
        override fun getCount(): Int = displayedNodes.size

        /**
         * After clearing, the display goes back to the full (now empty) list, dropping any
         * filtered copy.
         */
        override fun clear() {
            super.clear()
            displayedNodes = allNodes
        }

        override fun getItem(position: Int): ConnectNode = displayedNodes[position]

        /**
         * Binds one row: background, feature icons, name and id or child count. Recycled rows are
         * reused, so everything set here is set on every call.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val channelOrGroup = getItem(position)

            val currentView = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.channels_list_item, parent, false)
            val activity = activity as MainActivity?

            val theme: Resources.Theme?
            if (activity != null && activity.customizationActive) {
                // Create a theme independent of the theme of the activity
                theme = resources.newTheme()
                // With customization, a day theme independent of the activity's theme is used to
                // resolve the row attributes.
                theme.applyStyle(R.style.AppThemeSST_Day, true)
            } else {
                theme = activity?.theme
            }

            val backgroundDrawable = if (activity != null &&
                activity.customizationActive &&
                customListItemBackground != null) {
                // Each row gets its own mutated copy of the custom background, so checked states
                // do not leak between rows.
                customListItemBackground?.constantState?.newDrawable()?.mutate() ?:
                customListItemBackground
            } else {
                theme?.obtainStyledAttributes(
                    intArrayOf(
                        R.attr.channelListItemBackground
                    )
                )
                ?.getDrawable(0)
            }
            currentView.findViewById<LinearLayout>(R.id.channels_list_item_button)?.background = backgroundDrawable

            // Feature container.
            val featureContainer = currentView.findViewById<LinearLayout>(R.id.channels_list_item_features_container)
            // The feature icons are rebuilt on every bind because a recycled row may still hold
            // another node's icons.
            featureContainer.removeAllViews()

            if (channelOrGroup is ConnectChannelInterface) {

                // A channel needs a pin when it is pin protected and the pin is not known yet;
                // feature icons are shown only without that need.
                val needsPin = channelOrGroup.isPinProtected() && !channelOrGroup.knowsPin()
                val canAccess = !needsPin

                if (channelOrGroup.hasDownlink() && canAccess) {
                    val styledAttributes = theme?.obtainStyledAttributes(
                        intArrayOf(
                            R.attr.assistiveListeningSmall
                        )
                    )
                    val alnbImageView = ImageView(context)

                    styledAttributes?.getResourceId(
                        0,
                        R.drawable.ic_assistive_listening_small_black
                    )?.let { alnbImageView.setImageResource(it) }
                    alnbImageView.alpha = midAlpha
                    alnbImageView.setPadding(0, 0,
                        resources.getDimension(R.dimen.margin8).toInt(),  0)
                    alnbImageView.contentDescription = getString(R.string.channels_cd_feature_al)

                    featureContainer.addView(alnbImageView)
                }

                if (channelOrGroup.hasUplink() && canAccess) {
                    val styledAttributes = theme?.obtainStyledAttributes(
                        intArrayOf(
                            R.attr.uplinkSmall
                        )
                    )
                    val talkbackImageView = ImageView(context)
                    styledAttributes?.getResourceId(
                        0,
                        R.drawable.se_icon_mic_black_24
                    )?.let { talkbackImageView.setImageResource(it) }
                    talkbackImageView.alpha = midAlpha
                    talkbackImageView.setPadding(resources.getDimension(R.dimen.margin2).toInt(), 0,
                        resources.getDimension(R.dimen.margin10).toInt(),  0)
                    talkbackImageView.contentDescription = getString(R.string.channels_cd_feature_talk)

                    featureContainer.addView(talkbackImageView)
                }
                // status icon
                if (channelOrGroup.isPinProtected()) {

                    // Pin-protected channels show an open lock once the pin is known, and a closed
                    // lock otherwise.
                    @StringRes val iconContentDescription: Int
                    @DrawableRes val resourceId: Int
                    val lockAttribute: Int

                    if (canAccess) {
                        iconContentDescription = R.string.lock_icon_unlocked_cd
                        resourceId = R.drawable.ic_lock_open
                        lockAttribute = R.attr.lockOpen
                    } else {
                        iconContentDescription = R.string.lock_icon_locked_cd
                        resourceId = R.drawable.ic_lock
                        lockAttribute = R.attr.lock
                    }

                    val styledAttributes = theme?.obtainStyledAttributes(
                        intArrayOf(
                            lockAttribute
                        )
                    )
                    val lockImageView = ImageView(context)
                    styledAttributes?.getResourceId(0, resourceId)?.let { lockImageView.setImageResource(it) }
                    lockImageView.alpha = midAlpha
                    lockImageView.contentDescription = getString(iconContentDescription)

                    featureContainer.addView(lockImageView)
                }

                // name
                currentView.findViewById<TextView>(R.id.channels_list_item_text)?.text =
                    channelOrGroup.getName()

                // id
                if (channelOrGroup is ConnectChannel && channelOrGroup.isLocked()) {
                    // A locked channel shows the locked text instead of its id.
                    currentView.findViewById<TextView>(R.id.channels_list_item_id)?.text =
                        this@ChannelsFragment.getString(R.string.channels_list_item_locked)
                } else {
                    val idString = getChannelIdString(channelOrGroup)
                    currentView.findViewById<TextView>(R.id.channels_list_item_id)?.text =
                        this@ChannelsFragment.getString(R.string.channels_list_item_id_android, idString)
                }

            } else if (channelOrGroup is ConnectGroup) {
                currentView.findViewById<TextView>(R.id.channels_list_item_text)?.text =
                    channelOrGroup.getName()

                if (channelOrGroup.isLocked()) {
                    currentView.findViewById<TextView>(R.id.channels_list_item_id)?.text =
                        getString(R.string.channels_list_item_locked)
                } else {
                    // The count covers direct channels and subgroups only.
                    currentView.findViewById<TextView>(R.id.channels_list_item_id)?.text =
                        getString(
                            R.string.channels_list_group_children_count,
                            getChannelPlusGroupCount(channelOrGroup)
                        )
                }
            }
            return currentView
        }

        /**
         * Returns a new filter on each call: channels match the typed id by length or a name
         * containing the text (ignoring case); groups match by name only.
         */
        override fun getFilter(): Filter {
            return object : Filter() {
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    // An empty constraint publishes allNodes itself.
                    val filteredNodes = if (constraint.isNullOrEmpty()) {
                        allNodes
                    } else {
                        ArrayList(allNodes.filter { node ->
                            when (node) {
                                is ConnectChannelInterface -> hasChannelTypedId(node)
                                        || node.getName()?.contains(constraint, true) == true
                                is ConnectGroup -> node.getName()?.contains(constraint, true) == true
                                else -> false
                            }
                        })
                    }
                    return FilterResults().apply {
                        values = filteredNodes
                        count = filteredNodes.size
                    }
                }

                @Suppress("UNCHECKED_CAST")
                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    // Results that are not an ArrayList fall back to all nodes.
                    displayedNodes = (results?.values as? ArrayList<ConnectNode>) ?: allNodes
                    notifyDataSetChanged()
                }
            }
        }
    }


    /**
     * Counts direct children that are channels or groups; hidden channels count too.
     */
    fun getChannelPlusGroupCount(group: ConnectGroup): Int {
        var count = 0
        var node: ConnectNode
        (0 until group.getNodeCount()).forEach { idx ->
            node = group.getNodeAt(idx)
            if (node is ConnectChannel || node is ConnectGroup) {
                count++
            }
        }
        return count
    }

    /**
     * Asks for a password and unlocks the node. Success closes the dialog and runs clickNode
     * (which clicks the row again); failure opens TryPasswordAgainDialog on the given manager.
     */
    class RequestPasswordDialog(private val parentChildFragmentManager: FragmentManager?, private val node: ConnectNode?, private val clickNode: () -> Unit): DialogFragment() {

        // For the system, which recreates a shown dialog after a rotation or a process restore.
        // The node and callback are gone then, so onCreate closes that dialog.
        constructor() : this(null, null, {})

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (savedInstanceState != null) dismiss()
        }

        /**
         * Set in onCreateDialog and focused in onResume.
         */
        private var input: EditText? = null

        /**
         * Without a MainActivity context, a plain default dialog is created.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return (context as? MainActivity)?.let { ctx ->
                val dialogInputLayout = LayoutInflater.from(ctx).inflate(R.layout.dialog_password, null)
                input = dialogInputLayout.findViewById<EditText>(R.id.dialog_edit_text)
                AlertDialog.Builder(ctx, ctx.getAlertDialogStyle())
                    .setView(dialogInputLayout)
                    .setPositiveButton(getString(R.string.button_ok)) { _, _ ->
                            ctx.closeKeyboard()
                            // Unlocking runs directly in the button handler.
                            tryUnlockNode(node, input?.text.toString())
                    }
                    .setNegativeButton(getString(R.string.button_cancel)) { _, _ ->
                        dialog?.cancel()
                    }
                    .create()
            } ?: super.onCreateDialog(savedInstanceState)
        }

        /**
         * The keyboard is forced open and the field focused every time the dialog resumes.
         */
        override fun onResume() {
            super.onResume()
            dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            input?.requestFocus()
        }

        private fun tryUnlockNode(node: ConnectNode?, pw: String) {
            var success = false
            try {
                if (node is ConnectChannel) {
                    success = node.unlockChannel(pw)
                } else if (node is ConnectGroup) {
                    success = node.unlockGroup(pw)
                } else {
                    Log.e("connect_app", "Tried to unlock ConnectNode that is no Channel or Group")
                }
            } catch (nativeException: InvalidNativeStateException) {
                // A native state error counts as a failed unlock and leads to the retry dialog.
                nativeException.printStackTrace()
            }
            if (success) {
                dialog?.cancel()
                clickNode()
            } else {
                // Its OK runs clickNode, which clicks the still-locked row again and so opens a
                // new password dialog.
                val dialog = TryPasswordAgainDialog(clickNode)
                parentChildFragmentManager?.let { dialog.show(it, "FRAGMENT_DIALOG") }
            }
        }
    }

    /**
     * Asks whether to try the password again; OK runs the stored callback, Cancel just closes.
     */
    class TryPasswordAgainDialog(private val clickNode: () -> Unit = {}): DialogFragment() {
        // The system recreates a shown dialog through the no-argument constructor, without the
        // callback, so that dialog closes.
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (savedInstanceState != null) dismiss()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return (context as? MainActivity)?.let { ctx ->
                AlertDialog.Builder(ctx, ctx.getAlertDialogStyle())
                    .setMessage(getString(R.string.channels_wrong_password_message))
                    .setPositiveButton(getString(R.string.button_ok)) { _, _ ->
                        clickNode()
                    }
                    .setNegativeButton(getString(R.string.button_cancel)) { _, _ ->
                        dialog?.cancel()
                    }
                    .create()
            } ?: super.onCreateDialog(savedInstanceState)
        }
    }

    /**
     * Implemented by the host activity.
     */
    interface OnChannelsFragmentInteractionListener {
        fun setCurrentGroupOnNotification(group: String?)
        fun informAboutMissedPinResults()
        fun showOnboardingFragment()
        fun shouldChannelListStartDisabled(): Boolean
        fun handleDisabledChannelListInteraction()
        fun clearConnection()
        fun retryControlConnection()
        fun showQRScannerFragment()
        fun showSettingsFragment()
        fun showChannelFragment(channel: ConnectChannel)
        fun isCurrentListPublic(): Boolean
        fun requestChannelList(channelListId: String)
        fun setBackendIP(ip: String)
        fun forcedBackendIpInUse(): Boolean
        fun feedbackEmojiClicked(feedback: MainActivity.Feedback)
        fun feedbackDontShowAgain()
        fun closeKeyboard()
        fun isInMdnsMode(): Boolean
        fun tryToEnterMdnsChannel(channel: ConnectMdnsChannel)
        fun disconnectFromMdnsChannelIfInMdnsMode()
        fun isCurrentListStatic(): Boolean
        fun verifyPin(connectChannel: ConnectChannel, pin: String)
        /**
         * findChannel runs performAction on a channel matching the predicate in the group (and
         * subgroups only when searchGroups is true) and returns whether one was found.
         */
        fun findChannel(
            isThisTheChannelWeSeek: (ConnectChannelInterface) -> Boolean,
            group: ConnectGroupInterface?,
            searchGroups: Boolean = true,
            performAction: (ConnectChannelInterface) -> Unit) : Boolean
    }
    
    /**
     * Status values the activity passes to showStatus; they are compared by string equality.
     */
    companion object {
        const val STATUS_NO_WIFI = "NO_WIFI"
        const val STATUS_NO_SERVICE_DISCOVERED = "NO_SERVICE_DISCOVERED"
        const val STATUS_APP_MISMATCH = "APP_MISMATCH"
        const val STATUS_VERSION_MISMATCH = "VERSION_MISMATCH"
        const val STATUS_NO_PUBLIC_CHANNELS = "NO_PUBLIC_CHANNELS"
        const val STATUS_NO_CONTROL_CONNECTIONS = "STATUS_NO_CONTROL_CONNECTIONS"
        const val STATUS_ESTABLISH_CONTROL_CONNECTION_FAILED = "ESTABLISH_CONTROL_CONNECTION_FAILED"
        const val STATUS_LOAD_CHANNEL_LIST_FAILED = "STATUS_LOAD_CHANNEL_LIST_FAILED"
        const val STATUS_NO_CHANNELS = "NO_CHANNELS"
        const val STATUS_NOT_FOUND = "NOT_FOUND"

        /**
         * The scanned key may be null, and getString then returns null in onCreate.
         */
        @JvmStatic
        fun newInstance(shouldAutoselect: Boolean, disableChannelList: Boolean = false, scannedIdentKey: String? = null) =
            ChannelsFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(SHOULD_AUTOSELECT, shouldAutoselect)
                    putBoolean(DISABLE_CHANNEL_LIST, disableChannelList)
                    putString(SCANNED_IDENT_KEY, scannedIdentKey)
                }
            }
    }
    
    /**
     * Selected rows use a rounded rectangle filled with an even blend of white and the highlight
     * color and outlined in it, with a chevron at the end inset by margin20; other rows use the
     * unselected drawable.
     */
    private fun prepareCustomListItemBackground(highlightColor: Int) {
        val unselectedBackground = ResourcesCompat.getDrawable(resources, R.drawable.channels_list_item_background_unselected, activity?.theme)
        val background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = resources.getDimension(R.dimen.margin8)
            setColor(ColorUtils.blendARGB(Color.WHITE, highlightColor, 0.5f))
            setStroke(resources.getDimension(R.dimen.margin2).toInt(), highlightColor)
        }
        val chevron = ResourcesCompat.getDrawable(resources, R.drawable.ic_se_icon_chevron_right, activity?.theme)
        // Without the chevron resource the plain rectangle is used.
        customListItemBackground = if (chevron != null) {
            val selectedLayers = arrayOf(background, chevron)
            LayerDrawable(selectedLayers).apply {
                setLayerGravity(1, Gravity.END or Gravity.CENTER_VERTICAL)
                setLayerInsetEnd(1, resources.getDimension(R.dimen.margin20).toInt())
            }
        } else {
            background
        }
        
        // The activated entry is added first because the empty state set matches every state.
        customListItemBackground = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_activated), customListItemBackground)
            addState(IntArray(0), unselectedBackground)
        }
    }

    /**
     * Opens the feedback sheet whenever its view exists, with no playback condition; every button
     * reports to the listener and hides the sheet. Returns false only without a view.
     */
    fun askForFeedback(): Boolean {
        if (feedbackSheetLayout != null) {
            bottomFeedbackBehavior = BottomSheetBehavior.from(feedbackSheetLayout as View)

            bottomFeedbackBehavior?.state = BottomSheetBehavior.STATE_EXPANDED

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

            feedbackSheetBinding.feedbackDontShowAgain.visibility = View.VISIBLE
            feedbackSheetBinding.feedbackDontShowAgain.paintFlags = feedbackSheetBinding.feedbackDontShowAgain.paintFlags or
                    Paint.UNDERLINE_TEXT_FLAG
            feedbackSheetBinding.feedbackDontShowAgain.setOnClickListener {
                listener?.feedbackDontShowAgain()
                bottomFeedbackBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
            }
            return true
        } else {
            return false
        }
    }
}
