/*
 * Gives typed access to the views of the settings layout. Either inflate overload turns
 * R.layout.fragment_settings into a view tree and passes its root to bind, which can also be
 * called directly on a tree inflated elsewhere. bind looks up 25 child views by ID and hands them,
 * with the root cast to CoordinatorLayout, to the private constructor, so a binding exists only
 * once every one of them was found. Callers then reach views through the public final fields
 * instead of repeated findViewById calls, and getRoot returns the tree to display.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.lordetro.sst.mobileconnect.R;

/**
 * Instances are immutable: all fields are final and set once by the private constructor, and bind
 * is the only caller of that constructor, so each field refers to a view inside the tree returned
 * by getRoot.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, so callers get the root typed as CoordinatorLayout,
   * the type bind casts it to.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ConstraintLayout settingsAssistiveListening;

  @NonNull
  public final TextView settingsAssistiveListeningHeadline;

  @NonNull
  public final ImageView settingsAssistiveListeningImage;

  /**
   * Declared as the AndroidX SwitchCompat, so the layout entry for settings_autoplay_switch must
   * be that widget or a subclass; otherwise the assignment in bind fails with a
   * ClassCastException.
   */
  @NonNull
  public final SwitchCompat settingsAutoplaySwitch;

  @NonNull
  public final ImageButton settingsBackButton;

  @NonNull
  public final ConstraintLayout settingsBackground;

  @NonNull
  public final RelativeLayout settingsBar;

  @NonNull
  public final LinearLayout settingsButtonContainer;

  @NonNull
  public final ConstraintLayout settingsCustomOnboardingButton;

  @NonNull
  public final ImageView settingsCustomOnboardingImage;

  @NonNull
  public final TextView settingsCustomOnboardingText;

  @NonNull
  public final ConstraintLayout settingsDarkModeButton;

  @NonNull
  public final ImageView settingsDarkModeImage;

  @NonNull
  public final TextView settingsDarkModeText;

  @NonNull
  public final ConstraintLayout settingsFeedbackButton;

  @NonNull
  public final ImageView settingsFeedbackImage;

  @NonNull
  public final TextView settingsFeedbackText;

  @NonNull
  public final TextView settingsImprint;

  @NonNull
  public final TextView settingsLicenses;

  @NonNull
  public final TextView settingsName;

  @NonNull
  public final ConstraintLayout settingsOnboardingButton;

  @NonNull
  public final ImageView settingsOnboardingImage;

  @NonNull
  public final TextView settingsOnboardingText;

  @NonNull
  public final TextView settingsPrivacy;

  @NonNull
  public final TextView settingsVersion;

  /**
   * Takes the views in the same order as the fields are declared; with 26 parameters of a few
   * repeated types, swapping two of the same type would still compile, so the call in bind must
   * keep this order.
   */
  private FragmentSettingsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ConstraintLayout settingsAssistiveListening,
      @NonNull TextView settingsAssistiveListeningHeadline,
      @NonNull ImageView settingsAssistiveListeningImage,
      @NonNull SwitchCompat settingsAutoplaySwitch, @NonNull ImageButton settingsBackButton,
      @NonNull ConstraintLayout settingsBackground, @NonNull RelativeLayout settingsBar,
      @NonNull LinearLayout settingsButtonContainer,
      @NonNull ConstraintLayout settingsCustomOnboardingButton,
      @NonNull ImageView settingsCustomOnboardingImage,
      @NonNull TextView settingsCustomOnboardingText,
      @NonNull ConstraintLayout settingsDarkModeButton, @NonNull ImageView settingsDarkModeImage,
      @NonNull TextView settingsDarkModeText, @NonNull ConstraintLayout settingsFeedbackButton,
      @NonNull ImageView settingsFeedbackImage, @NonNull TextView settingsFeedbackText,
      @NonNull TextView settingsImprint, @NonNull TextView settingsLicenses,
      @NonNull TextView settingsName, @NonNull ConstraintLayout settingsOnboardingButton,
      @NonNull ImageView settingsOnboardingImage, @NonNull TextView settingsOnboardingText,
      @NonNull TextView settingsPrivacy, @NonNull TextView settingsVersion) {
    // Stores references only; the views stay part of the tree under rootView, and nothing here
    // copies or detaches them.
    this.rootView = rootView;
    this.settingsAssistiveListening = settingsAssistiveListening;
    this.settingsAssistiveListeningHeadline = settingsAssistiveListeningHeadline;
    this.settingsAssistiveListeningImage = settingsAssistiveListeningImage;
    this.settingsAutoplaySwitch = settingsAutoplaySwitch;
    this.settingsBackButton = settingsBackButton;
    this.settingsBackground = settingsBackground;
    this.settingsBar = settingsBar;
    this.settingsButtonContainer = settingsButtonContainer;
    this.settingsCustomOnboardingButton = settingsCustomOnboardingButton;
    this.settingsCustomOnboardingImage = settingsCustomOnboardingImage;
    this.settingsCustomOnboardingText = settingsCustomOnboardingText;
    this.settingsDarkModeButton = settingsDarkModeButton;
    this.settingsDarkModeImage = settingsDarkModeImage;
    this.settingsDarkModeText = settingsDarkModeText;
    this.settingsFeedbackButton = settingsFeedbackButton;
    this.settingsFeedbackImage = settingsFeedbackImage;
    this.settingsFeedbackText = settingsFeedbackText;
    this.settingsImprint = settingsImprint;
    this.settingsLicenses = settingsLicenses;
    this.settingsName = settingsName;
    this.settingsOnboardingButton = settingsOnboardingButton;
    this.settingsOnboardingImage = settingsOnboardingImage;
    this.settingsOnboardingText = settingsOnboardingText;
    this.settingsPrivacy = settingsPrivacy;
    this.settingsVersion = settingsVersion;
  }

  /**
   * Satisfies ViewBinding and returns the same root instance on every call, the view to hand to a
   * fragment's onCreateView result or an activity's setContentView.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a container: the root then gets no layout parameters from a parent and is not
   * attached anywhere.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must not be null, because addView is called
   * on it.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout parameters that fit
    // that container while leaving the tree detached, so bind always receives the layout's own
    // root rather than the parent.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // Attaching happens after inflation, so the binding is built from the inflated root in both
    // cases, and the view is added as the parent's last child.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any tree that holds these IDs below rootView; rootView must be a CoordinatorLayout,
   * or the cast at the end throws ClassCastException, which can happen only after all lookups
   * succeed.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one breaks out
    // of the block so its resource name can be reported.
    int id;
    missingId: {
      // id is declared before the labeled block so that after a break it still holds the ID whose
      // lookup failed; each step assigns it before searching.
      id = R.id.settings_assistive_listening;
      // findChildViewById searches the descendants of rootView, not rootView itself, and returns
      // null when no view carries the ID.
      ConstraintLayout settingsAssistiveListening = ViewBindings.findChildViewById(rootView, id);
      if (settingsAssistiveListening == null) {
        break missingId;
      }

      id = R.id.settings_assistive_listening_headline;
      TextView settingsAssistiveListeningHeadline = ViewBindings.findChildViewById(rootView, id);
      if (settingsAssistiveListeningHeadline == null) {
        break missingId;
      }

      id = R.id.settings_assistive_listening_image;
      ImageView settingsAssistiveListeningImage = ViewBindings.findChildViewById(rootView, id);
      if (settingsAssistiveListeningImage == null) {
        break missingId;
      }

      id = R.id.settings_autoplay_switch;
      SwitchCompat settingsAutoplaySwitch = ViewBindings.findChildViewById(rootView, id);
      if (settingsAutoplaySwitch == null) {
        break missingId;
      }

      // Lookups run in the alphabetical order of the fields, and that order decides which ID is
      // reported when several views are missing: if settings_back_button and settings_version are
      // both absent, the first four lookups succeed, the break happens here, and only
      // settings_back_button appears in the message.
      id = R.id.settings_back_button;
      ImageButton settingsBackButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsBackButton == null) {
        break missingId;
      }

      id = R.id.settings_background;
      ConstraintLayout settingsBackground = ViewBindings.findChildViewById(rootView, id);
      if (settingsBackground == null) {
        break missingId;
      }

      id = R.id.settings_bar;
      RelativeLayout settingsBar = ViewBindings.findChildViewById(rootView, id);
      if (settingsBar == null) {
        break missingId;
      }

      id = R.id.settings_button_container;
      LinearLayout settingsButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsButtonContainer == null) {
        break missingId;
      }

      id = R.id.settings_custom_onboarding_button;
      ConstraintLayout settingsCustomOnboardingButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsCustomOnboardingButton == null) {
        break missingId;
      }

      id = R.id.settings_custom_onboarding_image;
      ImageView settingsCustomOnboardingImage = ViewBindings.findChildViewById(rootView, id);
      if (settingsCustomOnboardingImage == null) {
        break missingId;
      }

      id = R.id.settings_custom_onboarding_text;
      TextView settingsCustomOnboardingText = ViewBindings.findChildViewById(rootView, id);
      if (settingsCustomOnboardingText == null) {
        break missingId;
      }

      id = R.id.settings_dark_mode_button;
      ConstraintLayout settingsDarkModeButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsDarkModeButton == null) {
        break missingId;
      }

      id = R.id.settings_dark_mode_image;
      ImageView settingsDarkModeImage = ViewBindings.findChildViewById(rootView, id);
      if (settingsDarkModeImage == null) {
        break missingId;
      }

      id = R.id.settings_dark_mode_text;
      TextView settingsDarkModeText = ViewBindings.findChildViewById(rootView, id);
      if (settingsDarkModeText == null) {
        break missingId;
      }

      id = R.id.settings_feedback_button;
      ConstraintLayout settingsFeedbackButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsFeedbackButton == null) {
        break missingId;
      }

      id = R.id.settings_feedback_image;
      ImageView settingsFeedbackImage = ViewBindings.findChildViewById(rootView, id);
      if (settingsFeedbackImage == null) {
        break missingId;
      }

      id = R.id.settings_feedback_text;
      TextView settingsFeedbackText = ViewBindings.findChildViewById(rootView, id);
      if (settingsFeedbackText == null) {
        break missingId;
      }

      id = R.id.settings_imprint;
      TextView settingsImprint = ViewBindings.findChildViewById(rootView, id);
      if (settingsImprint == null) {
        break missingId;
      }

      id = R.id.settings_licenses;
      TextView settingsLicenses = ViewBindings.findChildViewById(rootView, id);
      if (settingsLicenses == null) {
        break missingId;
      }

      id = R.id.settings_name;
      TextView settingsName = ViewBindings.findChildViewById(rootView, id);
      if (settingsName == null) {
        break missingId;
      }

      id = R.id.settings_onboarding_button;
      ConstraintLayout settingsOnboardingButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsOnboardingButton == null) {
        break missingId;
      }

      id = R.id.settings_onboarding_image;
      ImageView settingsOnboardingImage = ViewBindings.findChildViewById(rootView, id);
      if (settingsOnboardingImage == null) {
        break missingId;
      }

      id = R.id.settings_onboarding_text;
      TextView settingsOnboardingText = ViewBindings.findChildViewById(rootView, id);
      if (settingsOnboardingText == null) {
        break missingId;
      }

      id = R.id.settings_privacy;
      TextView settingsPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (settingsPrivacy == null) {
        break missingId;
      }

      // If this last lookup fails, every earlier view was found and id names settings_version.
      id = R.id.settings_version;
      TextView settingsVersion = ViewBindings.findChildViewById(rootView, id);
      if (settingsVersion == null) {
        break missingId;
      }

      // Reached only when all 25 lookups returned non-null views, which is what allows every field
      // to be marked @NonNull.
      return new FragmentSettingsBinding((CoordinatorLayout) rootView, settingsAssistiveListening,
          settingsAssistiveListeningHeadline, settingsAssistiveListeningImage,
          settingsAutoplaySwitch, settingsBackButton, settingsBackground, settingsBar,
          settingsButtonContainer, settingsCustomOnboardingButton, settingsCustomOnboardingImage,
          settingsCustomOnboardingText, settingsDarkModeButton, settingsDarkModeImage,
          settingsDarkModeText, settingsFeedbackButton, settingsFeedbackImage, settingsFeedbackText,
          settingsImprint, settingsLicenses, settingsName, settingsOnboardingButton,
          settingsOnboardingImage, settingsOnboardingText, settingsPrivacy, settingsVersion);
    }
    // The full resource name has the form "package:type/entry", for example
    // "de.lordetro.sst.mobileconnect:id/settings_bar".
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers need no null check; for a missing
    // settings_version the message is the fixed prefix followed by the full name ending in
    // id/settings_version.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
