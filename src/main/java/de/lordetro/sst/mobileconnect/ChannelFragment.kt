/*
 * Shows one channel: an uplink (talk) button, a play button for assistive listening, a bottom
 * player sheet and a feedback sheet. onAttach takes the host activity as listener, onCreate reads
 * the arguments, and onCreateView inflates the three bindings and applies the activity's custom
 * colors. onViewCreated wires the click handlers and a layout listener that builds the PHA setter
 * once the sheet is on screen. onResume loads the selected channel and playback state from the
 * listener. After that, playback news arrives through refreshPlayerButtonsIfNecessary, and the
 * flags playing, isPaused, isWaitingForStream and isPlayerShown decide what the sheet and buttons
 * show.
 */
package de.lordetro.sst.mobileconnect

import android.Manifest
import android.animation.ArgbEvaluator
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable
import android.media.AudioManager
import android.media.MediaRouter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.lordetro.connect.connectframework.ConnectChannel
import com.lordetro.connect.connectframework.ConnectTypePlayback
import com.lordetro.connect.connectframework.ConnectTypeUplinkMuteState

import de.lordetro.sst.mobileconnect.databinding.ChannelPlayerSheetBinding
import de.lordetro.sst.mobileconnect.databinding.FeedbackSheetBinding
import de.lordetro.sst.mobileconnect.databinding.FragmentChannelBinding
import de.lordetro.sst.mobileconnect.ui.AudioAnimationRenderThread
import de.lordetro.sst.mobileconnect.ui.DraggablePHASetterView
import de.lordetro.sst.mobileconnect.ui.FeedWebView

/**
 * Bundle keys that newInstance writes and onCreate reads back; they must match on both sides or
 * the argument reads as its default.
 */
private const val ASK_FOR_AUTOPLAY = "ASK_FOR_AUTOPLAY"
private const val AUTOPLAY = "AUTOPLAY"
private const val INITIAL_CLARITY = "INITIAL_CLARITY"
private const val INITIAL_INPUT_GAIN = "INITIAL_INPUT_GAIN"

class ChannelFragment : Fragment(), TextureView.SurfaceTextureListener {

    /**
     * Main-thread handler used to defer work until the current callback or layout pass has
     * finished: re-clicking the uplink button, creating web views, starting the title marquee and
     * expanding the sheet.
     */
    private val handler = Handler(context?.mainLooper ?: Looper.getMainLooper())

    private val fullAlpha = 1f
    private val lowAlpha = 0.2f
    /**
     * Non-null only between startRenderThread and stopRenderThread; the null check in
     * startRenderThread keeps a second thread from being started.
     */
    private var renderThread: AudioAnimationRenderThread? = null
    private var _binding: FragmentChannelBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, which is why callbacks that may
     * run late use _binding with safe calls instead.
     */
    private val binding get() = _binding!!
    private var _playerSheetBinding: ChannelPlayerSheetBinding? = null
    private val playerSheetBinding get() = _playerSheetBinding!!
    /**
     * Nullable on purpose, so sheet callbacks that arrive after the view was destroyed do nothing
     * instead of throwing.
     */
    private val playerSheetLayout get() = _playerSheetBinding?.root
    private var _feedbackSheetBinding: FeedbackSheetBinding? = null
    private val feedbackSheetBinding get() = _feedbackSheetBinding!!
    private val feedbackSheetLayout get() = _feedbackSheetBinding!!.root
    private var bottomPlayerBehavior: BottomSheetBehavior<View>? = null
    private var bottomFeedbackBehavior: BottomSheetBehavior<View>? = null
    /**
     * True while the player sheet is visible; only showPlayerSheet changes it, and it is set after
     * the views are updated.
     */
    private var isPlayerShown = false
    /**
     * Whether playback is paused while the sheet is shown; it picks the play or pause icon and
     * tells a new render thread whether to start paused.
     */
    private var isPaused = false
    /**
     * Null until a playback state has been received; onResume uses null to pull the state from the
     * listener, and onDestroy treats null like playing and stops the stream.
     */
    private var playing: Boolean? = null
    /**
     * Set in onAttach; internal so ChannelFragmentDoubleTapListener can ask it to open the feed.
     */
    internal var listener: OnChannelFragmentInteractionListener? = null
    private var channel: ConnectChannel? = null
    /**
     * Set by hideTalkButton; while true, initButtons keeps the uplink button gone even for
     * channels with uplink.
     */
    private var talkHidden = false
    /**
     * URL of the feed item tapped last; it is handed to handleOpenFeed by the fullscreen button
     * and by a double tap on the web view.
     */
    internal var feedURL: String? = null
    /**
     * True shows the web view container and hides the feed list, false does the opposite (see
     * updateCurrentPlayerFeedView).
     */
    private var showFeed = false
    /**
     * Read from the arguments and used only by the first onResume, which sets it back to false.
     */
    private var autoplay = false
    /**
     * Whether we should open a popup asking if the autoplay feature should be enabled.
     */
    private var askForAutoplay = false
    /**
     * Pixel offset (optionHeight) by which the autoplay popup and the feature container are moved
     * up before they slide back down.
     */
    private var distance = 0f
    private var webView: FeedWebView? = null
    private var feedAdapter: MainActivity.FeedListAdapter? = null
    /**
     * True while the collapsed title row is visible; animatePlayerTitleExpansion compares against
     * it so repeated slide events do not restart the animations.
     */
    private var playerTitleCollapsed = true
    private var captionsVisible = false
    private var captionsAvailable = false
    private lateinit var fadeInAnimation: Animation
    private lateinit var fadeOutAnimation: Animation
    /**
     * Clarity and input gain for the PHA setter; they come from the arguments (0 if a key is
     * missing) or from setLastPHA, and are read when the layout listener builds the setter.
     */
    private var lastClarity: Int? = null
    private var lastInputGain: Int? = null
    /**
     * Set by play() once the listener accepted the stream, and cleared when a playback state
     * resolves it or the stream is stopped before it started.
     */
    private var isWaitingForStream = false
    private var isAppInDarkMode = false
    /**
     * Set in onDestroyView; a later onResume then refreshes the player buttons from the listener
     * even though playing is already known.
     */
    private var wasOnBackstack = false
    /**
     * Set when the sheet reaches STATE_EXPANDED, so the first drag or settle afterwards hides the
     * click blocker and restores accessibility exactly once.
     */
    private var playerWasRecentlyExpanded = false

    /**
     * Scroll view paddings captured in onViewCreated; while the sheet is shown the bottom padding
     * grows by playerHeight so the list can scroll out from under it.
     */
    private var listPaddingTop: Int = 0
    private var listPaddingBottomWithoutPlayer: Int = 0
    private var listPaddingBottomWithPlayer: Int = 0

    /**
     * Largest y positions seen for the play/pause button and the waveform over all layout passes;
     * they decide whether the button is aligned to the waveform.
     */
    private var playPauseButtonY = 0f
    private var waveformY = 0f

    private var phaSetter: DraggablePHASetterView? = null
    /**
     * Receives the web view's touch events; a double tap opens the current feed through the
     * listener.
     */
    private val doubleTapDetector = ChannelFragmentDoubleTapDetector(context, ChannelFragmentDoubleTapListener(this))

    /**
     * The layout listener that is currently wanted; an older instance that still fires compares
     * itself with this field and unregisters.
     */
    private var onGlobalLayoutListener: OnGlobalLayoutListener? = null

    /**
     * Registered as a field initializer, which runs before onCreate as the Activity Result API
     * requires; both this fragment and RequestMicPermissionDialog launch it.
     */
    private val requestMicPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                // Clicking the uplink button again runs its handler once more, which now passes
                // the permission check and calls showUplinkFragment; posting lets the result
                // callback return first.
                handler.post {
                    binding.channelUplinkButton.performClick()
                }
            } else {
                // The listener is told about the denial, and the dialog offers another request or,
                // after repeated denials, only resets the button.
                listener?.handleDeniedMicPermission()
                RequestMicPermissionDialog().show(childFragmentManager, "FRAGMENT_DIALOG")
            }
        }

    private var currentVolume = 0
    private var mediaRouterCallbackHandler: MediaRouterCallbackHandler? = null

    /**
     * Registered for live audio routes in onResume and removed in onPause; it keeps the volume
     * slider in step with the system music stream when the route or its volume changes.
     */
    inner class MediaRouterCallbackHandler(private val audioManager: AudioManager) :
        MediaRouter.Callback() {
        override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) {
        }

        override fun onRouteGrouped(
            router: MediaRouter,
            route: MediaRouter.RouteInfo,
            group: MediaRouter.RouteGroup,
            index: Int
        ) {
        }

        override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) {
        }

        override fun onRouteUngrouped(
            router: MediaRouter,
            route: MediaRouter.RouteInfo,
            group: MediaRouter.RouteGroup
        ) {
        }

        override fun onRouteSelected(
            router: MediaRouter,
            type: Int,
            route: MediaRouter.RouteInfo
        ) {
            // A newly selected or changed route may have a different current and maximum volume,
            // so the slider is rebuilt from AudioManager.
            initVolumeSlider()
        }

        override fun onRouteUnselected(
            router: MediaRouter,
            type: Int,
            route: MediaRouter.RouteInfo
        ) {
        }

        override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
            initVolumeSlider()
        }

        /**
         * currentVolume is updated before the slider, so the onProgressChanged call this triggers
         * sees equal values and does not write the volume back to AudioManager.
         */
        override fun onRouteVolumeChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
            val vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (vol != currentVolume) {
                currentVolume = vol
                playerSheetBinding.playerSheetVolumeSlider.progress = vol
            }
        }
    }

    /**
     * Added to the player sheet's behavior in onViewCreated and removed in onDestroyView.
     */
    private val playerSheetCallback = object : BottomSheetCallback() {
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            // In dark mode the background blends from darkBlue at offset 0 (collapsed) to
            // colorPrimaryDark at offset 1 (expanded); an offset of 0.5 gives a color between the
            // two.
            if (isAppInDarkMode) {
                playerSheetLayout?.let { layout ->
                    val argbEvaluator = ArgbEvaluator()
                    val darkBlue = resources.getColor(R.color.darkBlue, activity?.theme)
                    val black =
                        resources.getColor(R.color.colorPrimaryDark, activity?.theme)
                    val interpolateColor =
                        argbEvaluator.evaluate(slideOffset, darkBlue, black) as Int
                    layout.setBackgroundColor(interpolateColor)
                }
            }

            // The title row switches at the halfway point: above 0.5 the expanded title shows,
            // below 0.5 the collapsed one, and exactly 0.5 changes nothing.
            if (slideOffset > 0.5 && playerTitleCollapsed) {
                animatePlayerTitleExpansion(false)
            } else if (slideOffset < 0.5 && !playerTitleCollapsed) {
                animatePlayerTitleExpansion(true)
            }
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                // Any movement shows the expand arrow; the collapse arrow only returns when the
                // sheet settles expanded.
                BottomSheetBehavior.STATE_SETTLING,
                BottomSheetBehavior.STATE_DRAGGING -> {
                    setPlayerSheetArrowUp(true)
                    // The first movement after an expansion removes the click blocker and gives
                    // accessibility back to the channel content behind the sheet.
                    if (playerWasRecentlyExpanded) {
                        playerWasRecentlyExpanded = false
                        _binding?.channelClickBlocker?.visibility = View.GONE
                        playerSheetAccessibility(false)
                    }
                }
                // A hidden sheet can still report expanded, so the blocker and accessibility lock
                // are only applied while the sheet layout is visible.
                BottomSheetBehavior.STATE_EXPANDED -> {
                    playerWasRecentlyExpanded = true
                    if (playerSheetLayout?.visibility == View.VISIBLE) {
                        setPlayerSheetArrowUp(false)
                        binding.channelClickBlocker.visibility = View.VISIBLE
                        playerSheetAccessibility(true)
                    }
                    if (playerTitleCollapsed) {
                        animatePlayerTitleExpansion(false)
                    }
                    // The waveform animation runs only while the sheet is expanded;
                    // startRenderThread additionally waits for the surface texture.
                    startRenderThread()
                }
                BottomSheetBehavior.STATE_COLLAPSED -> {
                    // Collapsing joins the render thread and resets the peak through the listener;
                    // other states leave the thread alone.
                    stopRenderThread()
                }
            }
        }
    }

    /**
     * Writes slider moves to the system music volume, but only while the sheet is expanded.
     */
    private val onVolumeSliderChangeListener = object : OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Only handle event if the change was not initiated by ChannelFragment itself.
            if (currentVolume != progress) {
                // On a sheet that is not expanded, a changed progress is put back to
                // currentVolume, so the system volume stays unchanged.
                if (bottomPlayerBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
                    val audioManager =
                        context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    // Don't show system volume controls
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                    // Recorded so the following route volume callback finds the same value and
                    // does not push it back into the slider.
                    currentVolume = progress
                } else {
                    playerSheetBinding.playerSheetVolumeSlider.progress = currentVolume
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            // Nothing
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            // Nothing
        }
    }

    /**
     * Stops the render thread before the surface disappears; returning true tells TextureView that
     * it may release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        stopRenderThread()
        surfaceReady = false
        return true
    }

    /**
     * Set and cleared only by the TextureView callbacks; startRenderThread does nothing while it
     * is false.
     */
    private var surfaceReady = false
    /**
     * The sheet may already have expanded before the surface existed, in which case the start
     * attempt in onStateChanged was skipped, so it is repeated here.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        surfaceReady = true
        if (bottomPlayerBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
            startRenderThread()
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        // Nothing
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // Nothing
    }

    /**
     * The host activity must implement OnChannelFragmentInteractionListener; any other host makes
     * attaching fail at once with a RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnChannelFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnChannelFragmentInteractionListener")
        }
    }

    /**
     * Without arguments, both PHA values stay null and the PHA setter then keeps its own defaults;
     * the fade animations are loaded once and reused for every title switch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Bundle.getInt returns 0 for a missing key, so with arguments present these values
            // are never null.
            lastClarity = it.getInt(INITIAL_CLARITY)
            lastInputGain = it.getInt(INITIAL_INPUT_GAIN)
            autoplay = it.getBoolean(AUTOPLAY)
            askForAutoplay = it.getBoolean(ASK_FOR_AUTOPLAY)
        }

        fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
        fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out)
    }

    /**
     * Inflates the fragment and both sheets, then colors them. With customization active it uses
     * the activity's custom colors. If customization was active before, it restores the default
     * drawables and tints. Without customization the status bar gets the default dark color.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val mainActivity = activity as? MainActivity
        _binding = FragmentChannelBinding.inflate(inflater, container, false)
        // Both sheets are inflated straight into the fragment's root view, so their roots become
        // children of binding.root rather than separate views.
        _playerSheetBinding = ChannelPlayerSheetBinding.inflate(inflater, binding.root, true)
        _feedbackSheetBinding = FeedbackSheetBinding.inflate(inflater, binding.root, true)
        // Each custom color is optional; any color the activity does not provide leaves the
        // matching views with their layout defaults.
        if (mainActivity?.customizationActive == true) { // Current customization
            mainActivity.customBackgroundColor?.let { backgroundColor ->
                binding.channelContainer.setBackgroundColor(backgroundColor)
                mainActivity.updateStatusBarColor(backgroundColor, !mainActivity.customOverlayDark)
            }
            mainActivity.customHighlightColor?.let { highlightColor ->
                feedbackSheetBinding.feedbackOverlay.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.background_feedback_custom,
                    mainActivity.theme
                )

                // The autoplay check icon is tinted and then layered under an untinted border
                // drawable, so the border keeps its own color.
                val autoplayDrawable = binding.channelAutoplayCheck.drawable
                DrawableCompat.setTint(DrawableCompat.wrap(autoplayDrawable), highlightColor)
                val checkBorder = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_btn_check_custom_check,
                    mainActivity.theme
                )
                val newAutoplayDrawable = LayerDrawable(arrayOf(autoplayDrawable, checkBorder))
                binding.channelAutoplayCheck.setImageDrawable(newAutoplayDrawable)

                DrawableCompat.setTint(
                    DrawableCompat.wrap(binding.channelUplinkWaveform.drawable),
                    highlightColor
                )
                val waveformDrawable = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_channel_al_waveform_bar,
                    mainActivity.theme
                )
                // If the waveform bar resource loads, a freshly tinted copy replaces the view's
                // drawable; otherwise the drawable already in the view is tinted in place.
                if (waveformDrawable != null) {
                    DrawableCompat.setTint(
                        DrawableCompat.wrap(waveformDrawable),
                        highlightColor
                    )
                    binding.channelAlWaveform.setImageDrawable(waveformDrawable)
                } else {
                    DrawableCompat.setTint(
                        DrawableCompat.wrap(binding.channelAlWaveform.drawable),
                        highlightColor
                    )
                }

                DrawableCompat.setTint(
                    DrawableCompat.wrap(binding.channelAlIcon.drawable),
                    highlightColor
                )

                // The uplink button gets its own mutated copy of the background, so state changes
                // on one button do not show up on the other; without a constant state both share
                // the same instance.
                val alButtonBackground: Drawable =
                    createCustomButtonBackground(highlightColor)
                binding.channelAlButton.background = alButtonBackground
                binding.channelUplinkButton.background =
                    alButtonBackground.constantState?.newDrawable()?.mutate()
                        ?: alButtonBackground

                // Grid colors
                val neutralDrawable = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.neutral_postition_pha,
                    mainActivity.theme
                )
                neutralDrawable?.let { drawable ->
                    DrawableCompat.setTint(DrawableCompat.wrap(drawable), highlightColor)
                }
                val gridDrawable = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.pha_grid,
                    mainActivity.theme
                )
                gridDrawable?.let { drawable ->
                    DrawableCompat.setTint(DrawableCompat.wrap(drawable), highlightColor)
                }
                val phaLabelsNeutralDrawable = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.pha_label_neutral,
                    mainActivity.theme
                )
                phaLabelsNeutralDrawable?.let { drawable ->
                    DrawableCompat.setTint(DrawableCompat.wrap(drawable), highlightColor)
                }
                // The grid, neutral marker and neutral label are tinted with the highlight color,
                // then stacked with the untinted labels; later layers draw on top of earlier ones.
                val littleGridDrawable = LayerDrawable(
                    arrayOf(
                        gridDrawable,
                        neutralDrawable,
                        ResourcesCompat.getDrawable(
                            resources,
                            R.drawable.pha_labels,
                            mainActivity.theme
                        ),
                        phaLabelsNeutralDrawable
                    )
                )
                playerSheetBinding.playerSheetGrid.setImageDrawable(littleGridDrawable)

                // The slider thumb must be a LayerDrawable (the cast throws otherwise); only its
                // second layer is tinted.
                val volumeSliderDrawable =
                    playerSheetBinding.playerSheetVolumeSlider.thumb as LayerDrawable
                DrawableCompat.setTint(
                    DrawableCompat.wrap(volumeSliderDrawable.getDrawable(1)),
                    highlightColor
                )

                // A ColorStateList with one empty state set matches every state, so the progress
                // line always uses the highlight color.
                playerSheetBinding.playerSheetVolumeSlider.progressTintList =
                    ColorStateList(
                        arrayOf(intArrayOf()),
                        intArrayOf(highlightColor)
                    )
            }
            // The overlay color is used for the back arrow and the channel name, which sit on the
            // custom background.
            mainActivity.customOverlayColor?.let { overlayColor ->
                DrawableCompat.setTint(
                    DrawableCompat.wrap(binding.channelBackButton.drawable),
                    overlayColor
                )
                binding.channelName.setTextColor(overlayColor)
            }
        } else {
            // Customization was switched off since the last run: the views the customized branch
            // changed get their default drawables and the default blue tint back.
            if (mainActivity?.customizationWasActive == true) { // Customization no longer active
                feedbackSheetBinding.feedbackOverlay.background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.background_feedback,
                    mainActivity.theme
                )

                DrawableCompat.setTint(
                    DrawableCompat.wrap(binding.channelBackButton.drawable),
                    Color.WHITE
                )

                val highlightColor = resources.getColor(R.color.sennheiserBlue, mainActivity.theme)
                DrawableCompat.setTint(
                    DrawableCompat.wrap(binding.channelUplinkWaveform.drawable),
                    highlightColor
                )
                val waveformDrawable = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_channel_al_waveform_bar,
                    mainActivity.theme
                )
                // Unlike the customized branch, the freshly loaded waveform drawable is used
                // untinted here, so it shows its resource colors.
                if (waveformDrawable != null) {
                    binding.channelAlWaveform.setImageDrawable(waveformDrawable)
                } else {
                    DrawableCompat.setTint(
                        DrawableCompat.wrap(binding.channelAlWaveform.drawable),
                        highlightColor
                    )
                }

                DrawableCompat.setTint(
                    DrawableCompat.wrap(binding.channelAlIcon.drawable),
                    highlightColor
                )

                val volumeSliderDrawable =
                    playerSheetBinding.playerSheetVolumeSlider.thumb as LayerDrawable
                DrawableCompat.setTint(
                    DrawableCompat.wrap(volumeSliderDrawable.getDrawable(1)),
                    highlightColor
                )
            }
            // Without customization the status bar always uses colorPrimaryDark, which also resets
            // a custom status bar color left over from earlier.
            context?.let { ctx ->
                val colorPrimaryDark = ctx.getColor(R.color.colorPrimaryDark)
                mainActivity?.updateStatusBarColor(colorPrimaryDark, true)
            }
        }
        return binding.root
    }

    /**
     * Builds a background for the activated state: a rounded rectangle filled with an even blend
     * of white and the highlight color, with a highlight stroke. For a highlight of 0xFF0000FF the
     * fill becomes 0xFF7F7FFF.
     */
    private fun createCustomButtonBackground(highlightColor: Int): Drawable {
        val shapeDrawableOff = GradientDrawable()
        shapeDrawableOff.shape = GradientDrawable.RECTANGLE
        shapeDrawableOff.cornerRadius =
            resources.getDimension(R.dimen.margin8)
        shapeDrawableOff.setColor(ColorUtils.blendARGB(Color.WHITE, highlightColor, 0.5f))
        shapeDrawableOff.setStroke(
            resources.getDimension(R.dimen.margin2).toInt(),
            highlightColor
        )

        // StateListDrawable uses the first entry that matches, and an empty state set matches
        // everything, so the activated entry has to be added before the default one.
        val alButtonBackground = StateListDrawable()
        alButtonBackground.addState(intArrayOf(android.R.attr.state_activated), shapeDrawableOff)
        alButtonBackground.addState(
            intArrayOf(),
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.list_item_background_unselected,
                activity?.theme
            )
        )
        return alButtonBackground
    }

    /**
     * Without a channel, the name and title become empty strings while the id falls back to
     * getChannelIdString's fixed value.
     */
    private fun updateChannelStrings() {
        _binding?.channelName?.text = if (channel != null) channel!!.name else ""
        setPlayerStrings(channel?.name ?: "", getChannelIdString())
    }

    /**
     * Prefers a non-empty single-channel-list id, then the ident key, then a fixed fallback
     * string, so a string is always returned.
     */
    private fun getChannelIdString(): String {
        val useListId = !channel?.singleChannelListId.isNullOrEmpty()
        return (if (useListId) channel?.singleChannelListId else channel?.identKey) ?: "00000000"
    }

    /**
     * Captions are set up only when the activity's feed adapter has items; with a missing or empty
     * adapter nothing here changes, including the caption button's visibility.
     */
    private fun updateCaptions(mainActivity: MainActivity?) {
        feedAdapter = mainActivity?.feedAdapter
        if (feedAdapter?.isEmpty == false) {
            playerSheetBinding.playerSheetFeedListView.adapter = feedAdapter
            playerSheetBinding.playerSheetCaptionsButton.visibility = View.VISIBLE
            playerSheetBinding.playerSheetCaptionsButton.setOnClickListener {
                captionsToggled()
            }

            // A tapped item loads its URL into the current web view and switches the panel from
            // the list to the web view.
            playerSheetBinding.playerSheetFeedListView.onItemClickListener =
                AdapterView.OnItemClickListener { _, _, position, _ ->
                    feedURL = feedAdapter?.getItem(position)?.url
                    feedURL?.let { webView?.loadUrl(it) }
                    showFeed = true
                    updateCurrentPlayerFeedView()
                }

            // Going back shows the list again and swaps in a new web view on the next loop pass,
            // which drops the page that was loaded.
            playerSheetBinding.playerSheetFeedBackButton.setOnClickListener {
                showFeed = false
                updateCurrentPlayerFeedView()
                handler.post {
                    initNewWebView()
                }
            }

            playerSheetBinding.playerSheetFeedFullscreenButton.setOnClickListener {
                listener?.handleOpenFeed(feedURL)
            }

            // Keep the parent views from intercepting touches on the feed list.
            playerSheetBinding.playerSheetFeedListView.setOnTouchListener { v, event ->
                when (event?.action) {
                    MotionEvent.ACTION_DOWN -> {
                        v?.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    MotionEvent.ACTION_UP -> {
                        v?.parent?.requestDisallowInterceptTouchEvent(false)
                        v?.performClick()
                    }
                }
                v?.onTouchEvent(event)
                // Returning true consumes every event, so the listener passes them to the list
                // itself through onTouchEvent and performClick.
                true // consume
            }

            // The layout listener reads this flag to create the first web view once the sheet is
            // laid out.
            captionsAvailable = true
        }
    }

    /**
     * Hides the autoplay popup and its extra space, tells the listener to stop asking and to store
     * the choice, then confirms with a toast.
     */
    private fun setAutoplay(enable: Boolean) {
        binding.channelAutoplayPopup.visibility = View.GONE
        binding.channelAutoplayPopupExtraSpace.visibility = View.GONE
        listener?.stopAskingForAutoplay()
        askForAutoplay = false
        listener?.onAutoplaySettingChange(enable)
        activity?.runOnUiThread {
            Toast.makeText(
                context,
                getString(
                    if (enable) R.string.autoplay_enabled
                    else R.string.autoplay_disabled
                ),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Wires the buttons, the sheet callback, the volume slider and the one-time layout listener,
     * and records the list paddings the player sheet needs.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val mainActivity = activity as? MainActivity
        val context = this.context

        isAppInDarkMode = mainActivity?.isAppInDarkMode() ?: false

        binding.channelBackButton.setOnClickListener {
            mainActivity?.handleBackEvent()
        }

        // The uplink button stays disabled until a mute state enables it; a state the listener
        // already knows is applied right below.
        binding.channelUplinkButton.isEnabled = false

        listener?.muteState?.let {
            handleUplinkMuteState(it)
        }

        // The player sheet root exists after onCreateView, so the non-null assertion holds here.
        bottomPlayerBehavior = BottomSheetBehavior.from(playerSheetLayout!!)
        bottomPlayerBehavior?.addBottomSheetCallback(playerSheetCallback)

        // The expander forwards to the arrow, so both use the same expand and collapse toggle.
        playerSheetBinding.playerSheetExpander.setOnClickListener {
            playerSheetBinding.playerSheetArrow.performClick()
        }
        playerSheetBinding.playerSheetArrow.setOnClickListener {
            if (bottomPlayerBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
                bottomPlayerBehavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
            } else {
                bottomPlayerBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
            }
        }

        playerSheetBinding.playerSheetPlayPauseButton.setOnClickListener {
            playPauseButtonToggled()
        }
        playerSheetBinding.playerSheetPlayPauseButtonCollapsed.setOnClickListener {
            playPauseButtonToggled()
        }

        playerSheetBinding.playerSheetVolumeSlider.setOnSeekBarChangeListener(
            onVolumeSliderChangeListener
        )

        // While the sheet is expanded, taps on the blocker are swallowed; once it is not expanded,
        // a tap removes the blocker and restores accessibility.
        binding.channelClickBlocker.setOnClickListener {
            if (bottomPlayerBehavior?.state != BottomSheetBehavior.STATE_EXPANDED) {
                _binding?.channelClickBlocker?.visibility = View.GONE
                playerSheetAccessibility(false)
            }
        }

        // Runs on every layout pass of the player sheet until the sheet is shown. Each pass
        // records the largest button and waveform positions; the first pass with the sheet shown
        // does the one-time setup and then unregisters.
        onGlobalLayoutListener = object : OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (this != onGlobalLayoutListener) {
                    // We no longer care about the old listener.
                    playerSheetLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                }
                val playPauseButtonY = _playerSheetBinding?.playerSheetPlayPauseButton?.y ?: 0F
                val waveformY = _playerSheetBinding?.playerSheetWaveformAnim?.y ?: 0F
                // Only keep a new value if it is bigger than the previous one.
                if (playPauseButtonY > this@ChannelFragment.playPauseButtonY) {
                    this@ChannelFragment.playPauseButtonY = playPauseButtonY
                }
                if (waveformY > this@ChannelFragment.waveformY) {
                    this@ChannelFragment.waveformY = waveformY
                }
                // Before the sheet is shown, sizes and positions are not final, so the listener
                // stays registered and waits for a later pass.
                if (playerSheetLayout == null || playerSheetLayout?.isShown != true) {
                    return
                }

                // Unregistering before the setup below keeps the layout changes it causes from
                // running the setup a second time.
                playerSheetLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(this)

                val clarity = lastClarity
                val gain = lastInputGain
                val gridContainerW = playerSheetBinding.playerSheetGridContainer.width
                val gridContainerH = playerSheetBinding.playerSheetGridContainer.height
                // The PHA setter is only created when the grid container has a width; it gets the
                // container size and the custom highlight color, or the default blue without
                // customization.
                context?.let { ctx ->
                    if (gridContainerW != 0) {
                        val themeHighlightColor = if (mainActivity?.customizationActive == true) {
                            mainActivity.customHighlightColor ?: resources.getColor(
                                R.color.sennheiserBlue,
                                ctx.theme
                            )
                        } else {
                            resources.getColor(R.color.sennheiserBlue, ctx.theme)
                        }
                        phaSetter = DraggablePHASetterView(
                            ctx,
                            gridContainerW,
                            gridContainerH,
                            themeHighlightColor,
                            mainActivity?.customizationActive == true
                        )
                        // The neutral position comes from the activity's initial values, or 5 and
                        // 2 without a MainActivity; it is only set together with the last clarity
                        // and gain.
                        if (clarity != null && gain != null) {
                            phaSetter?.set(clarity, gain)
                            phaSetter?.setNeutralPHA(
                                mainActivity?.initialClarity ?: 5,
                                mainActivity?.initialInputGain ?: 2
                            )
                        }
                        playerSheetBinding.playerSheetGridContainer.addView(phaSetter)
                    }
                }

                // Example: button y 300 with height 120 reaches 420, below a waveform y of 400, so
                // the button's top and bottom are tied to the waveform's top and bottom.
                if ((this@ChannelFragment.playPauseButtonY + playerSheetBinding.playerSheetPlayPauseButton.height) > this@ChannelFragment.waveformY) {
                    // The Play/Pause button reaches into the waveform,
                    // so align it vertically with the waveform.
                    val cs = ConstraintSet()
                    cs.clone(playerSheetLayout)
                    cs.connect(
                        R.id.player_sheet_play_pause_button,
                        ConstraintSet.TOP,
                        R.id.player_sheet_waveform_anim,
                        ConstraintSet.TOP,
                        0
                    )
                    cs.connect(
                        R.id.player_sheet_play_pause_button,
                        ConstraintSet.BOTTOM,
                        R.id.player_sheet_waveform_anim,
                        ConstraintSet.BOTTOM,
                        0
                    )
                    cs.applyTo(playerSheetLayout)
                }
                // The surface listener is attached only after the setup, so surface callbacks and
                // render threads start after the layout is final; a non-opaque texture lets the
                // sheet background show through.
                playerSheetBinding.playerSheetWaveformAnim.surfaceTextureListener =
                    this@ChannelFragment
                playerSheetBinding.playerSheetWaveformAnim.isOpaque = false

                // Captions found before this first layout get their web view now; later web views
                // come from the feed back button.
                if (captionsAvailable) {
                    handler.post {
                        initNewWebView()
                    }
                }
            }
        }
        playerSheetLayout?.viewTreeObserver?.addOnGlobalLayoutListener(onGlobalLayoutListener)

        // Example: a bottom padding of 16 px plus a playerHeight of 200 px gives 216 px while the
        // sheet is shown.
        val paddingBottomWithPlayer = resources.getDimension(R.dimen.playerHeight).toInt()
        listPaddingTop = binding.channelScrollView.paddingTop
        listPaddingBottomWithoutPlayer = binding.channelScrollView.paddingBottom
        listPaddingBottomWithPlayer = listPaddingBottomWithoutPlayer + paddingBottomWithPlayer

        // Three cases: a shown sheet is closed (stopping the stream if it plays or is starting); a
        // pending start without a sheet is cancelled; otherwise the button activates and playback
        // is requested.
        binding.channelAlButton.setOnClickListener {
            if (isPlayerShown) {
                if (playing == true || isWaitingForStream) {
                    listener?.stopStream()
                }
                showPlayerSheet(false)
                isPaused = false
                binding.channelAlButton.isActivated = false
            } else {
                if (isWaitingForStream) {
                    isWaitingForStream = false
                    listener?.stopStream()
                    isPaused = false
                    binding.channelAlButton.isActivated = false
                } else {
                    binding.channelAlButton.isActivated = true
                    play()

                    // The popup is moved up by one option height and then animated back down over
                    // 400 ms while fading in; the feature container slides the same way, so both
                    // end at their layout positions.
                    if (askForAutoplay && binding.channelAutoplayPopup.visibility == View.GONE) {
                        distance = (resources.getDimensionPixelSize(R.dimen.optionHeight)).toFloat()
                        binding.channelAutoplayPopup.y =
                            binding.channelAutoplayPopup.y - distance
                        binding.channelAutoplayPopup
                            .animate()
                            .alpha(fullAlpha)
                            .translationYBy(distance)
                            .setDuration(400)
                            .start()
                        binding.channelFeatureContainer.y =
                            binding.channelFeatureContainer.y - distance
                        binding.channelFeatureContainer
                            .animate()
                            .translationYBy(distance)
                            .setDuration(400)
                            .start()
                        binding.channelAutoplayPopup.visibility = View.VISIBLE
                        binding.channelAutoplayPopupExtraSpace.visibility = View.VISIBLE
                        // Either choice calls setAutoplay, which clears askForAutoplay, so after a
                        // choice this fragment does not show the popup again.
                        binding.channelAutoplayCancel.setOnClickListener { setAutoplay(false) }
                        binding.channelAutoplayCheck.setOnClickListener { setAutoplay(true) }
                    }
                }
            }
        }
    }

    fun getChannel() = channel

    /**
     * The channel is read first because the strings, the captions and the buttons all depend on
     * it.
     */
    fun handleUpdatedMedia() {
        channel = listener?.selectedChannel
        updateChannelStrings()

        updateCaptions(activity as? MainActivity)
        initButtons()
    }

    /**
     * The uplink button is shown only for channels with uplink and while talk is not hidden; the
     * assistive listening button only for channels with downlink. With no view this does nothing.
     */
    private fun initButtons() {
        _binding?.channelUplinkButton?.let {
            // A click marks the button active, then opens the uplink screen if RECORD_AUDIO is
            // granted, or starts the permission request.
            if (channel?.hasUplink() == true) {
                binding.channelUplinkButton.setOnClickListener {
                    binding.channelUplinkButton.isActivated = true
                    val context = context
                    if (context != null &&
                        ActivityCompat.checkSelfPermission(
                            context,
                            Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        listener?.showUplinkFragment()
                    } else {
                        requestMicrophonePermission()
                    }
                }
                it.visibility = if (talkHidden) View.GONE else View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }
        _binding?.channelAlButton?.let {
            it.visibility = if (channel?.hasDownlink() == true) View.VISIBLE else View.GONE
        }
    }

    /**
     * With a rationale due, the explaining dialog comes first and its OK button launches the
     * request; otherwise the system request starts right away.
     */
    private fun requestMicrophonePermission() {
        Log.i("connect_app", "Requesting microphone permission")
        // The rationale dialog is shown on childFragmentManager so that its parentFragment is this
        // fragment.
        if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            RequestMicPermissionDialog().show(childFragmentManager, "FRAGMENT_DIALOG")
        } else {
            // Keep the uplink control connection while the system permission dialog is shown.
            listener?.stickWithUplinkControlConnectionInBackground(true)
            requestMicPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * Explains a denied microphone permission. After fewer than two denials (counter 0 or 1) it
     * offers Cancel and a retry on OK; from 2 on, the message adds the app-settings hint and OK
     * only resets the button.
     */
    class RequestMicPermissionDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val context = context
            return if (context is MainActivity) {
                // The counter lives in MainActivity, so without that activity a plain default
                // dialog is created instead.
                val withCancel =
                    context.deniedMicPermissionCounter < 2
                val builder = AlertDialog.Builder(context, context.getAlertDialogStyle())
                    .setMessage(
                        getString(R.string.uplink_mic_permission_denied_message) + (
                            if (withCancel) ""
                            else "\n\n" + getString(R.string.update_app_permission)
                            )
                    )
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        if (withCancel) {
                            context.stickWithUplinkControlConnectionInBackground(true)
                            (parentFragment as? ChannelFragment)?.requestMicPermissionLauncher
                                ?.launch(Manifest.permission.RECORD_AUDIO)
                        } else {
                            (parentFragment as? ChannelFragment)?.deactivateUplinkButton()
                        }
                    }
                if (withCancel) {
                    builder.setNegativeButton(android.R.string.cancel) { _, _ ->
                        (parentFragment as? ChannelFragment)?.deactivateUplinkButton()
                    }
                }
                builder.create()
            } else {
                super.onCreateDialog(savedInstanceState)
            }
        }

        override fun onDismiss(dialog: DialogInterface) {
            // This also runs after OK starts a retry, so the button stays inactive while the
            // system dialog is open; a grant then clicks it again.
            super.onDismiss(dialog)
            // Reset the uplink button whenever the dialog goes away.
            (parentFragment as? ChannelFragment)?.deactivateUplinkButton()
        }
    }

    /**
     * Uses the non-null binding, so it must only run while the view exists.
     */
    private fun deactivateUplinkButton() {
        binding.channelUplinkButton.isActivated = false
    }

    /**
     * Drops the old web view from the container and adds a new one that fills it; the navigation
     * bar is brought to the front so it stays above the page.
     */
    private fun initNewWebView() {
        webView?.let {
            playerSheetBinding.playerSheetFeedWebContainer.removeView(webView)
            webView = null
        }

        context?.let { context ->
            webView = FeedWebView(context)

            // The listener returns the detector's result, which decides whether the web view still
            // gets the event.
            webView?.setOnTouchListener { _, event ->
                // Only used to catch the double tap
                doubleTapDetector.onTouchEvent(event)
            }

            playerSheetBinding.playerSheetFeedWebContainer.addView(webView)
            // The container is a ConstraintLayout, so the params the web view got from addView are
            // ConstraintLayout params.
            webView?.layoutParams?.let { params ->
                val ctParams = params as ConstraintLayout.LayoutParams
                ctParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
                ctParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                webView?.layoutParams = ctParams
            }
            // Views added later draw above earlier ones, so without this the new web view would
            // cover the navigation.
            _playerSheetBinding?.playerSheetFeedNavigation?.bringToFront()
        }
    }

    /**
     * Only stored; the values reach a PHA setter the next time the layout listener creates one.
     */
    fun setLastPHA(clarity: Int, inputGain: Int) {
        lastClarity = clarity
        lastInputGain = inputGain
    }

    /**
     * Uses the non-null binding, so it needs the view to exist.
     */
    fun resetUplinkUi() {
        disableUplinkButton()
        binding.channelUplinkText.text = ""
    }

    /**
     * Refreshes the channel and buttons, syncs the playback state if needed, brings the sheet in
     * line with it, then restarts volume tracking.
     */
    override fun onResume() {
        super.onResume()

        // The uplink button always starts inactive on resume; a granted permission or a new click
        // activates it again.
        binding.channelUplinkButton.isActivated = false
        handleUpdatedMedia()

        // On the first resume or after returning from the back stack, the state comes from the
        // listener; wasWaiting is false so a pending start is not cancelled.
        if (playing == null || wasOnBackstack) {
            refreshPlayerButtonsIfNecessary(
                listener?.isPlaybackPausing() ?: false,
                (activity as? MainActivity)?.currentPlaybackState == ConnectTypePlayback.Playing,
                false
            )
        }

        // Sheet hidden: playing shows it with the pause icon; otherwise autoplay tries to start
        // (the sheet then appears through handleFinallyPlaying); otherwise it stays hidden and the
        // button inactive.
        if (!isPlayerShown) {
            if (playing == true) {
                showPlayerSheetPlaying()
            } else if (autoplay && play()) {
                binding.channelAlButton.isActivated = true
            } else {
                showPlayerSheet(false)
                binding.channelAlButton.isActivated = false
            }
        } else {
            // Sheet shown: a stop that is not a pause hides it; otherwise the render thread
            // restarts if the sheet is expanded, or the dark collapsed background is restored.
            if (playing == false && !isPaused) {
                showPlayerSheet(false)
                binding.channelAlButton.isActivated = false
            } else {
                if (bottomPlayerBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
                    startRenderThread()
                } else if (bottomPlayerBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    if (isAppInDarkMode) {
                        playerSheetLayout?.setBackgroundColor(
                            resources.getColor(
                                R.color.darkBlue,
                                activity?.theme
                            )
                        )
                    }
                }
                binding.channelAlButton.isActivated = true
            }
        }

        // The volume may have changed while the fragment was paused, so the slider is read again
        // before the route callback is registered.
        initVolumeSlider()
        addMediaRouterCallback()

        // Assure only the first session has autoplay.
        autoplay = false
    }

    /**
     * Reverses what onResume started: the route callback is removed and the render thread is
     * stopped and joined.
     */
    override fun onPause() {
        super.onPause()
        removeMediaRouterCallback()
        stopRenderThread()
    }

    /**
     * The layout listener and the sheet callback are removed while the views still exist; the
     * bindings are cleared only after super.onDestroyView.
     */
    override fun onDestroyView() {
        playerSheetLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(onGlobalLayoutListener)
        onGlobalLayoutListener = null
        bottomPlayerBehavior?.removeBottomSheetCallback(playerSheetCallback)
        // Tells the next onResume that this instance came back from the back stack.
        wasOnBackstack = true
        super.onDestroyView()

        _binding = null
        _playerSheetBinding = null
        _feedbackSheetBinding = null
    }

    /**
     * A playing state of null counts as possibly playing, so the stream is stopped; the uplink
     * session is closed when the channel is unknown or has uplink.
     */
    override fun onDestroy() {
        if (playing != false) {
            listener?.stopStream()
        }
        if (channel == null || channel?.hasUplink() == true) {
            listener?.closeUplinkSession()
        }
        super.onDestroy()
    }

    /**
     * Writes through the non-null binding, so it must be called while the view exists. Any
     * non-null state shows a hidden talk button again.
     */
    fun handleUplinkMuteState(muteState: ConnectTypeUplinkMuteState?) {
        if (talkHidden) {
            // A known mute state means the talk button can be shown again.
            if (muteState != null) {
                hideTalkButton(false)
            }
        }
        // MuteOff enables the button; MuteOn and the framework's Null value disable it with
        // different texts. A missing state shows the error only for channels with uplink.
        when (muteState) {
            ConnectTypeUplinkMuteState.MuteOff -> {
                enableUplinkButton()
                binding.channelUplinkText.text =
                    getString(R.string.uplink_request_to_talk_available)
            }
            ConnectTypeUplinkMuteState.MuteOn -> {
                disableUplinkButton()
                binding.channelUplinkText.text =
                    getString(R.string.uplink_request_to_talk_not_available)
            }
            ConnectTypeUplinkMuteState.Null -> {
                disableUplinkButton()
                binding.channelUplinkText.text = getString(R.string.uplink_mute_state_error)
            }
            null -> {
                if (channel?.hasUplink() == true) {
                    disableUplinkButton()
                    binding.channelUplinkText.text = getString(R.string.uplink_mute_state_error)
                    Log.w(
                        "connect_app",
                        "handleUplinkMuteState was called with muteState: $muteState"
                    )
                }
            }
            else -> {
            }
        }
    }

    /**
     * When showing, a channel known to lack uplink still keeps the button gone; a null channel
     * compares unequal to false, so the button becomes visible.
     */
    fun hideTalkButton(hide: Boolean = true) {
        talkHidden = hide
        _binding?.channelUplinkButton?.visibility = if (hide || channel?.hasUplink() == false) View.GONE
        else View.VISIBLE
    }

    /**
     * Restores full opacity and the blue mic icon; with customization the icon takes the custom
     * highlight color, and after customization ended it is tinted back to the default blue.
     */
    private fun enableUplinkButton() {
        binding.channelUplinkWaveform.visibility = View.VISIBLE
        binding.channelUplinkButton.isEnabled = true
        binding.channelUplinkHeadline.alpha = fullAlpha
        binding.channelUplinkIcon.alpha = fullAlpha
        binding.channelUplinkText.alpha = fullAlpha
        binding.channelUplinkIcon.setImageResource(R.drawable.se_icon_mic_blue_32)
        val mainActivity = activity as? MainActivity
        // With customization active but no custom highlight color, the icon keeps its resource
        // color.
        if (mainActivity?.customizationActive == true) {
            mainActivity.customHighlightColor?.let { highlightColor ->
                DrawableCompat.setTint(
                    DrawableCompat.wrap(binding.channelUplinkIcon.drawable),
                    highlightColor
                )
            }
        } else if (mainActivity?.customizationWasActive == true) {
            DrawableCompat.setTint(
                DrawableCompat.wrap(binding.channelUplinkIcon.drawable),
                resources.getColor(R.color.sennheiserBlue, mainActivity.theme)
            )
        }
    }

    /**
     * Hides the waveform, takes the mic icon from the theme's uplink attribute (black mic as
     * fallback), and dims the headline and icon to 0.25 and the text to 0.5.
     */
    private fun disableUplinkButton() {
        binding.channelUplinkWaveform.visibility = View.GONE
        val obtainStyledAttributes =
            activity?.theme?.obtainStyledAttributes(intArrayOf(R.attr.uplink))
        if (obtainStyledAttributes != null) {
            val imageResource =
                obtainStyledAttributes.getResourceId(0, R.drawable.se_icon_mic_black_32)
            binding.channelUplinkIcon.setImageResource(imageResource)
        }
        binding.channelUplinkButton.isEnabled = false
        binding.channelUplinkHeadline.alpha = 0.25f
        binding.channelUplinkIcon.alpha = 0.25f
        binding.channelUplinkText.alpha = 0.5f
    }

    /**
     * Reads the current and maximum music stream volume from AudioManager.
     */
    private fun initVolumeSlider() {
        val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // currentVolume is set before the slider, so the resulting onProgressChanged sees equal
        // values and does not write to AudioManager.
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        playerSheetBinding.playerSheetVolumeSlider.progress = currentVolume
        playerSheetBinding.playerSheetVolumeSlider.max =
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }

    /**
     * The id is formatted with the channel list item id string resource, the same one the channel
     * list uses.
     */
    private fun setPlayerStrings(title: String, id: String) {
        _playerSheetBinding?.playerSheetChannelTitle?.text = title
        _playerSheetBinding?.playerSheetChannelTitleCollapsed?.text = title
        _playerSheetBinding?.playerSheetChannelIdCollapsed?.text =
            getString(R.string.channels_list_item_id_android, id)
    }

    /**
     * True shows the up arrow with the expand description, false the down arrow with the collapse
     * description; the drawable comes from the theme and the typed array is recycled.
     */
    private fun setPlayerSheetArrowUp(isArrowUp: Boolean) {
        val obtainStyledAttributes = activity?.theme?.obtainStyledAttributes(
            intArrayOf(
                if (isArrowUp) {
                    R.attr.arrowUp
                } else {
                    R.attr.arrowDown
                }
            )
        )
        _playerSheetBinding?.playerSheetArrow?.setImageDrawable(obtainStyledAttributes?.getDrawable(0))
        obtainStyledAttributes?.recycle()
        _playerSheetBinding?.playerSheetArrow?.contentDescription =
            if (isArrowUp) {
                getString(R.string.player_sheet_cd_toggle_expand)
            } else {
                getString(R.string.player_sheet_cd_toggle_collapse)
            }
    }

    /**
     * undo true shows the collapsed title row (title, id, small play button, expander) and hides
     * the expanded title; false does the reverse with fade animations.
     */
    private fun animatePlayerTitleExpansion(undo: Boolean) {
        // Example: with playerTitleCollapsed true, a call with undo false animates and sets the
        // flag to false, and a second call with false does nothing; without an activity nothing
        // changes.
        if (playerTitleCollapsed != undo && activity != null) {
            val expandedTitleAnimation = if (undo) fadeOutAnimation else fadeInAnimation
            val collapsedTitleAnimation = if (undo) fadeInAnimation else fadeOutAnimation
            val collapsedTitleVisibility = if (undo) View.VISIBLE else View.INVISIBLE
            val expandedTitleVisibility = if (undo) View.INVISIBLE else View.VISIBLE

            // Elements in the collapsed title
            playerSheetBinding.playerSheetChannelTitleCollapsed.startAnimation(collapsedTitleAnimation)
            playerSheetBinding.playerSheetChannelIdCollapsed.startAnimation(collapsedTitleAnimation)
            playerSheetBinding.playerSheetPlayPauseButtonCollapsed.startAnimation(collapsedTitleAnimation)

            playerSheetBinding.playerSheetChannelTitleCollapsed.visibility = collapsedTitleVisibility
            playerSheetBinding.playerSheetChannelIdCollapsed.visibility = collapsedTitleVisibility
            playerSheetBinding.playerSheetPlayPauseButtonCollapsed.visibility = collapsedTitleVisibility
            playerSheetBinding.playerSheetExpander.visibility = collapsedTitleVisibility

            // The collapsed title scrolls horizontally only while shown; it is selected one second
            // after appearing and unselected when hidden, since TextView marquee runs only on a
            // selected view.
            playerSheetBinding.playerSheetChannelTitleCollapsed.setHorizontallyScrolling(undo)
            if (undo) {
                handler.postDelayed({ _playerSheetBinding?.playerSheetChannelTitleCollapsed?.isSelected = true }, 1000)
            } else {
                _playerSheetBinding?.playerSheetChannelTitleCollapsed?.isSelected = false
            }

            // Element in the expanded title
            playerSheetBinding.playerSheetChannelTitle.startAnimation(expandedTitleAnimation)
            playerSheetBinding.playerSheetChannelTitle.visibility = expandedTitleVisibility
            playerTitleCollapsed = undo
        }
    }

    /**
     * The attribute is resolved through the activity's theme, and the same drawable instance goes
     * to both play/pause buttons.
     */
    private fun setPlayPauseButtonImage(imageResource: Int) {
        val obtainStyledAttributes = activity?.theme?.obtainStyledAttributes(intArrayOf(imageResource))
        val drawable = obtainStyledAttributes?.getDrawable(0)
        _playerSheetBinding?.playerSheetPlayPauseButton?.setImageDrawable(drawable)
        _playerSheetBinding?.playerSheetPlayPauseButtonCollapsed?.setImageDrawable(drawable)
    }

    /**
     * A null description leaves both buttons unchanged and is only logged.
     */
    private fun setPlayPauseButtonContentDescription(cD: String?) {
        cD?.let {
            _playerSheetBinding?.playerSheetPlayPauseButton?.contentDescription = cD
            _playerSheetBinding?.playerSheetPlayPauseButtonCollapsed?.contentDescription = cD
        } ?: Log.e("connect_app", "contentDescription for play/pause button is null")
    }

    fun closePlayerSheet(): Boolean {
        // Returns true only when it collapsed the sheet, so the caller can treat the back press as
        // handled. A hidden sheet keeps its expanded state, but there is nothing to collapse.
        if (isPlayerShown && bottomPlayerBehavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
            // The arrow click is used so that collapsing goes through the same toggle as a user
            // tap.
            playerSheetBinding.playerSheetArrow.performClick()
            return true
        }
        return false
    }

    /**
     * The icon is set before the sheet shows, so it appears with the pause icon straight away.
     */
    private fun showPlayerSheetPlaying() {
        playPauseButtonShowPause()
        isPaused = false
        showPlayerSheet(true)
    }

    /**
     * Once the sheet has been shown, the button stays active; it is only reset if playback never
     * got that far.
     */
    fun handleLimitReached() {
        if (!isPlayerShown) {
            binding.channelAlButton.isActivated = false
        }
    }

    /**
     * Stores the playing state, resolves a pending start, then fixes the icon. Example: isPaused
     * true, pausing false, playing true gives isPaused false and the pause icon; pausing true with
     * isPaused false gives the play icon.
     */
    fun refreshPlayerButtonsIfNecessary(
        pausing: Boolean,
        playing: Boolean,
        wasWaiting: Boolean
    ) {
        this.playing = playing
        // A pending start ends when playback begins (the sheet opens through handleFinallyPlaying)
        // or when the caller reports the wait is over without playback.
        if (isWaitingForStream) {
            if (playing) {
                isWaitingForStream = false
                handleFinallyPlaying()
            } else if (wasWaiting) {
                isWaitingForStream = false
                if (!isPlayerShown) {
                    binding.channelAlButton.isActivated = false
                }
            }
        }
        // The last branch also covers a stop while the sheet is shown, which keeps the sheet open
        // in paused state with the play icon.
        if (!pausing && isPaused && playing) {
            isPaused = false
            playPauseButtonShowPause()
        } else if (pausing && !isPaused) {
            isPaused = true
            playPauseButtonShowPlay()
        } else if (!playing && isPlayerShown) {
            isPaused = true
            playPauseButtonShowPlay()
        }
    }

    /**
     * Shows the play icon and pauses the waveform rendering; without a render thread only the icon
     * changes.
     */
    private fun playPauseButtonShowPlay() {
        setPlayPauseButtonImage(R.attr.iconPlay)
        setPlayPauseButtonContentDescription(context?.getString(R.string.player_sheet_cd_play))
        renderThread?.pauseRendering(true)
    }

    /**
     * Shows the pause icon and resumes the waveform rendering if a render thread exists.
     */
    private fun playPauseButtonShowPause() {
        setPlayPauseButtonImage(R.attr.iconPause)
        setPlayPauseButtonContentDescription(context?.getString(R.string.player_sheet_cd_pause))
        renderThread?.pauseRendering(false)
    }

    /**
     * Playing or waiting means a pause; otherwise, including a playing state of null, a new start
     * is requested through play().
     */
    private fun playPauseButtonToggled() {
        if (playing == true || isWaitingForStream) {
            isPaused = true
            listener?.pauseStream()
            playPauseButtonShowPlay()
        } else {
            play()
        }
    }

    /**
     * Only a definite stop (playing false, not null) opens the feedback sheet; every button
     * reports to the listener and hides the sheet. Returns whether the sheet was shown.
     */
    fun askForFeedback(): Boolean {
        // BottomSheetBehavior.from needs the sheet root, so this also requires the view to exist.
        if (playing == false) {
            bottomFeedbackBehavior = BottomSheetBehavior.from(feedbackSheetLayout)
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
            feedbackSheetBinding.feedbackDontShowAgain.paintFlags =
                feedbackSheetBinding.feedbackDontShowAgain.paintFlags or Paint.UNDERLINE_TEXT_FLAG

            feedbackSheetBinding.feedbackDontShowAgain.setOnClickListener {
                listener?.feedbackDontShowAgain()
                bottomFeedbackBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
            }

            return true
        }
        return false
    }

    /**
     * Shows either the web view or the feed list; the list replays its layout animation each time
     * it comes back.
     */
    private fun updateCurrentPlayerFeedView() {
        playerSheetBinding.playerSheetFeedWebContainer.visibility =
            if (showFeed) View.VISIBLE else View.GONE
        playerSheetBinding.playerSheetFeedListView.visibility = if (showFeed) View.GONE else View.VISIBLE

        if (!showFeed) {
            playerSheetBinding.playerSheetFeedListView.startLayoutAnimation()
        }
    }

    /**
     * Captions on puts the feed list in place of the grid and PHA setter, and captions off does
     * the reverse; INVISIBLE keeps their space in the layout.
     */
    private fun captionsToggled() {
        captionsVisible = !captionsVisible
        // The on state uses a fixed blue icon at full opacity; the off state takes the icon from
        // the theme at half opacity.
        if (captionsVisible) {
            playerSheetBinding.playerSheetCaptionsButton.alpha = fullAlpha
            playerSheetBinding.playerSheetCaptionsButton.setImageResource(R.drawable.se_icon_conversation_blue)
            playerSheetBinding.playerSheetFeedListContainer.visibility = View.VISIBLE
            updateCurrentPlayerFeedView()
            playerSheetBinding.playerSheetGrid.visibility = View.INVISIBLE
            phaSetter?.visibility = View.INVISIBLE
        } else {
            val obtainStyledAttributes = activity?.theme?.obtainStyledAttributes(intArrayOf(R.attr.iconConversation))
            playerSheetBinding.playerSheetCaptionsButton.alpha = .5f
            playerSheetBinding.playerSheetCaptionsButton.setImageDrawable(obtainStyledAttributes?.getDrawable(0))
            playerSheetBinding.playerSheetFeedListContainer.visibility = View.INVISIBLE
            playerSheetBinding.playerSheetGrid.visibility = View.VISIBLE
            phaSetter?.visibility = View.VISIBLE
        }
    }

    /**
     * Locks the player sheet while a grid action is running and dims its controls,
     * or releases the lock again when called with false.
     */
    fun prepareForGridAction(action: Boolean) {
        // While an action runs the sheet cannot be dragged and captions cannot be toggled.
        bottomPlayerBehavior?.isDraggable = !action

        playerSheetBinding.playerSheetCaptionsButton.isEnabled = !action

        // The other controls fade to 0.2 during an action and back to 1 afterwards.
        var endOpacity = fullAlpha

        if (action) {
            endOpacity = lowAlpha
        }

        playerSheetBinding.playerSheetPlayPauseButton.animate().alpha(endOpacity)
        playerSheetBinding.playerSheetVolume1.animate().alpha(endOpacity)
        playerSheetBinding.playerSheetVolume3.animate().alpha(endOpacity)
        playerSheetBinding.playerSheetVolumeSlider.animate().alpha(endOpacity)
        // The captions button stays at half of the other controls: 0.5 normally and 0.2 × 0.5 =
        // 0.1 during an action.
        playerSheetBinding.playerSheetCaptionsButton.animate().alpha(endOpacity * .5f)
    }

    /**
     * Shows or hides the player sheet and adjusts the list padding, the click blocker,
     * accessibility, the arrow and the title to the sheet's current state; isPlayerShown is
     * updated last.
     */
    private fun showPlayerSheet(show: Boolean) {
        if (show) {
            playerSheetLayout?.visibility = View.VISIBLE
            _binding?.channelScrollView?.setPadding(
                0,
                listPaddingTop,
                0,
                listPaddingBottomWithPlayer
            )
            // Any state other than collapsed, such as expanded, counts as open: blocker on,
            // background content hidden from accessibility, down arrow, expanded title.
            val isCollapsed =
                bottomPlayerBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED
            _binding?.channelClickBlocker?.visibility =
                if (isCollapsed) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            playerSheetAccessibility(!isCollapsed)
            setPlayerSheetArrowUp(isCollapsed)
            animatePlayerTitleExpansion(isCollapsed)
            if (isCollapsed) {
                if (isAppInDarkMode) {
                    playerSheetLayout?.setBackgroundColor(
                        resources.getColor(
                            R.color.darkBlue,
                            activity?.theme
                        )
                    )
                }
            }
        } else {
            // Hiding uses INVISIBLE rather than GONE, and the bottom padding goes back to its
            // value without the player.
            playerSheetLayout?.visibility = View.INVISIBLE
            _binding?.channelClickBlocker?.visibility = View.GONE
            playerSheetAccessibility(false)
            _binding?.channelScrollView?.setPadding(
                0,
                listPaddingTop,
                0,
                listPaddingBottomWithoutPlayer
            )
        }
        isPlayerShown = show
    }

    /**
     * Returns true only when a channel exists and the listener accepted the stream; the sheet then
     * waits for a playing state before it opens.
     */
    private fun play(): Boolean = (
        channel?.let { channel ->
            listener?.playStream(channel) == true
        }
            ?: false
        ).also {
        // The pause icon is shown right away, so the button already reflects the pending start.
        if (it) {
            isWaitingForStream = true
            playPauseButtonShowPause()
        }
    }

    /**
     * Opens and expands the sheet only if it is not shown yet; in every case the state becomes
     * playing and not paused.
     */
    private fun handleFinallyPlaying() {
        if (!isPlayerShown) {
            showPlayerSheet(true)
            // Posted so the expansion is requested after the sheet's visibility change has been
            // processed.
            handler.post {
                bottomPlayerBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        isPaused = false
        playing = true
    }

    /**
     * Creates a thread only when none exists and the surface is ready; without a MainActivity no
     * thread is created.
     */
    private fun startRenderThread() {
        if (renderThread == null && surfaceReady) {
            val context = context
            val mainActivity = activity as? MainActivity
            // With customization the thread gets the custom highlight color, or the default blue
            // if none is set; otherwise the thread's own default color is used.
            if (mainActivity?.customizationActive == true && context != null) {
                renderThread =
                    AudioAnimationRenderThread(
                        playerSheetBinding.playerSheetWaveformAnim,
                        mainActivity,
                        handler,
                        if (mainActivity.customizationActive) {
                            mainActivity.customHighlightColor
                                ?: ContextCompat.getColor(
                                    context,
                                    R.color.sennheiserBlue
                                )
                        } else {
                            ContextCompat.getColor(context, R.color.sennheiserBlue)
                        }
                    )
            } else if (mainActivity != null) {
                renderThread = AudioAnimationRenderThread(
                    playerSheetBinding.playerSheetWaveformAnim,
                    mainActivity,
                    handler
                )
            }
            // A new thread starts paused if playback is paused, matching the play/pause icon.
            renderThread?.pauseRendering(isPaused)
            renderThread?.start()
        }
    }

    /**
     * join blocks the calling thread until the render thread has finished; the field is then
     * cleared so the next start creates a new thread.
     */
    private fun stopRenderThread() {
        renderThread?.stopRendering()
        renderThread?.join()
        renderThread = null
        // The peak is reset through the listener even when no thread was running.
        listener?.resetPeak()
    }

    fun newPHASettingIsDone() {
        // A new setting was made, let the animation adjust its amplitude quickly
        renderThread?.enableFastAmplitudeAdjustment()
    }

    /**
     * True hides the scroll view and channel bar, with all their descendants, from accessibility
     * services so that focus stays in the expanded sheet; false makes them available again.
     */
    private fun playerSheetAccessibility(playerSheet: Boolean) {
        _binding?.let {
            it.channelScrollView.importantForAccessibility =
                if (playerSheet) {
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                } else {
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES
                }

            it.channelBar.importantForAccessibility =
                if (playerSheet) {
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                } else {
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES
                }
        }
    }

    /**
     * Removes any earlier callback first, so repeated resumes keep at most one registration.
     */
    private fun addMediaRouterCallback() {
        removeMediaRouterCallback()
        val audioManager = (context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        val mediaRouter =
            (context?.getSystemService(Context.MEDIA_ROUTER_SERVICE)) as MediaRouter?
        mediaRouterCallbackHandler = MediaRouterCallbackHandler(audioManager)
        mediaRouter?.addCallback(
            MediaRouter.ROUTE_TYPE_LIVE_AUDIO,
            mediaRouterCallbackHandler!!
        )
    }

    /**
     * Does nothing if no callback is registered; the reference is cleared even if no MediaRouter
     * is available.
     */
    private fun removeMediaRouterCallback() {
        if (mediaRouterCallbackHandler != null) {
            val mediaRouter =
                (context?.getSystemService(Context.MEDIA_ROUTER_SERVICE)) as MediaRouter?
            if (mediaRouter != null) {
                mediaRouter.removeCallback(mediaRouterCallbackHandler)
            }
            mediaRouterCallbackHandler = null
        }
    }

    /**
     * Implemented by the host activity; selectedChannel and muteState are read each time the
     * fragment refreshes.
     */
    interface OnChannelFragmentInteractionListener {
        fun showUplinkFragment()
        fun playStream(connectChannel: ConnectChannel): Boolean
        fun pauseStream()
        fun resetPeak()
        fun stopStream()
        fun isPlaybackPausing(): Boolean
        val selectedChannel: ConnectChannel?
        val muteState: ConnectTypeUplinkMuteState?
        fun closeUplinkSession()
        fun handleDeniedMicPermission()
        fun handleOpenFeed(feedURL: String?)
        fun stopAskingForAutoplay()
        fun onAutoplaySettingChange(autoplay: Boolean)
        fun stickWithUplinkControlConnectionInBackground(stick: Boolean)
        fun feedbackEmojiClicked(feedback: MainActivity.Feedback)
        fun feedbackDontShowAgain()
    }

    /**
     * Values travel in the arguments Bundle, which the framework keeps when it recreates the
     * fragment, so onCreate can read them again.
     */
    companion object {
        fun newInstance(autoplay: Boolean, askForAutoplay: Boolean, clarity: Int, inputGain: Int) =
            ChannelFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(AUTOPLAY, autoplay)
                    putBoolean(ASK_FOR_AUTOPLAY, askForAutoplay)
                    putInt(INITIAL_CLARITY, clarity)
                    putInt(INITIAL_INPUT_GAIN, inputGain)
                }
            }
    }
}
