/*
 * Wraps an inflated fragment_onboarding_custom layout in an object with one final field per
 * looked-up view, so callers use typed references instead of repeated id lookups. inflate builds
 * the view tree and passes its root to bind, and bind can also be called on a root inflated
 * elsewhere. bind looks up fourteen views by resource id in a fixed order and throws on the first
 * one it cannot find, so an instance exists only when every lookup succeeded. Every reference is
 * final and set once, so a binding stays tied to the one view tree it was built from.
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
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import de.lordetro.sst.mobileconnect.R;

/**
 * ViewBinding class for the fragment_onboarding_custom layout.
 * Provides direct access to the views within the layout without the need for findViewById.
 */
public final class FragmentOnboardingCustomBinding implements ViewBinding {
    // Reference to the root view of the layout
    private final ConstraintLayout rootView;

    /**
     * Assigned only by the private constructor, which only bind calls, so each of these fields
     * refers to a view that bind has already checked for null.
     */
    public final Button customOnboardBackButton;
    public final ViewPager2 customOnboardContainer;
    public final Button customOnboardContinueButton;
    public final View customOnboardDivider;
    public final View customOnboardDot0;
    public final View customOnboardDot1;
    public final View customOnboardDot2;
    public final LinearLayout customOnboardDots;
    public final TextView customOnboardHeadline;
    public final ConstraintLayout customOnboardNavigationBar;
    public final Button customOnboardNextButton;
    public final Button customOnboardNotShowAgainButton;
    public final TextView customOnboardText;
    public final Guideline guideline60;

    /**
     * Private constructor for the ViewBinding class.
     * Initializes the references to the views within the layout.
     */
    private FragmentOnboardingCustomBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull Button customOnboardBackButton,
            @NonNull ViewPager2 customOnboardContainer,
            @NonNull Button customOnboardContinueButton,
            @NonNull View customOnboardDivider,
            @NonNull View customOnboardDot0,
            @NonNull View customOnboardDot1,
            @NonNull View customOnboardDot2,
            @NonNull LinearLayout customOnboardDots,
            @NonNull TextView customOnboardHeadline,
            @NonNull ConstraintLayout customOnboardNavigationBar,
            @NonNull Button customOnboardNextButton,
            @NonNull Button customOnboardNotShowAgainButton,
            @NonNull TextView customOnboardText,
            @NonNull Guideline guideline60
    ) {
        // No lookups or checks happen here; bind has done them and passes in the results in the
        // same order as these parameters.
        this.rootView = rootView;
        this.customOnboardBackButton = customOnboardBackButton;
        this.customOnboardContainer = customOnboardContainer;
        this.customOnboardContinueButton = customOnboardContinueButton;
        this.customOnboardDivider = customOnboardDivider;
        this.customOnboardDot0 = customOnboardDot0;
        this.customOnboardDot1 = customOnboardDot1;
        this.customOnboardDot2 = customOnboardDot2;
        this.customOnboardDots = customOnboardDots;
        this.customOnboardHeadline = customOnboardHeadline;
        this.customOnboardNavigationBar = customOnboardNavigationBar;
        this.customOnboardNextButton = customOnboardNextButton;
        this.customOnboardNotShowAgainButton = customOnboardNotShowAgainButton;
        this.customOnboardText = customOnboardText;
        this.guideline60 = guideline60;
    }

    /**
     * Returns the root view of the layout.
     *
     * @return The root view of the layout.
     */
    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        // Returns the same ConstraintLayout that was passed to bind, so when inflate attaches,
        // this is the object that was added to parent.
        return rootView;
    }

    /**
     * Inflates the layout of the ViewBinding class.
     *
     * @param inflater The LayoutInflater used to inflate the layout.
     * @return An instance of the FragmentOnboardingCustomBinding class.
     */
    @NonNull
    public static FragmentOnboardingCustomBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater has nothing to build layout params from, so the root's
        // layout_ attributes are dropped and the returned root is attached nowhere; the caller
        // must add getRoot() to a container itself.
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the layout of the ViewBinding class with options to attach it to a parent view and add it to the view hierarchy.
     *
     * @param inflater The LayoutInflater used to inflate the layout.
     * @param parent   The parent view to attach the layout to.
     * @param attachToParent Whether to attach the layout to the parent view and add it to the view hierarchy.
     * @return An instance of the FragmentOnboardingCustomBinding class.
     */
    @NonNull
    public static FragmentOnboardingCustomBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here, so inflate returns the layout's own root instead of
        // parent, and parent only supplies layout params; attaching is done separately below so
        // that bind always receives the layout root.
        Object root = inflater.inflate(R.layout.fragment_onboarding_custom, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true, otherwise this call throws
            // NullPointerException before any binding is made.
            parent.addView((View) root);
        }
        return bind((View) root);
    }

    /**
     * Binds the layout to an instance of the FragmentOnboardingCustomBinding class.
     *
     * @param rootView The root view of the layout.
     * @return An instance of the FragmentOnboardingCustomBinding class.
     */
    @NonNull
    public static FragmentOnboardingCustomBinding bind(@NonNull View rootView) {

        // Holds the id of the lookup in progress so that each failure message below can name it.
        int id;

        // Bind customOnboardBackButton
        id = R.id.custom_onboard_back_button;
        // findChildViewById searches the views below rootView for this id and returns null when
        // none matches; because its return type is generic, a match of another class fails with
        // ClassCastException at this assignment instead of returning null.
        Button customOnboardBackButton = ViewBindings.findChildViewById(rootView, id);
        if (customOnboardBackButton == null) {
            // Lookups stop at the first absent view, so only one missing id is reported even if
            // several are absent; getResourceName yields the full name, e.g.
            // de.lordetro.sst.mobileconnect:id/custom_onboard_back_button.
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }

        // Bind customOnboardContainer
        id = R.id.custom_onboard_container;
        // Typed as ViewPager2, so the view with this id must be a ViewPager2 or a subclass for the
        // assignment to succeed.
        ViewPager2 customOnboardContainer = ViewBindings.findChildViewById(rootView, id);
        if (customOnboardContainer == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }

        // Bind customOnboardContinueButton
        id = R.id.custom_onboard_continue_button;
        Button customOnboardContinueButton = ViewBindings.findChildViewById(rootView, id);
        if (customOnboardContinueButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }

        // Bind customOnboardDivider
        id = R.id.custom_onboard_divider;
        View customOnboardDivider = ViewBindings.findChildViewById(rootView, id);
        if (customOnboardDivider == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }

        // Bind customOnboardDot0
        id = R.id.custom_onboard_dot_0;
        // Each of the three dots is looked up separately by its own id; because they are typed as
        // plain View, a view of any class with that id is accepted.
        View customOnboardDot0 = ViewBindings.findChildViewById(rootView, id);
        if (customOnboardDot0 == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }

        // Bind customOnboardDot1
        id = R.id.custom_onboard_dot_1;
        View customOnboardDot1 = ViewBindings.findChildViewById(rootView, id);
        if (customOnboardDot1 == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }

        // Bind customOnboardDot2
        id = R.id.custom_onboard_dot_2;
        View customOnboardDot2 = ViewBindings.findChildViewById(rootView, id);
        if (customOnboardDot2 == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }

        // Bind customOnboardDots
        id = R.id.custom_onboard_dots;
        // The dots container is looked up independently of the three dots; bind does not check
        // that those dots sit inside it.
        LinearLayout customOnboardDots = ViewBindings.findChildViewById(rootView, id);
        if (customOnboardDots == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }

        // Bind customOnboardHeadline
        id = R.id.custom_onboard_headline;
        TextView customOnboardHeadline = ViewBindings.findChildViewById(rootView, id);
        if (customOnboardHeadline == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }

        // Bind customOnboardNavigationBar
        id = R.id.custom_onboard_navigation_bar;
        // A nested ConstraintLayout is found the same way as any other child; the lookup reaches
        // views at any depth below the root, and only the type is checked.
        ConstraintLayout customOnboardNavigationBar = ViewBindings.findChildViewById(rootView, id);
        if (customOnboardNavigationBar == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }

        // Bind customOnboardNextButton
        id = R.id.custom_onboard_next_button;
        Button customOnboardNextButton = ViewBindings.findChildViewById(rootView, id);
        if (customOnboardNextButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }

        // Bind customOnboardNotShowAgainButton
        id = R.id.custom_onboard_not_show_again_button;
        Button customOnboardNotShowAgainButton = ViewBindings.findChildViewById(rootView, id);
        if (customOnboardNotShowAgainButton == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }

        // Bind customOnboardText
        id = R.id.custom_onboard_text;
        TextView customOnboardText = ViewBindings.findChildViewById(rootView, id);
        if (customOnboardText == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }

        // Bind guideline60
        id = R.id.guideline60;
        // Guideline is a View subclass, so it is found like the other views even though it only
        // serves as a layout helper.
        Guideline guideline60 = ViewBindings.findChildViewById(rootView, id);
        if (guideline60 == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }


        // The root is cast to ConstraintLayout only after all fourteen lookups succeed; a root of
        // another class throws ClassCastException here instead of a missing-view error.
        return new FragmentOnboardingCustomBinding(
                (ConstraintLayout) rootView,
                customOnboardBackButton,
                customOnboardContainer,
                customOnboardContinueButton,
                customOnboardDivider,
                customOnboardDot0,
                customOnboardDot1,
                customOnboardDot2,
                customOnboardDots,
                customOnboardHeadline,
                customOnboardNavigationBar,
                customOnboardNextButton,
                customOnboardNotShowAgainButton,
                customOnboardText,
                guideline60
        );
    }
}
