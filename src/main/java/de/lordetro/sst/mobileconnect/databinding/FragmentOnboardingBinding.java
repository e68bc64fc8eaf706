/*
 * Gives typed access to the fragment_onboarding layout, which is rooted in a ConstraintLayout. The
 * layout holds a ViewPager2, three dot views with an onboard_dots LinearLayout, a navigation bar
 * with back, continue and next buttons, a divider, and headline and body text views. As with the
 * other screens, inflate builds the tree and passes its root to bind. bind fills every field or
 * throws an exception that names the first id it cannot find.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import de.lordetro.sst.mobileconnect.R;

/**
 * Unlike the two CoordinatorLayout-rooted bindings, getRoot here returns a ConstraintLayout, so
 * code holding this binding gets that type without a cast.
 */
public final class FragmentOnboardingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button backButton;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final ConstraintLayout navigationBar;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final ViewPager2 onboardContainer;

  @NonNull
  public final View onboardDivider;

  @NonNull
  public final View onboardDot0;

  @NonNull
  public final View onboardDot1;

  @NonNull
  public final View onboardDot2;

  @NonNull
  public final LinearLayout onboardDots;

  @NonNull
  public final TextView onboardHeadline;

  @NonNull
  public final TextView onboardText;

  /**
   * Private; bind is the only caller and has already ensured that no argument is null.
   */
  private FragmentOnboardingBinding(@NonNull ConstraintLayout rootView, @NonNull Button backButton,
      @NonNull Button continueButton, @NonNull ConstraintLayout navigationBar,
      @NonNull Button nextButton, @NonNull ViewPager2 onboardContainer,
      @NonNull View onboardDivider, @NonNull View onboardDot0, @NonNull View onboardDot1,
      @NonNull View onboardDot2, @NonNull LinearLayout onboardDots,
      @NonNull TextView onboardHeadline, @NonNull TextView onboardText) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.continueButton = continueButton;
    this.navigationBar = navigationBar;
    this.nextButton = nextButton;
    this.onboardContainer = onboardContainer;
    this.onboardDivider = onboardDivider;
    this.onboardDot0 = onboardDot0;
    this.onboardDot1 = onboardDot1;
    this.onboardDot2 = onboardDot2;
    this.onboardDots = onboardDots;
    this.onboardHeadline = onboardHeadline;
    this.onboardText = onboardText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout root itself. When attachToParent is true,
    // parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.fragment_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOnboardingBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // Control leaves this block normally only through the return at its end. Every break skips to
    // the error path with id set to the failed lookup.
    missingId: {
      id = R.id.back_button;
      Button backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.continue_button;
      Button continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.navigation_bar;
      ConstraintLayout navigationBar = ViewBindings.findChildViewById(rootView, id);
      if (navigationBar == null) {
        break missingId;
      }

      id = R.id.next_button;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.onboard_container;
      // The view under onboard_container must be a ViewPager2 or a subclass of it. Any other class
      // fails with a ClassCastException at this assignment rather than a null check.
      ViewPager2 onboardContainer = ViewBindings.findChildViewById(rootView, id);
      if (onboardContainer == null) {
        break missingId;
      }

      id = R.id.onboard_divider;
      View onboardDivider = ViewBindings.findChildViewById(rootView, id);
      if (onboardDivider == null) {
        break missingId;
      }

      // The dots are checked one by one in the order 0, 1, 2. If all three are absent, the
      // exception names onboard_dot_0 before the container onboard_dots is ever checked.
      id = R.id.onboard_dot_0;
      View onboardDot0 = ViewBindings.findChildViewById(rootView, id);
      if (onboardDot0 == null) {
        break missingId;
      }

      id = R.id.onboard_dot_1;
      View onboardDot1 = ViewBindings.findChildViewById(rootView, id);
      if (onboardDot1 == null) {
        break missingId;
      }

      id = R.id.onboard_dot_2;
      View onboardDot2 = ViewBindings.findChildViewById(rootView, id);
      if (onboardDot2 == null) {
        break missingId;
      }

      id = R.id.onboard_dots;
      LinearLayout onboardDots = ViewBindings.findChildViewById(rootView, id);
      if (onboardDots == null) {
        break missingId;
      }

      id = R.id.onboard_headline;
      TextView onboardHeadline = ViewBindings.findChildViewById(rootView, id);
      if (onboardHeadline == null) {
        break missingId;
      }

      id = R.id.onboard_text;
      TextView onboardText = ViewBindings.findChildViewById(rootView, id);
      if (onboardText == null) {
        break missingId;
      }

      // The ConstraintLayout cast is applied only after all twelve lookups succeed. A layout
      // rooted in another class throws a ClassCastException here.
      return new FragmentOnboardingBinding((ConstraintLayout) rootView, backButton, continueButton,
          navigationBar, nextButton, onboardContainer, onboardDivider, onboardDot0, onboardDot1,
          onboardDot2, onboardDots, onboardHeadline, onboardText);
    }
    // Reached only through a break. getResourceName turns the numeric id into a package:type/entry
    // name for the message, for example ...:id/next_button when that button is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
