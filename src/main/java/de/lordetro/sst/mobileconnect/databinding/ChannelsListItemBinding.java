/*
 * Binds the channels_list_item layout, a ConstraintLayout root holding two LinearLayouts and two
 * TextViews. inflate inflates it and hands the root to bind. bind looks up the four required
 * children by id and builds the binding only when all are found. Otherwise it throws a
 * NullPointerException with the missing view's resource name.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.lordetro.sst.mobileconnect.R;

public final class ChannelsListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as LinearLayout, so callers get LinearLayout methods here, not those of a Button.
   */
  @NonNull
  public final LinearLayout channelsListItemButton;

  /**
   * Same object as rootView.
   */
  @NonNull
  public final ConstraintLayout channelsListItemContainer;

  @NonNull
  public final LinearLayout channelsListItemFeaturesContainer;

  @NonNull
  public final TextView channelsListItemId;

  @NonNull
  public final TextView channelsListItemText;

  private ChannelsListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout channelsListItemButton,
      @NonNull ConstraintLayout channelsListItemContainer,
      @NonNull LinearLayout channelsListItemFeaturesContainer, @NonNull TextView channelsListItemId,
      @NonNull TextView channelsListItemText) {
    this.rootView = rootView;
    this.channelsListItemButton = channelsListItemButton;
    this.channelsListItemContainer = channelsListItemContainer;
    this.channelsListItemFeaturesContainer = channelsListItemFeaturesContainer;
    this.channelsListItemId = channelsListItemId;
    this.channelsListItemText = channelsListItemText;
  }

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelsListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelsListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params; addView below attaches the root when asked, which needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.channels_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelsListItemBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress so the error after the labeled block names the
    // missing view.
    int id;
    missingId: {
      id = R.id.channels_list_item_button;
      LinearLayout channelsListItemButton = ViewBindings.findChildViewById(rootView, id);
      if (channelsListItemButton == null) {
        break missingId;
      }

      // Unlike the other bindings here, the root cast comes after the first lookup, so a missing
      // channels_list_item_button is reported before a wrong root type could raise
      // ClassCastException.
      ConstraintLayout channelsListItemContainer = (ConstraintLayout) rootView;

      id = R.id.channels_list_item_features_container;
      LinearLayout channelsListItemFeaturesContainer = ViewBindings.findChildViewById(rootView, id);
      if (channelsListItemFeaturesContainer == null) {
        break missingId;
      }

      // Ids are checked in this order, so if both text views are absent only channels_list_item_id
      // is named.
      id = R.id.channels_list_item_id;
      TextView channelsListItemId = ViewBindings.findChildViewById(rootView, id);
      if (channelsListItemId == null) {
        break missingId;
      }

      id = R.id.channels_list_item_text;
      TextView channelsListItemText = ViewBindings.findChildViewById(rootView, id);
      if (channelsListItemText == null) {
        break missingId;
      }

      // Every argument here is non-null, since each failed lookup left the block early.
      return new ChannelsListItemBinding((ConstraintLayout) rootView, channelsListItemButton,
          channelsListItemContainer, channelsListItemFeaturesContainer, channelsListItemId,
          channelsListItemText);
    }
    // Reached only after a break, with id naming the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
