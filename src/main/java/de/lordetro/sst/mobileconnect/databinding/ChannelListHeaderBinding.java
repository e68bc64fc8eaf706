/*
 * Binds the channel_list_header layout to typed view fields. The inflate overloads inflate the
 * layout, optionally attach it to a parent, then hand the root to bind. bind looks up each
 * required child by id and either returns a binding holding all of them or throws a
 * NullPointerException naming the first id it could not find. The root view serves as both
 * rootView and channelsListHeaderContainer.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.lordetro.sst.mobileconnect.R;
import de.lordetro.sst.mobileconnect.ui.NoAnimationLayout;

public final class ChannelListHeaderBinding implements ViewBinding {
  @NonNull
  private final NoAnimationLayout rootView;

  /**
   * Same object as rootView; bind casts the root once and passes it for both.
   */
  @NonNull
  public final NoAnimationLayout channelsListHeaderContainer;

  @NonNull
  public final TextView channelsListHeaderText;

  @NonNull
  public final ImageView channelsListHeaderWave;

  @NonNull
  public final View searchUiBlocker;

  private ChannelListHeaderBinding(@NonNull NoAnimationLayout rootView,
                                   @NonNull NoAnimationLayout channelsListHeaderContainer,
                                   @NonNull TextView channelsListHeaderText,
                                   @NonNull ImageView channelsListHeaderWave,
                                   @NonNull View searchUiBlocker) {
    this.rootView = rootView;
    this.channelsListHeaderContainer = channelsListHeaderContainer;
    this.channelsListHeaderText = channelsListHeaderText;
    this.channelsListHeaderWave = channelsListHeaderWave;
    this.searchUiBlocker = searchUiBlocker;
  }

  @NonNull
  @Override
  public NoAnimationLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelListHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelListHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with parent but attachToRoot false, so parent only supplies layout params and the
    // call returns the layout's own root; attaching, if asked for, happens next via addView, which
    // then needs a non-null parent.
    View root = inflater.inflate(R.layout.channel_list_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelListHeaderBinding bind(@NonNull View rootView) {
    // The cast runs before any lookup, so a root that is not a NoAnimationLayout throws
    // ClassCastException instead of the missing-id error.
    NoAnimationLayout channelsListHeaderContainer = (NoAnimationLayout) rootView;

    // Holds the id of the lookup in progress, so after a break it still names the view that was
    // missing.
    int id;
    missingId: {
      id = R.id.channels_list_header_text;
      // findChildViewById searches below rootView, and its generic result is cast to TextView on
      // assignment, so a view of another type with this id throws ClassCastException.
      TextView channelsListHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (channelsListHeaderText == null) {
        break missingId;
      }

      id = R.id.channels_list_header_wave;
      ImageView channelsListHeaderWave = ViewBindings.findChildViewById(rootView, id);
      if (channelsListHeaderWave == null) {
        break missingId;
      }

      // Checked last; if text and wave are both absent, only the text's id is reported because its
      // check comes first.
      id = R.id.search_ui_blocker;
      View searchUiBlocker = ViewBindings.findChildViewById(rootView, id);
      if (searchUiBlocker == null) {
        break missingId;
      }

      return new ChannelListHeaderBinding((NoAnimationLayout) rootView, channelsListHeaderContainer,
          channelsListHeaderText, channelsListHeaderWave, searchUiBlocker);
    }
    // For example, a missing wave image leaves the block with id set to channels_list_header_wave,
    // so the message ends with that resource name in package:id/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
