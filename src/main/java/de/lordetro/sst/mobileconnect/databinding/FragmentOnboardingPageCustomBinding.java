/*
 * Binds fragment_onboarding_page_custom: bind casts the root to ConstraintLayout, looks up a
 * single ImageView by id and throws if it is absent. inflate inflates the layout and passes its
 * root to bind.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.lordetro.sst.mobileconnect.R;

public final class FragmentOnboardingPageCustomBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView, taken from the one cast in bind.
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final ImageView onboardCustomPageImage;

  private FragmentOnboardingPageCustomBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout constraintLayout, @NonNull ImageView onboardCustomPageImage) {
    this.rootView = rootView;
    this.constraintLayout = constraintLayout;
    this.onboardCustomPageImage = onboardCustomPageImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnboardingPageCustomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnboardingPageCustomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the layout root; parent must be non-null when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.fragment_onboarding_page_custom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOnboardingPageCustomBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast comes first, so a wrong root type throws ClassCastException before the image
      // lookup.
      ConstraintLayout constraintLayout = (ConstraintLayout) rootView;

      id = R.id.onboard_custom_page_image;
      ImageView onboardCustomPageImage = ViewBindings.findChildViewById(rootView, id);
      if (onboardCustomPageImage == null) {
        break missingId;
      }

      return new FragmentOnboardingPageCustomBinding((ConstraintLayout) rootView, constraintLayout,
          onboardCustomPageImage);
    }
    // Reached only through the single break above, so id is always R.id.onboard_custom_page_image
    // here and the message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
