/*
 * Binds one channel_player_sheet_feed_list_item layout, a ConstraintLayout root that holds an
 * image and a text view. inflate inflates the layout and passes its root to bind. bind finds both
 * children by id and returns the binding, or throws a NullPointerException naming the first id it
 * could not find.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.lordetro.sst.mobileconnect.R;

public final class ChannelPlayerSheetFeedListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView, cast from the root in bind.
   */
  @NonNull
  public final ConstraintLayout feedListItemContainer;

  @NonNull
  public final ImageView feedListItemImage;

  @NonNull
  public final TextView feedListItemText;

  private ChannelPlayerSheetFeedListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout feedListItemContainer, @NonNull ImageView feedListItemImage,
      @NonNull TextView feedListItemText) {
    this.rootView = rootView;
    this.feedListItemContainer = feedListItemContainer;
    this.feedListItemImage = feedListItemImage;
    this.feedListItemText = feedListItemText;
  }

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelPlayerSheetFeedListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelPlayerSheetFeedListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attaching happens via addView when attachToParent
    // is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.channel_player_sheet_feed_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelPlayerSheetFeedListItemBinding bind(@NonNull View rootView) {
    // Cast before the lookups, so a root of another type fails with ClassCastException before any
    // missing-id check.
    ConstraintLayout feedListItemContainer = (ConstraintLayout) rootView;

    // Keeps the id being tried: if feed_list_item_image is found but feed_list_item_text is not,
    // id holds the text's id when the block is left.
    int id;
    missingId: {
      id = R.id.feed_list_item_image;
      ImageView feedListItemImage = ViewBindings.findChildViewById(rootView, id);
      if (feedListItemImage == null) {
        break missingId;
      }

      id = R.id.feed_list_item_text;
      TextView feedListItemText = ViewBindings.findChildViewById(rootView, id);
      if (feedListItemText == null) {
        break missingId;
      }

      return new ChannelPlayerSheetFeedListItemBinding((ConstraintLayout) rootView,
          feedListItemContainer, feedListItemImage, feedListItemText);
    }
    // Only reached by break; the message carries the resource name of the id stored last.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
