/*
 * Binds the feedback_sheet layout, whose root is a LinearLayout, to typed fields. These cover the
 * headline, text, good and bad buttons, close and don't-show-again buttons, two ConstraintLayout
 * containers and three Guidelines. inflate creates the view tree and passes its root to bind. bind
 * looks up eleven children by id in a fixed order and either builds the binding or throws
 * NullPointerException naming the first id not found. The root is held twice: as the private field
 * behind getRoot and as the public feedbackSheetLayout.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.lordetro.sst.mobileconnect.R;

public final class FeedbackSheetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton feedbackBad;

  @NonNull
  public final ImageButton feedbackCloseButton;

  @NonNull
  public final Button feedbackDontShowAgain;

  @NonNull
  public final ConstraintLayout feedbackEmojiContainer;

  @NonNull
  public final ImageButton feedbackGood;

  @NonNull
  public final TextView feedbackHeadline;

  @NonNull
  public final ConstraintLayout feedbackOverlay;

  @NonNull
  public final LinearLayout feedbackSheetLayout;

  @NonNull
  public final TextView feedbackText;

  /**
   * The three Guideline fields are required like every other child, so a layout without any of
   * them makes bind throw.
   */
  @NonNull
  public final Guideline guideline25;

  @NonNull
  public final Guideline guideline75;

  @NonNull
  public final Guideline settingsMid;

  /**
   * Takes the root, then the twelve public views in field order. Private so that only bind calls
   * it, and only after every lookup succeeded.
   */
  private FeedbackSheetBinding(@NonNull LinearLayout rootView, @NonNull ImageButton feedbackBad,
      @NonNull ImageButton feedbackCloseButton, @NonNull Button feedbackDontShowAgain,
      @NonNull ConstraintLayout feedbackEmojiContainer, @NonNull ImageButton feedbackGood,
      @NonNull TextView feedbackHeadline, @NonNull ConstraintLayout feedbackOverlay,
      @NonNull LinearLayout feedbackSheetLayout, @NonNull TextView feedbackText,
      @NonNull Guideline guideline25, @NonNull Guideline guideline75, @NonNull Guideline settingsMid) {
    this.rootView = rootView;
    this.feedbackBad = feedbackBad;
    this.feedbackCloseButton = feedbackCloseButton;
    this.feedbackDontShowAgain = feedbackDontShowAgain;
    this.feedbackEmojiContainer = feedbackEmojiContainer;
    this.feedbackGood = feedbackGood;
    this.feedbackHeadline = feedbackHeadline;
    this.feedbackOverlay = feedbackOverlay;
    this.feedbackSheetLayout = feedbackSheetLayout;
    this.feedbackText = feedbackText;
    this.guideline25 = guideline25;
    this.guideline75 = guideline75;
    this.settingsMid = settingsMid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedbackSheetBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root's layout_* attributes are not turned
    // into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeedbackSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and then adding the root by hand keeps it from being added
    // twice. attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.feedback_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedbackSheetBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // Lookups run in the order below, and the first null breaks out with id naming that view. For
    // example, if feedback_good and guideline75 are both absent, id stops at feedback_good and
    // only that name reaches the message.
    missingId: {
      id = R.id.feedback_bad;
      ImageButton feedbackBad = ViewBindings.findChildViewById(rootView, id);
      if (feedbackBad == null) {
        break missingId;
      }

      id = R.id.feedback_close_button;
      ImageButton feedbackCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (feedbackCloseButton == null) {
        break missingId;
      }

      id = R.id.feedback_dont_show_again;
      Button feedbackDontShowAgain = ViewBindings.findChildViewById(rootView, id);
      if (feedbackDontShowAgain == null) {
        break missingId;
      }

      id = R.id.feedback_emoji_container;
      ConstraintLayout feedbackEmojiContainer = ViewBindings.findChildViewById(rootView, id);
      if (feedbackEmojiContainer == null) {
        break missingId;
      }

      id = R.id.feedback_good;
      ImageButton feedbackGood = ViewBindings.findChildViewById(rootView, id);
      if (feedbackGood == null) {
        break missingId;
      }

      id = R.id.feedback_headline;
      TextView feedbackHeadline = ViewBindings.findChildViewById(rootView, id);
      if (feedbackHeadline == null) {
        break missingId;
      }

      id = R.id.feedback_overlay;
      ConstraintLayout feedbackOverlay = ViewBindings.findChildViewById(rootView, id);
      if (feedbackOverlay == null) {
        break missingId;
      }

      // Not a lookup: this is the root itself, so id is left unchanged. A root of another type
      // throws ClassCastException here, after the first seven lookups have already succeeded.
      LinearLayout feedbackSheetLayout = (LinearLayout) rootView;

      id = R.id.feedback_text;
      TextView feedbackText = ViewBindings.findChildViewById(rootView, id);
      if (feedbackText == null) {
        break missingId;
      }

      id = R.id.guideline25;
      Guideline guideline25 = ViewBindings.findChildViewById(rootView, id);
      if (guideline25 == null) {
        break missingId;
      }

      id = R.id.guideline75;
      Guideline guideline75 = ViewBindings.findChildViewById(rootView, id);
      if (guideline75 == null) {
        break missingId;
      }

      id = R.id.settings_mid;
      Guideline settingsMid = ViewBindings.findChildViewById(rootView, id);
      if (settingsMid == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; the root is cast again for the private
      // root field.
      return new FeedbackSheetBinding((LinearLayout) rootView, feedbackBad, feedbackCloseButton,
          feedbackDontShowAgain, feedbackEmojiContainer, feedbackGood, feedbackHeadline,
          feedbackOverlay, feedbackSheetLayout, feedbackText, guideline25, guideline75,
          settingsMid);
    }
    // Reached only through break, with id holding the failed lookup. getResourceName turns it into
    // a readable package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
