/*
 * Binds the feed_fullscreen layout to typed fields: a ConstraintLayout root holding a navigation
 * LinearLayout and a FeedWebView from the app's ui package. inflate creates the tree and hands its
 * root to bind. bind finds both children by id and either builds the binding or throws
 * NullPointerException naming the first id it could not find.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.lordetro.sst.mobileconnect.R;
import de.lordetro.sst.mobileconnect.ui.FeedWebView;

public final class FeedFullscreenBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout feedFullscreenNavigation;

  /**
   * The findChildViewById result is assigned to this type. A view with this id that is not a
   * FeedWebView therefore throws ClassCastException in bind.
   */
  @NonNull
  public final FeedWebView feedFullscreenWebView;

  private FeedFullscreenBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout feedFullscreenNavigation,
      @NonNull FeedWebView feedFullscreenWebView) {
    this.rootView = rootView;
    this.feedFullscreenNavigation = feedFullscreenNavigation;
    this.feedFullscreenWebView = feedFullscreenWebView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FeedFullscreenBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FeedFullscreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params, and attaching happens next. Passing true with a null
    // parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.feed_fullscreen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FeedFullscreenBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // Navigation is looked up first, so if both children are missing the message names
    // feed_fullscreen_navigation.
    missingId: {
      id = R.id.feed_fullscreen_navigation;
      LinearLayout feedFullscreenNavigation = ViewBindings.findChildViewById(rootView, id);
      if (feedFullscreenNavigation == null) {
        break missingId;
      }

      id = R.id.feed_fullscreen_web_view;
      FeedWebView feedFullscreenWebView = ViewBindings.findChildViewById(rootView, id);
      if (feedFullscreenWebView == null) {
        break missingId;
      }

      return new FeedFullscreenBinding((ConstraintLayout) rootView, feedFullscreenNavigation,
          feedFullscreenWebView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
