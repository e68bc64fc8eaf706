/*
 * Binds the fragment_onboarding_page_1 layout: bind casts the root to ConstraintLayout, then looks
 * up three Guideline views by id and builds the binding only if all three are found. inflate
 * creates the tree and hands its root to bind.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.lordetro.sst.mobileconnect.R;

public final class FragmentOnboardingPage1Binding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Set from the same cast as rootView, so this field and getRoot() return one and the same
     * object.
     */
    @NonNull
    public final ConstraintLayout constraintLayout;

    @NonNull
    public final Guideline onboardingGuidelineHeadphones;

    @NonNull
    public final Guideline onboardingGuidelineHearingAids;

    @NonNull
    public final Guideline onboardingGuidelineImplants;

    private FragmentOnboardingPage1Binding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout constraintLayout,
            @NonNull Guideline onboardingGuidelineHeadphones,
            @NonNull Guideline onboardingGuidelineHearingAids,
            @NonNull Guideline onboardingGuidelineImplants) {
      this.rootView = rootView;
      this.constraintLayout = constraintLayout;
      this.onboardingGuidelineHeadphones = onboardingGuidelineHeadphones;
      this.onboardingGuidelineHearingAids = onboardingGuidelineHearingAids;
      this.onboardingGuidelineImplants = onboardingGuidelineImplants;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
      return rootView;
    }

    @NonNull
    public static FragmentOnboardingPage1Binding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentOnboardingPage1Binding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
      // Inflated with attachToRoot false so that the layout root, not parent, comes back; parent
      // must be non-null when attachToParent is true, or addView throws.
      View root = inflater.inflate(R.layout.fragment_onboarding_page_1, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
    }

    @NonNull
    public static FragmentOnboardingPage1Binding bind(@NonNull View rootView) {
      int id;
      // Each failed lookup breaks out of this labeled block with id still holding the id it tried,
      // and the code after the block turns that id into the error message.
      missingId: {
        // The cast runs before any lookup, so a root that is not a ConstraintLayout fails with
        // ClassCastException even if all the guidelines are present.
        ConstraintLayout constraintLayout = (ConstraintLayout) rootView;

        id = R.id.onboarding_guideline_headphones;
        Guideline onboardingGuidelineHeadphones = ViewBindings.findChildViewById(rootView, id);
        if (onboardingGuidelineHeadphones == null) {
          break missingId;
        }

        id = R.id.onboarding_guideline_hearing_aids;
        Guideline onboardingGuidelineHearingAids = ViewBindings.findChildViewById(rootView, id);
        if (onboardingGuidelineHearingAids == null) {
          break missingId;
        }

        id = R.id.onboarding_guideline_implants;
        Guideline onboardingGuidelineImplants = ViewBindings.findChildViewById(rootView, id);
        if (onboardingGuidelineImplants == null) {
          break missingId;
        }

        return new FragmentOnboardingPage1Binding((ConstraintLayout) rootView, constraintLayout,
            onboardingGuidelineHeadphones, onboardingGuidelineHearingAids,
            onboardingGuidelineImplants);
      }
      // Example: if the headphones guideline is found but hearing_aids is not, id is
      // R.id.onboarding_guideline_hearing_aids here and the message names that entry; the later
      // lookups never run.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
