/*
 * Binds the views of the channels_pin_sheet layout to typed fields. inflate creates the view tree
 * from that layout and hands its root to bind. bind looks up each required child by id and either
 * builds the binding or throws, naming the first id it could not find. The root is a
 * ConstraintLayout and is held twice: as the private root returned by getRoot and as the public
 * pinSheet field. Every field is final, and the binding keeps no other state.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.lordetro.sst.mobileconnect.R;

/**
 * Instances are built only by bind, once all eleven child lookups have returned non-null. A caller
 * holding a binding can therefore use every public view without a null check.
 */
public final class ChannelsPinSheetBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout pinSheet;

  @NonNull
  public final ImageButton pinSheetAccessibilityHeadline;

  @NonNull
  public final ImageButton pinSheetCloseButton;

  @NonNull
  public final TextView pinSheetHeadline;

  /**
   * The six PIN inputs are separate required views, looked up one by one from 1 to 6. Any single
   * one missing makes bind throw.
   */
  @NonNull
  public final EditText pinSheetInput1;

  @NonNull
  public final EditText pinSheetInput2;

  @NonNull
  public final EditText pinSheetInput3;

  @NonNull
  public final EditText pinSheetInput4;

  @NonNull
  public final EditText pinSheetInput5;

  @NonNull
  public final EditText pinSheetInput6;

  @NonNull
  public final LinearLayout pinSheetInputBox;

  @NonNull
  public final TextView pinSheetText;

  /**
   * Private, so the only way to get an instance is through bind.
   */
  private ChannelsPinSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout pinSheet, @NonNull ImageButton pinSheetAccessibilityHeadline,
      @NonNull ImageButton pinSheetCloseButton, @NonNull TextView pinSheetHeadline,
      @NonNull EditText pinSheetInput1, @NonNull EditText pinSheetInput2,
      @NonNull EditText pinSheetInput3, @NonNull EditText pinSheetInput4,
      @NonNull EditText pinSheetInput5, @NonNull EditText pinSheetInput6,
      @NonNull LinearLayout pinSheetInputBox, @NonNull TextView pinSheetText) {
    this.rootView = rootView;
    this.pinSheet = pinSheet;
    this.pinSheetAccessibilityHeadline = pinSheetAccessibilityHeadline;
    this.pinSheetCloseButton = pinSheetCloseButton;
    this.pinSheetHeadline = pinSheetHeadline;
    this.pinSheetInput1 = pinSheetInput1;
    this.pinSheetInput2 = pinSheetInput2;
    this.pinSheetInput3 = pinSheetInput3;
    this.pinSheetInput4 = pinSheetInput4;
    this.pinSheetInput5 = pinSheetInput5;
    this.pinSheetInput6 = pinSheetInput6;
    this.pinSheetInputBox = pinSheetInputBox;
    this.pinSheetText = pinSheetText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelsPinSheetBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching. The root's layout_* attributes are then not
    // turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelsPinSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // left to the next step, so the root is added at most once. With attachToParent true, parent
    // must not be null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.channels_pin_sheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so if it throws, a root added to the parent stays there.
    return bind(root);
  }

  @NonNull
  public static ChannelsPinSheetBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    ConstraintLayout pinSheet = (ConstraintLayout) rootView;

    int id;
    // Any failed lookup breaks out of this labeled block with id still holding the id that failed,
    // skipping the constructor call. Lookups run in a fixed order, so when several views are
    // missing the exception names the first. For example, if both the close button and input 3 are
    // absent, id stops at pin_sheet_close_button.
    missingId: {
      id = R.id.pin_sheet_accessibility_headline;
      ImageButton pinSheetAccessibilityHeadline = ViewBindings.findChildViewById(rootView, id);
      if (pinSheetAccessibilityHeadline == null) {
        break missingId;
      }

      id = R.id.pin_sheet_close_button;
      ImageButton pinSheetCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (pinSheetCloseButton == null) {
        break missingId;
      }

      id = R.id.pin_sheet_headline;
      TextView pinSheetHeadline = ViewBindings.findChildViewById(rootView, id);
      if (pinSheetHeadline == null) {
        break missingId;
      }

      id = R.id.pin_sheet_input_1;
      EditText pinSheetInput1 = ViewBindings.findChildViewById(rootView, id);
      if (pinSheetInput1 == null) {
        break missingId;
      }

      id = R.id.pin_sheet_input_2;
      EditText pinSheetInput2 = ViewBindings.findChildViewById(rootView, id);
      if (pinSheetInput2 == null) {
        break missingId;
      }

      id = R.id.pin_sheet_input_3;
      EditText pinSheetInput3 = ViewBindings.findChildViewById(rootView, id);
      if (pinSheetInput3 == null) {
        break missingId;
      }

      id = R.id.pin_sheet_input_4;
      EditText pinSheetInput4 = ViewBindings.findChildViewById(rootView, id);
      if (pinSheetInput4 == null) {
        break missingId;
      }

      id = R.id.pin_sheet_input_5;
      EditText pinSheetInput5 = ViewBindings.findChildViewById(rootView, id);
      if (pinSheetInput5 == null) {
        break missingId;
      }

      id = R.id.pin_sheet_input_6;
      EditText pinSheetInput6 = ViewBindings.findChildViewById(rootView, id);
      if (pinSheetInput6 == null) {
        break missingId;
      }

      id = R.id.pin_sheet_input_box;
      LinearLayout pinSheetInputBox = ViewBindings.findChildViewById(rootView, id);
      if (pinSheetInputBox == null) {
        break missingId;
      }

      id = R.id.pin_sheet_text;
      TextView pinSheetText = ViewBindings.findChildViewById(rootView, id);
      if (pinSheetText == null) {
        break missingId;
      }

      // Reached only when all eleven lookups returned non-null. rootView is cast again for the
      // constructor's root argument.
      return new ChannelsPinSheetBinding((ConstraintLayout) rootView, pinSheet,
          pinSheetAccessibilityHeadline, pinSheetCloseButton, pinSheetHeadline, pinSheetInput1,
          pinSheetInput2, pinSheetInput3, pinSheetInput4, pinSheetInput5, pinSheetInput6,
          pinSheetInputBox, pinSheetText);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
