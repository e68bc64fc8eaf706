/*
 * Gives typed access to the views of the fragment_channels layout, so callers read each child from
 * a final field instead of repeating id lookups. Both inflate overloads build the layout and pass
 * its root to bind. bind looks up each required child by id and, if all are present, hands them to
 * the private constructor. If any is absent, it throws an exception that names the first absent
 * id. Once bind returns, every public field is final and non-null, and the object holds only
 * references into the tree it was bound to.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.lordetro.sst.mobileconnect.R;

/**
 * Implementing ViewBinding lets generic code reach the layout root through getRoot. Here that root
 * is narrowed to CoordinatorLayout, which bind enforces with a cast, so a layout rooted in any
 * other class cannot be bound.
 */
public final class FragmentChannelsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ConstraintLayout channelsAnimationContainer;

  @NonNull
  public final LottieAnimationView channelsAnimationView;

  @NonNull
  public final ConstraintLayout channelsBar;

  @NonNull
  public final ConstraintLayout channelsBarHome;

  @NonNull
  public final ImageButton channelsCancelSearchButton;

  @NonNull
  public final Button channelsClearConnectionButton;

  @NonNull
  public final TextInputEditText channelsEditIdSearch;

  @NonNull
  public final View channelsFakeBar;

  @NonNull
  public final ImageButton channelsGroupBack;

  @NonNull
  public final TextView channelsGroupName;

  @NonNull
  public final ConstraintLayout channelsGroupNavigationBar;

  @NonNull
  public final Guideline channelsGuideline;

  @NonNull
  public final TextView channelsHeadline;

  @NonNull
  public final LinearLayout channelsIdSearchBar;

  @NonNull
  public final TextInputLayout channelsInputIdSearch;

  @NonNull
  public final ListView channelsListView;

  @NonNull
  public final NestedScrollView channelsListViewContainer;

  @NonNull
  public final ImageView channelsLogo;

  @NonNull
  public final ImageButton channelsQrButton;

  @NonNull
  public final Button channelsRetryConnectionButton;

  @NonNull
  public final ConstraintLayout channelsSearchNavigationBar;

  @NonNull
  public final TextView channelsSearchNavigationBarTitle;

  @NonNull
  public final ConstraintLayout channelsSearchUiContainer;

  @NonNull
  public final TextView channelsSearchUiHeadline;

  @NonNull
  public final View channelsSearchUiShadow;

  @NonNull
  public final ImageButton channelsSettingsButton;

  @NonNull
  public final TextView channelsStatus;

  @NonNull
  public final TextView channelsStatusHint;

  @NonNull
  public final Button channelsStatusLink;

  @NonNull
  public final Button channelsStatusLinkQrNotFound;

  @NonNull
  public final Button channelsStatusLinkStaticIp;

  @NonNull
  public final TextView channelsStatusSearching;

  @NonNull
  public final ConstraintLayout channelsStatusView;

  /**
   * Unlike the other fields, this is not found by an id lookup. bind takes it from the root view
   * itself, so it is the same instance that getRoot returns.
   */
  @NonNull
  public final CoordinatorLayout channelsView;

  /**
   * Private, so every instance comes from bind, which has already rejected null for every
   * argument. The constructor only stores the references and performs no checks of its own.
   */
  private FragmentChannelsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ConstraintLayout channelsAnimationContainer,
      @NonNull LottieAnimationView channelsAnimationView, @NonNull ConstraintLayout channelsBar,
      @NonNull ConstraintLayout channelsBarHome, @NonNull ImageButton channelsCancelSearchButton,
      @NonNull Button channelsClearConnectionButton, @NonNull TextInputEditText channelsEditIdSearch,
      @NonNull View channelsFakeBar, @NonNull ImageButton channelsGroupBack,
      @NonNull TextView channelsGroupName, @NonNull ConstraintLayout channelsGroupNavigationBar,
      @NonNull Guideline channelsGuideline, @NonNull TextView channelsHeadline,
      @NonNull LinearLayout channelsIdSearchBar, @NonNull TextInputLayout channelsInputIdSearch,
      @NonNull ListView channelsListView,
      @NonNull NestedScrollView channelsListViewContainer, @NonNull ImageView channelsLogo,
      @NonNull ImageButton channelsQrButton, @NonNull Button channelsRetryConnectionButton,
      @NonNull ConstraintLayout channelsSearchNavigationBar,
      @NonNull TextView channelsSearchNavigationBarTitle,
      @NonNull ConstraintLayout channelsSearchUiContainer,
      @NonNull TextView channelsSearchUiHeadline, @NonNull View channelsSearchUiShadow,
      @NonNull ImageButton channelsSettingsButton, @NonNull TextView channelsStatus,
      @NonNull TextView channelsStatusHint, @NonNull Button channelsStatusLink,
      @NonNull Button channelsStatusLinkQrNotFound, @NonNull Button channelsStatusLinkStaticIp,
      @NonNull TextView channelsStatusSearching,
      @NonNull ConstraintLayout channelsStatusView, @NonNull CoordinatorLayout channelsView) {
    this.rootView = rootView;
    this.channelsAnimationContainer = channelsAnimationContainer;
    this.channelsAnimationView = channelsAnimationView;
    this.channelsBar = channelsBar;
    this.channelsBarHome = channelsBarHome;
    this.channelsCancelSearchButton = channelsCancelSearchButton;
    this.channelsClearConnectionButton = channelsClearConnectionButton;
    this.channelsEditIdSearch = channelsEditIdSearch;
    this.channelsFakeBar = channelsFakeBar;
    this.channelsGroupBack = channelsGroupBack;
    this.channelsGroupName = channelsGroupName;
    this.channelsGroupNavigationBar = channelsGroupNavigationBar;
    this.channelsGuideline = channelsGuideline;
    this.channelsHeadline = channelsHeadline;
    this.channelsIdSearchBar = channelsIdSearchBar;
    this.channelsInputIdSearch = channelsInputIdSearch;
    this.channelsListView = channelsListView;
    this.channelsListViewContainer = channelsListViewContainer;
    this.channelsLogo = channelsLogo;
    this.channelsQrButton = channelsQrButton;
    this.channelsRetryConnectionButton = channelsRetryConnectionButton;
    this.channelsSearchNavigationBar = channelsSearchNavigationBar;
    this.channelsSearchNavigationBarTitle = channelsSearchNavigationBarTitle;
    this.channelsSearchUiContainer = channelsSearchUiContainer;
    this.channelsSearchUiHeadline = channelsSearchUiHeadline;
    this.channelsSearchUiShadow = channelsSearchUiShadow;
    this.channelsSettingsButton = channelsSettingsButton;
    this.channelsStatus = channelsStatus;
    this.channelsStatusHint = channelsStatusHint;
    this.channelsStatusLink = channelsStatusLink;
    this.channelsStatusLinkQrNotFound = channelsStatusLinkQrNotFound;
    this.channelsStatusLinkStaticIp = channelsStatusLinkStaticIp;
    this.channelsStatusSearching = channelsStatusSearching;
    this.channelsStatusView = channelsStatusView;
    this.channelsView = channelsView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns exactly the view passed to bind, which is the top of the inflated fragment_channels
    // tree, never a parent it was added to.
    return rootView;
  }

  @NonNull
  public static FragmentChannelsBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to take layout parameters from, and nothing is
    // attached. The caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChannelsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only as a source of layout parameters. Passing false keeps the return
    // value equal to the layout's own root; with true the inflater would return parent instead,
    // and bind would search and cast the wrong view.
    View root = inflater.inflate(R.layout.fragment_channels, parent, false);
    if (attachToParent) {
      // If attachToParent is true, parent must be non-null, or this call throws a
      // NullPointerException. The root is attached before bind runs, so a bind failure below
      // leaves it already added to parent.
      parent.addView(root);
    }
    // bind either returns a complete binding or throws; it never returns null.
    return bind(root);
  }

  @NonNull
  public static FragmentChannelsBinding bind(@NonNull View rootView) {
    // Each lookup leaves the block with the id of the first missing view.
    int id;
    // The labeled block stands in for deeply nested ifs. Because the block ends in a return,
    // control reaches the code after it only through a break, and at that point id holds the id
    // that failed.
    missingId: {
      id = R.id.channels_animation_container;
      // findChildViewById searches the descendants of rootView, not rootView itself. That is why
      // the root's own view, channelsView, is taken by casting rootView at the end instead of by a
      // lookup.
      ConstraintLayout channelsAnimationContainer = ViewBindings.findChildViewById(rootView, id);
      if (channelsAnimationContainer == null) {
        break missingId;
      }

      id = R.id.channels_animation_view;
      LottieAnimationView channelsAnimationView = ViewBindings.findChildViewById(rootView, id);
      if (channelsAnimationView == null) {
        break missingId;
      }

      id = R.id.channels_bar;
      // The declared type is what the layout must provide for this id. If the layout has a view of
      // an incompatible class under this id, the lookup still finds it, and the assignment fails
      // with a ClassCastException instead of producing a null.
      ConstraintLayout channelsBar = ViewBindings.findChildViewById(rootView, id);
      if (channelsBar == null) {
        break missingId;
      }

      id = R.id.channels_bar_home;
      ConstraintLayout channelsBarHome = ViewBindings.findChildViewById(rootView, id);
      if (channelsBarHome == null) {
        break missingId;
      }

      id = R.id.channels_cancel_search_button;
      ImageButton channelsCancelSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (channelsCancelSearchButton == null) {
        break missingId;
      }

      id = R.id.channels_clear_connection_button;
      Button channelsClearConnectionButton = ViewBindings.findChildViewById(rootView, id);
      if (channelsClearConnectionButton == null) {
        break missingId;
      }

      id = R.id.channels_edit_id_search;
      TextInputEditText channelsEditIdSearch = ViewBindings.findChildViewById(rootView, id);
      if (channelsEditIdSearch == null) {
        break missingId;
      }

      id = R.id.channels_fake_bar;
      View channelsFakeBar = ViewBindings.findChildViewById(rootView, id);
      if (channelsFakeBar == null) {
        break missingId;
      }

      id = R.id.channels_group_back;
      ImageButton channelsGroupBack = ViewBindings.findChildViewById(rootView, id);
      if (channelsGroupBack == null) {
        break missingId;
      }

      id = R.id.channels_group_name;
      TextView channelsGroupName = ViewBindings.findChildViewById(rootView, id);
      if (channelsGroupName == null) {
        break missingId;
      }

      id = R.id.channels_group_navigation_bar;
      ConstraintLayout channelsGroupNavigationBar = ViewBindings.findChildViewById(rootView, id);
      if (channelsGroupNavigationBar == null) {
        break missingId;
      }

      id = R.id.channels_guideline;
      // A Guideline is a View, so it is found by the same descendant search as visible widgets.
      Guideline channelsGuideline = ViewBindings.findChildViewById(rootView, id);
      if (channelsGuideline == null) {
        break missingId;
      }

      id = R.id.channels_headline;
      TextView channelsHeadline = ViewBindings.findChildViewById(rootView, id);
      if (channelsHeadline == null) {
        break missingId;
      }

      id = R.id.channels_id_search_bar;
      LinearLayout channelsIdSearchBar = ViewBindings.findChildViewById(rootView, id);
      if (channelsIdSearchBar == null) {
        break missingId;
      }

      id = R.id.channels_input_id_search;
      TextInputLayout channelsInputIdSearch = ViewBindings.findChildViewById(rootView, id);
      if (channelsInputIdSearch == null) {
        break missingId;
      }

      id = R.id.channels_list_view;
      ListView channelsListView = ViewBindings.findChildViewById(rootView, id);
      if (channelsListView == null) {
        break missingId;
      }

      id = R.id.channels_list_view_container;
      NestedScrollView channelsListViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (channelsListViewContainer == null) {
        break missingId;
      }

      id = R.id.channels_logo;
      ImageView channelsLogo = ViewBindings.findChildViewById(rootView, id);
      if (channelsLogo == null) {
        break missingId;
      }

      // Lookups run in alphabetical order of id name. For example, if both channels_qr_button and
      // channels_status are missing, the exception names channels_qr_button, and only after that
      // is restored does a second run report channels_status.
      id = R.id.channels_qr_button;
      ImageButton channelsQrButton = ViewBindings.findChildViewById(rootView, id);
      if (channelsQrButton == null) {
        break missingId;
      }

      id = R.id.channels_retry_connection_button;
      Button channelsRetryConnectionButton = ViewBindings.findChildViewById(rootView, id);
      if (channelsRetryConnectionButton == null) {
        break missingId;
      }

      id = R.id.channels_search_navigation_bar;
      ConstraintLayout channelsSearchNavigationBar = ViewBindings.findChildViewById(rootView, id);
      if (channelsSearchNavigationBar == null) {
        break missingId;
      }

      id = R.id.channels_search_navigation_bar_title;
      TextView channelsSearchNavigationBarTitle = ViewBindings.findChildViewById(rootView, id);
      if (channelsSearchNavigationBarTitle == null) {
        break missingId;
      }

      id = R.id.channels_search_ui_container;
      ConstraintLayout channelsSearchUiContainer = ViewBindings.findChildViewById(rootView, id);
      if (channelsSearchUiContainer == null) {
        break missingId;
      }

      id = R.id.channels_search_ui_headline;
      TextView channelsSearchUiHeadline = ViewBindings.findChildViewById(rootView, id);
      if (channelsSearchUiHeadline == null) {
        break missingId;
      }

      id = R.id.channels_search_ui_shadow;
      View channelsSearchUiShadow = ViewBindings.findChildViewById(rootView, id);
      if (channelsSearchUiShadow == null) {
        break missingId;
      }

      id = R.id.channels_settings_button;
      ImageButton channelsSettingsButton = ViewBindings.findChildViewById(rootView, id);
      if (channelsSettingsButton == null) {
        break missingId;
      }

      id = R.id.channels_status;
      TextView channelsStatus = ViewBindings.findChildViewById(rootView, id);
      if (channelsStatus == null) {
        break missingId;
      }

      id = R.id.channels_status_hint;
      TextView channelsStatusHint = ViewBindings.findChildViewById(rootView, id);
      if (channelsStatusHint == null) {
        break missingId;
      }

      id = R.id.channels_status_link;
      Button channelsStatusLink = ViewBindings.findChildViewById(rootView, id);
      if (channelsStatusLink == null) {
        break missingId;
      }

      id = R.id.channels_status_link_qr_not_found;
      Button channelsStatusLinkQrNotFound = ViewBindings.findChildViewById(rootView, id);
      if (channelsStatusLinkQrNotFound == null) {
        break missingId;
      }

      id = R.id.channels_status_link_static_ip;
      Button channelsStatusLinkStaticIp = ViewBindings.findChildViewById(rootView, id);
      if (channelsStatusLinkStaticIp == null) {
        break missingId;
      }

      id = R.id.channels_status_searching;
      TextView channelsStatusSearching = ViewBindings.findChildViewById(rootView, id);
      if (channelsStatusSearching == null) {
        break missingId;
      }

      // This is the last lookup; once it passes, every local found by id is known to be non-null.
      id = R.id.channels_status_view;
      ConstraintLayout channelsStatusView = ViewBindings.findChildViewById(rootView, id);
      if (channelsStatusView == null) {
        break missingId;
      }

      // If the root is not a CoordinatorLayout, this cast throws a ClassCastException, even though
      // every lookup above succeeded.
      CoordinatorLayout channelsView = (CoordinatorLayout) rootView;

      // rootView is passed twice, once for getRoot and once as channelsView. Many parameters share
      // a type, such as ConstraintLayout, TextView or Button, so swapping two of them would still
      // compile but wire the wrong view into a field. The argument order must match the
      // constructor exactly.
      return new FragmentChannelsBinding((CoordinatorLayout) rootView, channelsAnimationContainer,
          channelsAnimationView, channelsBar, channelsBarHome, channelsCancelSearchButton,
          channelsClearConnectionButton, channelsEditIdSearch, channelsFakeBar, channelsGroupBack,
          channelsGroupName, channelsGroupNavigationBar, channelsGuideline, channelsHeadline,
          channelsIdSearchBar, channelsInputIdSearch, channelsListView, channelsListViewContainer,
          channelsLogo, channelsQrButton, channelsRetryConnectionButton,
          channelsSearchNavigationBar, channelsSearchNavigationBarTitle, channelsSearchUiContainer,
          channelsSearchUiHeadline, channelsSearchUiShadow, channelsSettingsButton, channelsStatus,
          channelsStatusHint, channelsStatusLink, channelsStatusLinkQrNotFound,
          channelsStatusLinkStaticIp, channelsStatusSearching, channelsStatusView, channelsView);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full
    // package:type/entry name, so the message shows a readable id instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never see a partly filled binding. The
    // message ends with a name such as ...:id/channels_status.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
