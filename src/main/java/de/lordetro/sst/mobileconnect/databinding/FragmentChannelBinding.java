/*
 * Holds typed references to the views of the fragment_channel layout, so callers reach them
 * through fields instead of repeated id lookups. A caller either inflates the layout through one
 * of the two inflate overloads, which both end in bind, or passes an already inflated root
 * straight to bind. bind resolves each child id in a fixed order and builds the instance only when
 * all of them are found. The first id with no matching view ends the lookup with a
 * NullPointerException carrying that id's resource name. Once built, every field is final and
 * points into the single view tree that getRoot returns.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.lordetro.sst.mobileconnect.R;

/**
 * A view binding class for the fragment_channel layout.
 */
public final class FragmentChannelBinding implements ViewBinding {
  /**
   * Top of the inflated tree. bind casts the view it receives to CoordinatorLayout, so a root of
   * any other class fails there with a ClassCastException.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * Each view field is typed by the class bind expects. The generic lookup result is cast on
   * assignment in bind, so a layout view of a different class throws ClassCastException there
   * rather than later at use.
   */
  @NonNull
  public final ConstraintLayout channelAlButton;

  @NonNull
  public final TextView channelAlHeadline;

  @NonNull
  public final ImageView channelAlIcon;

  @NonNull
  public final ImageView channelAlWaveform;

  /**
   * A view for autoplay popup cancel button.
   */
  @NonNull
  public final ImageButton channelAutoplayCancel;

  /**
   * A view for autoplay popup check button.
   */
  @NonNull
  public final ImageButton channelAutoplayCheck;

  /**
   * A view for autoplay popup.
   */
  @NonNull
  public final ConstraintLayout channelAutoplayPopup;

  /**
   * Looked up and null-checked like its neighbours, but typed as a plain View, so only View
   * methods are reachable without a cast.
   */
  @NonNull
  public final View channelAutoplayPopupExtraSpace;

  /**
   * A view for autoplay popup text.
   */
  @NonNull
  public final TextView channelAutoplayText;

  /**
   * A view for autoplay popup title.
   */
  @NonNull
  public final TextView channelAutoplayTitle;

  @NonNull
  public final ImageButton channelBackButton;

  @NonNull
  public final ConstraintLayout channelBar;

  /**
   * Also typed as a plain View; bind still requires it to exist under its id.
   */
  @NonNull
  public final View channelClickBlocker;

  /**
   * Same object as rootView. bind assigns the cast root here instead of searching for a child, so
   * no missing-id check applies to this field.
   */
  @NonNull
  public final CoordinatorLayout channelContainer;

  @NonNull
  public final LinearLayout channelFeatureContainer;

  @NonNull
  public final TextView channelName;

  @NonNull
  public final ScrollView channelScrollView;

  @NonNull
  public final ConstraintLayout channelUplinkButton;

  @NonNull
  public final TextView channelUplinkHeadline;

  @NonNull
  public final ImageView channelUplinkIcon;

  @NonNull
  public final TextView channelUplinkText;

  @NonNull
  public final ImageView channelUplinkWaveform;

  /**
   * Private, so instances come only from bind, after every child view has passed its null check.
   */
  private FragmentChannelBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ConstraintLayout channelAlButton, @NonNull TextView channelAlHeadline,
      @NonNull ImageView channelAlIcon, @NonNull ImageView channelAlWaveform,
      @NonNull ImageButton channelAutoplayCancel, @NonNull ImageButton channelAutoplayCheck,
      @NonNull ConstraintLayout channelAutoplayPopup,
      @NonNull View channelAutoplayPopupExtraSpace, @NonNull TextView channelAutoplayText,
      @NonNull TextView channelAutoplayTitle, @NonNull ImageButton channelBackButton,
      @NonNull ConstraintLayout channelBar, @NonNull View channelClickBlocker,
      @NonNull CoordinatorLayout channelContainer,
      @NonNull LinearLayout channelFeatureContainer, @NonNull TextView channelName,
      @NonNull ScrollView channelScrollView, @NonNull ConstraintLayout channelUplinkButton,
      @NonNull TextView channelUplinkHeadline, @NonNull ImageView channelUplinkIcon,
      @NonNull TextView channelUplinkText, @NonNull ImageView channelUplinkWaveform) {
    // Plain assignments with no checks of their own; the non-null guarantee on each field depends
    // entirely on bind.
    this.rootView = rootView;
    this.channelAlButton = channelAlButton;
    this.channelAlHeadline = channelAlHeadline;
    this.channelAlIcon = channelAlIcon;
    this.channelAlWaveform = channelAlWaveform;
    this.channelAutoplayCancel = channelAutoplayCancel;
    this.channelAutoplayCheck = channelAutoplayCheck;
    this.channelAutoplayPopup = channelAutoplayPopup;
    this.channelAutoplayPopupExtraSpace = channelAutoplayPopupExtraSpace;
    this.channelAutoplayText = channelAutoplayText;
    this.channelAutoplayTitle = channelAutoplayTitle;
    this.channelBackButton = channelBackButton;
    this.channelBar = channelBar;
    this.channelClickBlocker = channelClickBlocker;
    this.channelContainer = channelContainer;
    this.channelFeatureContainer = channelFeatureContainer;
    this.channelName = channelName;
    this.channelScrollView = channelScrollView;
    this.channelUplinkButton = channelUplinkButton;
    this.channelUplinkHeadline = channelUplinkHeadline;
    this.channelUplinkIcon = channelUplinkIcon;
    this.channelUplinkText = channelUplinkText;
    this.channelUplinkWaveform = channelUplinkWaveform;
  }

  /**
   * Satisfies ViewBinding with the concrete root type, sparing callers a cast; this is the same
   * object as channelContainer.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attachment.
   */
  @NonNull
  public static FragmentChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so that inflate returns the layout's own root rather than the parent;
    // bind needs that root to cast and search it. Attaching, when requested, is done separately
    // below.
    View root = inflater.inflate(R.layout.fragment_channel, parent, false);
    // parent is marked nullable, yet a true flag combined with a null parent throws
    // NullPointerException on this call.
    if (attachToParent) {
      parent.addView(root);
    }
    // The inflated root is handed to bind, which fails if the inflated layout lacks any required
    // id.
    return bind(root);
  }

  /**
   * Accepts a root that was inflated elsewhere; it must be a CoordinatorLayout containing every
   * required child id, or this method throws.
   */
  @NonNull
  public static FragmentChannelBinding bind(@NonNull View rootView) {
    // Each lookup breaks out of the block with the id of the first missing view.
    int id;
    // The labeled block lets every failed lookup jump to one shared error path. Falling out of the
    // block normally cannot happen, because its last statement returns.
    missingId: {
      id = R.id.channel_al_button;
      ConstraintLayout channelAlButton = ViewBindings.findChildViewById(rootView, id);
      if (channelAlButton == null) {
        break missingId;
      }

      id = R.id.channel_al_headline;
      TextView channelAlHeadline = ViewBindings.findChildViewById(rootView, id);
      if (channelAlHeadline == null) {
        break missingId;
      }

      id = R.id.channel_al_icon;
      ImageView channelAlIcon = ViewBindings.findChildViewById(rootView, id);
      if (channelAlIcon == null) {
        break missingId;
      }

      id = R.id.channel_al_waveform;
      ImageView channelAlWaveform = ViewBindings.findChildViewById(rootView, id);
      if (channelAlWaveform == null) {
        break missingId;
      }

      id = R.id.channel_autoplay_cancel;
      ImageButton channelAutoplayCancel = ViewBindings.findChildViewById(rootView, id);
      if (channelAutoplayCancel == null) {
        break missingId;
      }

      id = R.id.channel_autoplay_check;
      ImageButton channelAutoplayCheck = ViewBindings.findChildViewById(rootView, id);
      if (channelAutoplayCheck == null) {
        break missingId;
      }

      id = R.id.channel_autoplay_popup;
      ConstraintLayout channelAutoplayPopup = ViewBindings.findChildViewById(rootView, id);
      if (channelAutoplayPopup == null) {
        break missingId;
      }

      id = R.id.channel_autoplay_popup_extra_space;
      View channelAutoplayPopupExtraSpace = ViewBindings.findChildViewById(rootView, id);
      if (channelAutoplayPopupExtraSpace == null) {
        break missingId;
      }

      id = R.id.channel_autoplay_text;
      TextView channelAutoplayText = ViewBindings.findChildViewById(rootView, id);
      if (channelAutoplayText == null) {
        break missingId;
      }

      id = R.id.channel_autoplay_title;
      TextView channelAutoplayTitle = ViewBindings.findChildViewById(rootView, id);
      if (channelAutoplayTitle == null) {
        break missingId;
      }

      id = R.id.channel_back_button;
      ImageButton channelBackButton = ViewBindings.findChildViewById(rootView, id);
      if (channelBackButton == null) {
        break missingId;
      }

      id = R.id.channel_bar;
      ConstraintLayout channelBar = ViewBindings.findChildViewById(rootView, id);
      if (channelBar == null) {
        break missingId;
      }

      id = R.id.channel_click_blocker;
      View channelClickBlocker = ViewBindings.findChildViewById(rootView, id);
      if (channelClickBlocker == null) {
        break missingId;
      }

      // Reuses the root itself instead of searching by id. This is the one step that can fail with
      // a ClassCastException instead of the missing-view error, and only after the earlier lookups
      // have succeeded.
      CoordinatorLayout channelContainer = (CoordinatorLayout) rootView;

      id = R.id.channel_feature_container;
      LinearLayout channelFeatureContainer = ViewBindings.findChildViewById(rootView, id);
      if (channelFeatureContainer == null) {
        break missingId;
      }

      id = R.id.channel_name;
      TextView channelName = ViewBindings.findChildViewById(rootView, id);
      if (channelName == null) {
        break missingId;
      }

      id = R.id.channel_scroll_view;
      ScrollView channelScrollView = ViewBindings.findChildViewById(rootView, id);
      if (channelScrollView == null) {
        break missingId;
      }

      id = R.id.channel_uplink_button;
      ConstraintLayout channelUplinkButton = ViewBindings.findChildViewById(rootView, id);
      if (channelUplinkButton == null) {
        break missingId;
      }

      id = R.id.channel_uplink_headline;
      TextView channelUplinkHeadline = ViewBindings.findChildViewById(rootView, id);
      if (channelUplinkHeadline == null) {
        break missingId;
      }

      id = R.id.channel_uplink_icon;
      ImageView channelUplinkIcon = ViewBindings.findChildViewById(rootView, id);
      if (channelUplinkIcon == null) {
        break missingId;
      }

      id = R.id.channel_uplink_text;
      TextView channelUplinkText = ViewBindings.findChildViewById(rootView, id);
      if (channelUplinkText == null) {
        break missingId;
      }

      id = R.id.channel_uplink_waveform;
      ImageView channelUplinkWaveform = ViewBindings.findChildViewById(rootView, id);
      if (channelUplinkWaveform == null) {
        break missingId;
      }

      // Reached only when all lookups returned non-null views. The root is cast a second time for
      // the rootView parameter, so rootView and channelContainer refer to the same object.
      return new FragmentChannelBinding((CoordinatorLayout) rootView, channelAlButton,
          channelAlHeadline, channelAlIcon, channelAlWaveform, channelAutoplayCancel,
          channelAutoplayCheck, channelAutoplayPopup, channelAutoplayPopupExtraSpace,
          channelAutoplayText, channelAutoplayTitle, channelBackButton, channelBar,
          channelClickBlocker, channelContainer, channelFeatureContainer, channelName,
          channelScrollView, channelUplinkButton, channelUplinkHeadline, channelUplinkIcon,
          channelUplinkText, channelUplinkWaveform);
    }
    // id still holds the last value assigned before the break, which is the first missing view.
    // For example, if the first twelve views resolve and channel_click_blocker is absent, id
    // equals R.id.channel_click_blocker, and its full resource name is looked up for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as a NullPointerException, not a resource exception, with the resolved name
    // appended to the fixed prefix.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
