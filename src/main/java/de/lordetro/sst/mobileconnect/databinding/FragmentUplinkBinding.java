/*
 * Gives typed access to the views of the fragment_uplink layout, so callers need no findViewById
 * calls of their own. A caller either inflates the layout through one of the two inflate methods,
 * which both end in bind, or hands an already inflated root straight to bind. bind looks up each
 * required child id in a fixed order and passes the results by position to the private
 * constructor, so an instance exists only once every view was found. The first id that cannot be
 * found stops the search and is reported by resource name in a NullPointerException; getRoot then
 * returns the ConstraintLayout that was bound.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;

import de.lordetro.sst.mobileconnect.R;
import de.lordetro.sst.mobileconnect.ui.TimerButton;

/**
 * Every field is final and set once by the private constructor, so an instance never changes which
 * views it points to; the views themselves stay part of the hierarchy they were inflated into.
 */
public final class FragmentUplinkBinding implements ViewBinding {
    /**
     * The layout's root, returned by getRoot; the same object is also exposed publicly as
     * uplinkLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Guideline guidelineLowerMid;

    @NonNull
    public final LottieAnimationView uplinkAnimationView;

    @NonNull
    public final ImageButton uplinkBackButton;

    @NonNull
    public final ConstraintLayout uplinkBar;

    @NonNull
    public final Button uplinkButton;

    @NonNull
    public final ConstraintLayout uplinkButtonContainer;

    @NonNull
    public final ProgressBar uplinkCountdown;

    @NonNull
    public final Button uplinkDontShowAgainButton;

    @NonNull
    public final Button uplinkExitButton;

    @NonNull
    public final TimerButton uplinkExitButtonTimer;

    @NonNull
    public final Button uplinkGotItButton;

    @NonNull
    public final ImageView uplinkInstructionIllustration;

    @NonNull
    public final TextView uplinkInstructionText;

    @NonNull
    public final Button uplinkKeepTheMicButton;

    /**
     * Not looked up by id: bind casts the root view itself into this field, so it is always the
     * same object that getRoot returns.
     */
    @NonNull
    public final ConstraintLayout uplinkLayout;

    @NonNull
    public final ImageView uplinkMicIcon;

    @NonNull
    public final TextView uplinkMutedScreenOnDisclaimer;

    @NonNull
    public final TextView uplinkName;

    @NonNull
    public final TextView uplinkText;

    @NonNull
    public final TextView uplinkUseBottomMicHint;

    @NonNull
    public final ConstraintLayout uplinkWaitingQueueInfobox;

    @NonNull
    public final TextView uplinkWaitingQueuePosition;

    @NonNull
    public final LinearLayout uplinkWaitingQueuePositionContainer;

    @NonNull
    public final TextView uplinkWaitingQueueScreenOnDisclaimer;

    @NonNull
    public final TextureView uplinkWaveformAnim;

    /**
     * Only bind calls this. Arguments are matched purely by position and many share a type, such
     * as the seven TextView parameters, so swapping two of them in bind would still compile but
     * wire the wrong views into the fields.
     */
    private FragmentUplinkBinding(@NonNull ConstraintLayout rootView, @NonNull Guideline guidelineLowerMid,
        @NonNull LottieAnimationView uplinkAnimationView, @NonNull ImageButton uplinkBackButton,
        @NonNull ConstraintLayout uplinkBar, @NonNull Button uplinkButton,
        @NonNull ConstraintLayout uplinkButtonContainer, @NonNull ProgressBar uplinkCountdown,
        @NonNull Button uplinkDontShowAgainButton, @NonNull Button uplinkExitButton,
        @NonNull TimerButton uplinkExitButtonTimer, @NonNull Button uplinkGotItButton,
        @NonNull ImageView uplinkInstructionIllustration, @NonNull TextView uplinkInstructionText,
        @NonNull Button uplinkKeepTheMicButton, @NonNull ConstraintLayout uplinkLayout,
        @NonNull ImageView uplinkMicIcon, @NonNull TextView uplinkMutedScreenOnDisclaimer,
        @NonNull TextView uplinkName, @NonNull TextView uplinkText, @NonNull TextView uplinkUseBottomMicHint,
        @NonNull ConstraintLayout uplinkWaitingQueueInfobox, @NonNull TextView uplinkWaitingQueuePosition,
        @NonNull LinearLayout uplinkWaitingQueuePositionContainer,
        @NonNull TextView uplinkWaitingQueueScreenOnDisclaimer, @NonNull TextureView uplinkWaveformAnim) {
      this.rootView = rootView;
      this.guidelineLowerMid = guidelineLowerMid;
      this.uplinkAnimationView = uplinkAnimationView;
      this.uplinkBackButton = uplinkBackButton;
      this.uplinkBar = uplinkBar;
      this.uplinkButton = uplinkButton;
      this.uplinkButtonContainer = uplinkButtonContainer;
      this.uplinkCountdown = uplinkCountdown;
      this.uplinkDontShowAgainButton = uplinkDontShowAgainButton;
      this.uplinkExitButton = uplinkExitButton;
      this.uplinkExitButtonTimer = uplinkExitButtonTimer;
      this.uplinkGotItButton = uplinkGotItButton;
      this.uplinkInstructionIllustration = uplinkInstructionIllustration;
      this.uplinkInstructionText = uplinkInstructionText;
      this.uplinkKeepTheMicButton = uplinkKeepTheMicButton;
      this.uplinkLayout = uplinkLayout;
      this.uplinkMicIcon = uplinkMicIcon;
      this.uplinkMutedScreenOnDisclaimer = uplinkMutedScreenOnDisclaimer;
      this.uplinkName = uplinkName;
      this.uplinkText = uplinkText;
      this.uplinkUseBottomMicHint = uplinkUseBottomMicHint;
      this.uplinkWaitingQueueInfobox = uplinkWaitingQueueInfobox;
      this.uplinkWaitingQueuePosition = uplinkWaitingQueuePosition;
      this.uplinkWaitingQueuePositionContainer = uplinkWaitingQueuePositionContainer;
      this.uplinkWaitingQueueScreenOnDisclaimer = uplinkWaitingQueueScreenOnDisclaimer;
      this.uplinkWaveformAnim = uplinkWaveformAnim;
    }

    /**
     * Returns the ConstraintLayout given to bind, typed more narrowly than the View that the
     * ViewBinding interface declares.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
      return rootView;
    }

    /**
     * Inflates with no parent and no attachment; the caller must add getRoot() to a container
     * itself.
     */
    @NonNull
    public static FragmentUplinkBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false; with attachToParent true, a null
     * parent makes the addView call below throw a NullPointerException.
     */
    @NonNull
    public static FragmentUplinkBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
      // Passing parent with attachToRoot false lets the inflater build layout parameters for the
      // root from parent without adding it, and makes inflate return the layout's own root rather
      // than parent, which is what bind needs; attaching is done separately below.
      View root = inflater.inflate(R.layout.fragment_uplink, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
    }

    @NonNull
    public static FragmentUplinkBinding bind(@NonNull View rootView) {
      // id is assigned before each lookup, so after a break it always names exactly the view that
      // was missing.
      int id;
      // Any break out of this labelled block skips the return inside it and falls through to the
      // error path below; the block cannot end normally because its last statement returns.
      missingId: {
        id = R.id.guidelineLowerMid;
        Guideline guidelineLowerMid = ViewBindings.findChildViewById(rootView, id);
        if (guidelineLowerMid == null) {
          break missingId;
        }

        // For example, if guidelineLowerMid is found but uplink_animation_view is not, id still
        // equals R.id.uplink_animation_view at the break, and the exception message names that
        // resource.
        id = R.id.uplink_animation_view;
        LottieAnimationView uplinkAnimationView = ViewBindings.findChildViewById(rootView, id);
        if (uplinkAnimationView == null) {
          break missingId;
        }

        id = R.id.uplink_back_button;
        ImageButton uplinkBackButton = ViewBindings.findChildViewById(rootView, id);
        if (uplinkBackButton == null) {
          break missingId;
        }

        id = R.id.uplink_bar;
        ConstraintLayout uplinkBar = ViewBindings.findChildViewById(rootView, id);
        if (uplinkBar == null) {
          break missingId;
        }

        id = R.id.uplink_button;
        Button uplinkButton = ViewBindings.findChildViewById(rootView, id);
        if (uplinkButton == null) {
          break missingId;
        }

        id = R.id.uplink_button_container;
        ConstraintLayout uplinkButtonContainer = ViewBindings.findChildViewById(rootView, id);
        if (uplinkButtonContainer == null) {
          break missingId;
        }

        id = R.id.uplink_countdown;
        ProgressBar uplinkCountdown = ViewBindings.findChildViewById(rootView, id);
        if (uplinkCountdown == null) {
          break missingId;
        }

        id = R.id.uplink_dont_show_again_button;
        Button uplinkDontShowAgainButton = ViewBindings.findChildViewById(rootView, id);
        if (uplinkDontShowAgainButton == null) {
          break missingId;
        }

        id = R.id.uplink_exit_button;
        Button uplinkExitButton = ViewBindings.findChildViewById(rootView, id);
        if (uplinkExitButton == null) {
          break missingId;
        }

        id = R.id.uplink_exit_button_timer;
        TimerButton uplinkExitButtonTimer = ViewBindings.findChildViewById(rootView, id);
        if (uplinkExitButtonTimer == null) {
          break missingId;
        }

        id = R.id.uplink_got_it_button;
        Button uplinkGotItButton = ViewBindings.findChildViewById(rootView, id);
        if (uplinkGotItButton == null) {
          break missingId;
        }

        id = R.id.uplink_instruction_illustration;
        ImageView uplinkInstructionIllustration = ViewBindings.findChildViewById(rootView, id);
        if (uplinkInstructionIllustration == null) {
          break missingId;
        }

        id = R.id.uplink_instruction_text;
        TextView uplinkInstructionText = ViewBindings.findChildViewById(rootView, id);
        if (uplinkInstructionText == null) {
          break missingId;
        }

        id = R.id.uplink_keep_the_mic_button;
        Button uplinkKeepTheMicButton = ViewBindings.findChildViewById(rootView, id);
        if (uplinkKeepTheMicButton == null) {
          break missingId;
        }

        // The root itself fills uplinkLayout. This cast does not touch id, and if rootView is not
        // a ConstraintLayout it throws a ClassCastException, not the missing-view
        // NullPointerException, after the earlier lookups have already run.
        ConstraintLayout uplinkLayout = (ConstraintLayout) rootView;

        id = R.id.uplink_mic_icon;
        ImageView uplinkMicIcon = ViewBindings.findChildViewById(rootView, id);
        if (uplinkMicIcon == null) {
          break missingId;
        }

        id = R.id.uplink_muted_screen_on_disclaimer;
        TextView uplinkMutedScreenOnDisclaimer = ViewBindings.findChildViewById(rootView, id);
        if (uplinkMutedScreenOnDisclaimer == null) {
          break missingId;
        }

        id = R.id.uplink_name;
        TextView uplinkName = ViewBindings.findChildViewById(rootView, id);
        if (uplinkName == null) {
          break missingId;
        }

        id = R.id.uplink_text;
        TextView uplinkText = ViewBindings.findChildViewById(rootView, id);
        if (uplinkText == null) {
          break missingId;
        }

        id = R.id.uplink_use_bottom_mic_hint;
        TextView uplinkUseBottomMicHint = ViewBindings.findChildViewById(rootView, id);
        if (uplinkUseBottomMicHint == null) {
          break missingId;
        }

        id = R.id.uplink_waiting_queue_infobox;
        ConstraintLayout uplinkWaitingQueueInfobox = ViewBindings.findChildViewById(rootView, id);
        if (uplinkWaitingQueueInfobox == null) {
          break missingId;
        }

        id = R.id.uplink_waiting_queue_position;
        TextView uplinkWaitingQueuePosition = ViewBindings.findChildViewById(rootView, id);
        if (uplinkWaitingQueuePosition == null) {
          break missingId;
        }

        id = R.id.uplink_waiting_queue_position_container;
        LinearLayout uplinkWaitingQueuePositionContainer = ViewBindings.findChildViewById(rootView, id);
        if (uplinkWaitingQueuePositionContainer == null) {
          break missingId;
        }

        id = R.id.uplink_waiting_queue_screen_on_disclaimer;
        TextView uplinkWaitingQueueScreenOnDisclaimer = ViewBindings.findChildViewById(rootView, id);
        if (uplinkWaitingQueueScreenOnDisclaimer == null) {
          break missingId;
        }

        id = R.id.uplink_waveform_anim;
        TextureView uplinkWaveformAnim = ViewBindings.findChildViewById(rootView, id);
        if (uplinkWaveformAnim == null) {
          break missingId;
        }

        // Reached only when every lookup succeeded, so every argument is non-null, matching the
        // @NonNull fields; the root is cast again for the private rootView field.
        return new FragmentUplinkBinding((ConstraintLayout) rootView, guidelineLowerMid,
            uplinkAnimationView, uplinkBackButton, uplinkBar, uplinkButton, uplinkButtonContainer,
            uplinkCountdown, uplinkDontShowAgainButton, uplinkExitButton, uplinkExitButtonTimer,
            uplinkGotItButton, uplinkInstructionIllustration, uplinkInstructionText,
            uplinkKeepTheMicButton, uplinkLayout, uplinkMicIcon, uplinkMutedScreenOnDisclaimer,
            uplinkName, uplinkText, uplinkUseBottomMicHint, uplinkWaitingQueueInfobox,
            uplinkWaitingQueuePosition, uplinkWaitingQueuePositionContainer,
            uplinkWaitingQueueScreenOnDisclaimer, uplinkWaveformAnim);
      }
      // getResourceName turns the numeric id into its full package:type/entry name, so the message
      // points at the layout entry, for example one ending in id/uplink_name, rather than a raw
      // integer.
      String missingId = rootView.getResources().getResourceName(id);
      // The failure is signalled as a NullPointerException, so a caller that wants to recover from
      // a layout missing one of these ids must catch that type.
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
