/*
 * Binds the dialog_static_connection_failed layout to typed fields: a ScrollView root with a
 * headline, a text, and dismiss and resume buttons. inflate builds the view tree and passes the
 * root to bind. bind finds the four children by id in order and either builds the binding or
 * throws NullPointerException naming the first missing id.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.lordetro.sst.mobileconnect.R;

public final class DialogStaticConnectionFailedBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button dialogStaticConFailButtonDismiss;

  @NonNull
  public final Button dialogStaticConFailButtonResume;

  @NonNull
  public final TextView dialogStaticConFailHeadline;

  @NonNull
  public final TextView dialogStaticConFailText;

  /**
   * Private, so the only way to get an instance is through bind, after all four lookups have
   * succeeded.
   */
  private DialogStaticConnectionFailedBinding(@NonNull ScrollView rootView,
      @NonNull Button dialogStaticConFailButtonDismiss,
      @NonNull Button dialogStaticConFailButtonResume,
      @NonNull TextView dialogStaticConFailHeadline, @NonNull TextView dialogStaticConFailText) {
    this.rootView = rootView;
    this.dialogStaticConFailButtonDismiss = dialogStaticConFailButtonDismiss;
    this.dialogStaticConFailButtonResume = dialogStaticConFailButtonResume;
    this.dialogStaticConFailHeadline = dialogStaticConFailHeadline;
    this.dialogStaticConFailText = dialogStaticConFailText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStaticConnectionFailedBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root's layout_* attributes are not applied
    // as layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogStaticConnectionFailedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and adding the root by hand keeps it from being attached twice. Passing
    // true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.dialog_static_connection_failed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStaticConnectionFailedBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // The order is dismiss button, resume button, headline, text. For example, with both the
    // headline and the text absent, id stops at dialog_static_con_fail_headline and that name goes
    // into the message.
    missingId: {
      id = R.id.dialog_static_con_fail_button_dismiss;
      Button dialogStaticConFailButtonDismiss = ViewBindings.findChildViewById(rootView, id);
      if (dialogStaticConFailButtonDismiss == null) {
        break missingId;
      }

      id = R.id.dialog_static_con_fail_button_resume;
      Button dialogStaticConFailButtonResume = ViewBindings.findChildViewById(rootView, id);
      if (dialogStaticConFailButtonResume == null) {
        break missingId;
      }

      id = R.id.dialog_static_con_fail_headline;
      TextView dialogStaticConFailHeadline = ViewBindings.findChildViewById(rootView, id);
      if (dialogStaticConFailHeadline == null) {
        break missingId;
      }

      id = R.id.dialog_static_con_fail_text;
      TextView dialogStaticConFailText = ViewBindings.findChildViewById(rootView, id);
      if (dialogStaticConFailText == null) {
        break missingId;
      }

      // The ScrollView cast is done last, so a wrong root type throws ClassCastException only
      // after all four children were found.
      return new DialogStaticConnectionFailedBinding((ScrollView) rootView,
          dialogStaticConFailButtonDismiss, dialogStaticConFailButtonResume,
          dialogStaticConFailHeadline, dialogStaticConFailText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
