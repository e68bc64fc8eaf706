/*
 * Binds the fragment_onboarding_page_2 layout, giving typed access to five ImageViews, five
 * Guidelines and the root ConstraintLayout. bind checks each id in the order of the fields and
 * throws on the first absent one, and only then constructs the binding. inflate creates the tree
 * and routes its root through bind.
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

public final class FragmentOnboardingPage2Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView arrowDown;

  @NonNull
  public final ImageView arrowUp;

  /**
   * Same object as rootView; both come from casting the root passed to bind.
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  @NonNull
  public final Guideline guideline2Mid;

  @NonNull
  public final Guideline guideline2Top;

  @NonNull
  public final Guideline guideline2TopLow;

  @NonNull
  public final Guideline guideline2Vert;

  @NonNull
  public final Guideline guideline2VertMid;

  @NonNull
  public final ImageView phoneHand;

  @NonNull
  public final ImageView speaker;

  @NonNull
  public final ImageView wifiSignal;

  private FragmentOnboardingPage2Binding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView arrowDown, @NonNull ImageView arrowUp,
      @NonNull ConstraintLayout constraintLayout, @NonNull Guideline guideline2Mid,
      @NonNull Guideline guideline2Top, @NonNull Guideline guideline2TopLow,
      @NonNull Guideline guideline2Vert, @NonNull Guideline guideline2VertMid,
      @NonNull ImageView phoneHand, @NonNull ImageView speaker, @NonNull ImageView wifiSignal) {
    this.rootView = rootView;
    this.arrowDown = arrowDown;
    this.arrowUp = arrowUp;
    this.constraintLayout = constraintLayout;
    this.guideline2Mid = guideline2Mid;
    this.guideline2Top = guideline2Top;
    this.guideline2TopLow = guideline2TopLow;
    this.guideline2Vert = guideline2Vert;
    this.guideline2VertMid = guideline2VertMid;
    this.phoneHand = phoneHand;
    this.speaker = speaker;
    this.wifiSignal = wifiSignal;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnboardingPage2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnboardingPage2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root rather than parent; when
    // attachToParent is true the root is added below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_onboarding_page_2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOnboardingPage2Binding bind(@NonNull View rootView) {
    int id;
    // A missing view breaks out of this block with id left at the failing lookup, and the
    // statements after the block build the message from that id.
    missingId: {
      id = R.id.arrow_down;
      ImageView arrowDown = ViewBindings.findChildViewById(rootView, id);
      if (arrowDown == null) {
        break missingId;
      }

      id = R.id.arrow_up;
      ImageView arrowUp = ViewBindings.findChildViewById(rootView, id);
      if (arrowUp == null) {
        break missingId;
      }

      // This cast comes after the two arrow lookups, so a missing arrow is reported as a missing
      // view before a wrong root type could raise ClassCastException.
      ConstraintLayout constraintLayout = (ConstraintLayout) rootView;

      // Each of the five guidelines is looked up by its own id; a match that is not a Guideline
      // fails with ClassCastException at the assignment.
      id = R.id.guideline2Mid;
      Guideline guideline2Mid = ViewBindings.findChildViewById(rootView, id);
      if (guideline2Mid == null) {
        break missingId;
      }

      id = R.id.guideline2Top;
      Guideline guideline2Top = ViewBindings.findChildViewById(rootView, id);
      if (guideline2Top == null) {
        break missingId;
      }

      id = R.id.guideline2TopLow;
      Guideline guideline2TopLow = ViewBindings.findChildViewById(rootView, id);
      if (guideline2TopLow == null) {
        break missingId;
      }

      id = R.id.guideline2Vert;
      Guideline guideline2Vert = ViewBindings.findChildViewById(rootView, id);
      if (guideline2Vert == null) {
        break missingId;
      }

      id = R.id.guideline2VertMid;
      Guideline guideline2VertMid = ViewBindings.findChildViewById(rootView, id);
      if (guideline2VertMid == null) {
        break missingId;
      }

      id = R.id.phone_hand;
      ImageView phoneHand = ViewBindings.findChildViewById(rootView, id);
      if (phoneHand == null) {
        break missingId;
      }

      id = R.id.speaker;
      ImageView speaker = ViewBindings.findChildViewById(rootView, id);
      if (speaker == null) {
        break missingId;
      }

      id = R.id.wifi_signal;
      ImageView wifiSignal = ViewBindings.findChildViewById(rootView, id);
      if (wifiSignal == null) {
        break missingId;
      }

      // Reached only when all ten lookups returned non-null; the root is cast a second time here,
      // to the same type already checked above.
      return new FragmentOnboardingPage2Binding((ConstraintLayout) rootView, arrowDown, arrowUp,
          constraintLayout, guideline2Mid, guideline2Top, guideline2TopLow, guideline2Vert,
          guideline2VertMid, phoneHand, speaker, wifiSignal);
    }
    // Example: with both arrows present but no guideline2Top, id equals R.id.guideline2Top at this
    // point and the message gives that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
