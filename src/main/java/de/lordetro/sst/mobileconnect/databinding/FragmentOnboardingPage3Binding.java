/*
 * Binds fragment_onboarding_page_3: bind casts the root to ConstraintLayout, then looks up one
 * ImageView, three Guidelines and four more ImageViews in field order, and throws on the first
 * absent id. inflate inflates the layout and hands its root to bind.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.lordetro.sst.mobileconnect.R;

public final class FragmentOnboardingPage3Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the same object as rootView, from the one cast in bind.
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final ImageView finger;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final Guideline guidelineTop;

  @NonNull
  public final Guideline guidelineVert;

  @NonNull
  public final ImageView phaBtn1;

  @NonNull
  public final ImageView phaBtn2;

  @NonNull
  public final ImageView phaBtn3;

  @NonNull
  public final ImageView phaGrid;

  private FragmentOnboardingPage3Binding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout constraintLayout, @NonNull ImageView finger,
      @NonNull Guideline guideline, @NonNull Guideline guidelineTop,
      @NonNull Guideline guidelineVert, @NonNull ImageView phaBtn1, @NonNull ImageView phaBtn2,
      @NonNull ImageView phaBtn3, @NonNull ImageView phaGrid) {
    this.rootView = rootView;
    this.constraintLayout = constraintLayout;
    this.finger = finger;
    this.guideline = guideline;
    this.guidelineTop = guidelineTop;
    this.guidelineVert = guidelineVert;
    this.phaBtn1 = phaBtn1;
    this.phaBtn2 = phaBtn2;
    this.phaBtn3 = phaBtn3;
    this.phaGrid = phaGrid;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnboardingPage3Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnboardingPage3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the layout's own root; if attachToParent is true the root is then
    // added to parent, which must be non-null.
    View root = inflater.inflate(R.layout.fragment_onboarding_page_3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOnboardingPage3Binding bind(@NonNull View rootView) {
    int id;
    // Each break leaves id set to the lookup that failed, and control continues after the block,
    // where that id names the error.
    missingId: {
      // Cast before any lookup, so a root of the wrong class throws ClassCastException first.
      ConstraintLayout constraintLayout = (ConstraintLayout) rootView;

      id = R.id.finger;
      ImageView finger = ViewBindings.findChildViewById(rootView, id);
      if (finger == null) {
        break missingId;
      }

      // R.id.guideline, guidelineTop and guidelineVert are separate ids, and each must resolve to
      // a Guideline below the root.
      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.guidelineTop;
      Guideline guidelineTop = ViewBindings.findChildViewById(rootView, id);
      if (guidelineTop == null) {
        break missingId;
      }

      id = R.id.guidelineVert;
      Guideline guidelineVert = ViewBindings.findChildViewById(rootView, id);
      if (guidelineVert == null) {
        break missingId;
      }

      // The three buttons and the grid are typed as ImageView, so any view found under these ids
      // must be an ImageView or a subclass.
      id = R.id.pha_btn_1;
      ImageView phaBtn1 = ViewBindings.findChildViewById(rootView, id);
      if (phaBtn1 == null) {
        break missingId;
      }

      id = R.id.pha_btn_2;
      ImageView phaBtn2 = ViewBindings.findChildViewById(rootView, id);
      if (phaBtn2 == null) {
        break missingId;
      }

      id = R.id.pha_btn_3;
      ImageView phaBtn3 = ViewBindings.findChildViewById(rootView, id);
      if (phaBtn3 == null) {
        break missingId;
      }

      id = R.id.pha_grid;
      ImageView phaGrid = ViewBindings.findChildViewById(rootView, id);
      if (phaGrid == null) {
        break missingId;
      }

      // Runs only when all eight lookups found a view.
      return new FragmentOnboardingPage3Binding((ConstraintLayout) rootView, constraintLayout,
          finger, guideline, guidelineTop, guidelineVert, phaBtn1, phaBtn2, phaBtn3, phaGrid);
    }
    // Example: if pha_btn_2 is absent, id is R.id.pha_btn_2 here and the message names it;
    // pha_btn_3 and pha_grid are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
