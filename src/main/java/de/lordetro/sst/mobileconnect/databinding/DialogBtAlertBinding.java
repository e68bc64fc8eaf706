/*
 * Binds the dialog_bt_alert layout, whose root is a ScrollView, to typed fields for its title,
 * hint, image, image container and two dismiss buttons. inflate creates the tree from the layout
 * and forwards the root to bind. bind looks up the six children by id in a fixed order. It either
 * builds the binding or throws NullPointerException naming the first id it could not find.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.lordetro.sst.mobileconnect.R;

/**
 * All fields are final and set only by the private constructor, which bind calls after every
 * lookup succeeds. A binding therefore never exposes a null view.
 */
public final class DialogBtAlertBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button dialogBtAlertButtonDismiss;

  @NonNull
  public final Button dialogBtAlertButtonDismissAndRemember;

  @NonNull
  public final TextView dialogBtAlertHint;

  @NonNull
  public final TextView dialogBtAlertTitle;

  /**
   * Found by its own id, independently of dialogBtImgContainer. bind does not check how the two
   * are nested.
   */
  @NonNull
  public final ImageView dialogBtImg;

  @NonNull
  public final LinearLayout dialogBtImgContainer;

  private DialogBtAlertBinding(@NonNull ScrollView rootView,
      @NonNull Button dialogBtAlertButtonDismiss,
      @NonNull Button dialogBtAlertButtonDismissAndRemember, @NonNull TextView dialogBtAlertHint,
      @NonNull TextView dialogBtAlertTitle, @NonNull ImageView dialogBtImg,
      @NonNull LinearLayout dialogBtImgContainer) {
    this.rootView = rootView;
    this.dialogBtAlertButtonDismiss = dialogBtAlertButtonDismiss;
    this.dialogBtAlertButtonDismissAndRemember = dialogBtAlertButtonDismissAndRemember;
    this.dialogBtAlertHint = dialogBtAlertHint;
    this.dialogBtAlertTitle = dialogBtAlertTitle;
    this.dialogBtImg = dialogBtImg;
    this.dialogBtImgContainer = dialogBtImgContainer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBtAlertBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with a null parent and no attachment. The root's layout_* attributes are then not
    // turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBtAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent here only supplies layout params, and attaching is left to the next step so the
    // root is added once. A null parent with attachToParent true throws NullPointerException at
    // addView.
    View root = inflater.inflate(R.layout.dialog_bt_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBtAlertBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // Six lookups run in this order: dismiss, dismiss-and-remember, hint, title, image, image
    // container. The first null breaks out with id naming that view. For example, if only the hint
    // is missing, both buttons resolve and id stops at dialog_bt_alert_hint.
    missingId: {
      id = R.id.dialog_bt_alert_button_dismiss;
      Button dialogBtAlertButtonDismiss = ViewBindings.findChildViewById(rootView, id);
      if (dialogBtAlertButtonDismiss == null) {
        break missingId;
      }

      id = R.id.dialog_bt_alert_button_dismiss_and_remember;
      Button dialogBtAlertButtonDismissAndRemember = ViewBindings.findChildViewById(rootView, id);
      if (dialogBtAlertButtonDismissAndRemember == null) {
        break missingId;
      }

      id = R.id.dialog_bt_alert_hint;
      TextView dialogBtAlertHint = ViewBindings.findChildViewById(rootView, id);
      if (dialogBtAlertHint == null) {
        break missingId;
      }

      id = R.id.dialog_bt_alert_title;
      TextView dialogBtAlertTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogBtAlertTitle == null) {
        break missingId;
      }

      id = R.id.dialog_bt_img;
      ImageView dialogBtImg = ViewBindings.findChildViewById(rootView, id);
      if (dialogBtImg == null) {
        break missingId;
      }

      id = R.id.dialog_bt_img_container;
      LinearLayout dialogBtImgContainer = ViewBindings.findChildViewById(rootView, id);
      if (dialogBtImgContainer == null) {
        break missingId;
      }

      // The ScrollView cast happens only here, after every child was found. A wrong root type
      // therefore fails with ClassCastException rather than the missing-view message.
      return new DialogBtAlertBinding((ScrollView) rootView, dialogBtAlertButtonDismiss,
          dialogBtAlertButtonDismissAndRemember, dialogBtAlertHint, dialogBtAlertTitle, dialogBtImg,
          dialogBtImgContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
