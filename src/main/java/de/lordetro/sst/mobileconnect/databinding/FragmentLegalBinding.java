/*
 * Gives typed access to the fragment_legal layout: an agree button, two checkboxes and three text
 * views under a CoordinatorLayout root. inflate builds the tree and passes its root to bind, which
 * resolves each child by id. bind then either returns a binding holding all of them or throws,
 * naming the first id it could not find.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.lordetro.sst.mobileconnect.R;

public final class FragmentLegalBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Button agreeButton;

  @NonNull
  public final CheckBox legalCheckbox1;

  @NonNull
  public final CheckBox legalCheckbox2;

  @NonNull
  public final TextView legalHeadlineView;

  @NonNull
  public final TextView legalTextView1;

  @NonNull
  public final TextView legalTextView2;

  /**
   * Private, so instances come only from bind, after every argument has been checked for null.
   */
  private FragmentLegalBinding(@NonNull CoordinatorLayout rootView, @NonNull Button agreeButton,
      @NonNull CheckBox legalCheckbox1, @NonNull CheckBox legalCheckbox2,
      @NonNull TextView legalHeadlineView, @NonNull TextView legalTextView1,
      @NonNull TextView legalTextView2) {
    this.rootView = rootView;
    this.agreeButton = agreeButton;
    this.legalCheckbox1 = legalCheckbox1;
    this.legalCheckbox2 = legalCheckbox2;
    this.legalHeadlineView = legalHeadlineView;
    this.legalTextView1 = legalTextView1;
    this.legalTextView2 = legalTextView2;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLegalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLegalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the returned view as the layout root rather than parent. When
    // attachToParent is true, parent must be non-null, or addView throws before bind runs.
    View root = inflater.inflate(R.layout.fragment_legal, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLegalBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // Ids are checked in alphabetical order, starting with agree_button. If several are missing,
    // the message names the first in that order.
    missingId: {
      id = R.id.agree_button;
      Button agreeButton = ViewBindings.findChildViewById(rootView, id);
      if (agreeButton == null) {
        break missingId;
      }

      id = R.id.legal_checkbox_1;
      CheckBox legalCheckbox1 = ViewBindings.findChildViewById(rootView, id);
      if (legalCheckbox1 == null) {
        break missingId;
      }

      id = R.id.legal_checkbox_2;
      CheckBox legalCheckbox2 = ViewBindings.findChildViewById(rootView, id);
      if (legalCheckbox2 == null) {
        break missingId;
      }

      id = R.id.legal_headline_view;
      TextView legalHeadlineView = ViewBindings.findChildViewById(rootView, id);
      if (legalHeadlineView == null) {
        break missingId;
      }

      id = R.id.legal_text_view_1;
      TextView legalTextView1 = ViewBindings.findChildViewById(rootView, id);
      if (legalTextView1 == null) {
        break missingId;
      }

      id = R.id.legal_text_view_2;
      TextView legalTextView2 = ViewBindings.findChildViewById(rootView, id);
      if (legalTextView2 == null) {
        break missingId;
      }

      // Runs only after all six lookups succeed. The cast throws a ClassCastException if the
      // layout root is not a CoordinatorLayout.
      return new FragmentLegalBinding((CoordinatorLayout) rootView, agreeButton, legalCheckbox1,
          legalCheckbox2, legalHeadlineView, legalTextView1, legalTextView2);
    }
    // Reached only through a break. The numeric id becomes a name such as ...:id/legal_checkbox_2
    // when only that checkbox is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
