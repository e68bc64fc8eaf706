/*
 * Binds the channel_player_sheet layout to typed fields for the views of a player sheet, covering
 * its expanded and collapsed controls, feed containers, grid, volume controls and waveform
 * TextureView. inflate inflates the layout and passes its root to bind. bind resolves twenty-one
 * children by id in a fixed order and only then builds the binding. If any lookup returns null,
 * bind leaves the labeled block at that point and throws a NullPointerException naming that id, so
 * the constructor is never called with a missing view.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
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
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.lordetro.sst.mobileconnect.R;

public final class ChannelPlayerSheetBinding implements ViewBinding {
  /**
   * Set to the same ConstraintLayout as playerSheet; getRoot returns this one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Refers to the inflated root itself, not to a child found by id.
   */
  @NonNull
  public final ConstraintLayout playerSheet;

  @NonNull
  public final ImageButton playerSheetArrow;

  @NonNull
  public final ConstraintLayout playerSheetBar;

  @NonNull
  public final ImageButton playerSheetCaptionsButton;

  /**
   * The collapsed and expanded text views are found by different ids, so each is a separate view
   * and must be updated on its own.
   */
  @NonNull
  public final TextView playerSheetChannelIdCollapsed;

  @NonNull
  public final TextView playerSheetChannelTitle;

  @NonNull
  public final TextView playerSheetChannelTitleCollapsed;

  /**
   * Declared as Button, so the view found under player_sheet_expander must be a Button or a
   * subclass, else the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final Button playerSheetExpander;

  @NonNull
  public final ImageButton playerSheetFeedBackButton;

  @NonNull
  public final ImageButton playerSheetFeedFullscreenButton;

  @NonNull
  public final LinearLayout playerSheetFeedListContainer;

  @NonNull
  public final ListView playerSheetFeedListView;

  @NonNull
  public final LinearLayout playerSheetFeedNavigation;

  @NonNull
  public final ConstraintLayout playerSheetFeedWebContainer;

  @NonNull
  public final ImageView playerSheetGrid;

  @NonNull
  public final ConstraintLayout playerSheetGridContainer;

  /**
   * This and playerSheetPlayPauseButtonCollapsed come from two different ids and are two separate
   * buttons.
   */
  @NonNull
  public final ImageButton playerSheetPlayPauseButton;

  @NonNull
  public final ImageButton playerSheetPlayPauseButtonCollapsed;

  /**
   * Volume1 and Volume3 are two distinct required ImageViews; this binding has no field between
   * them.
   */
  @NonNull
  public final ImageView playerSheetVolume1;

  @NonNull
  public final ImageView playerSheetVolume3;

  /**
   * The view found under player_sheet_volume_slider must be an AppCompatSeekBar or a subclass,
   * else the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final AppCompatSeekBar playerSheetVolumeSlider;

  @NonNull
  public final TextureView playerSheetWaveformAnim;

  /**
   * Private, so instances come only from bind, which has checked every argument for null. Many
   * parameters share a type, so the compiler cannot catch two same-typed arguments passed in
   * swapped order.
   */
  private ChannelPlayerSheetBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout playerSheet, @NonNull ImageButton playerSheetArrow,
      @NonNull ConstraintLayout playerSheetBar, @NonNull ImageButton playerSheetCaptionsButton,
      @NonNull TextView playerSheetChannelIdCollapsed, @NonNull TextView playerSheetChannelTitle,
      @NonNull TextView playerSheetChannelTitleCollapsed, @NonNull Button playerSheetExpander,
      @NonNull ImageButton playerSheetFeedBackButton,
      @NonNull ImageButton playerSheetFeedFullscreenButton,
      @NonNull LinearLayout playerSheetFeedListContainer, @NonNull ListView playerSheetFeedListView,
      @NonNull LinearLayout playerSheetFeedNavigation,
      @NonNull ConstraintLayout playerSheetFeedWebContainer, @NonNull ImageView playerSheetGrid,
      @NonNull ConstraintLayout playerSheetGridContainer,
      @NonNull ImageButton playerSheetPlayPauseButton,
      @NonNull ImageButton playerSheetPlayPauseButtonCollapsed,
      @NonNull ImageView playerSheetVolume1, @NonNull ImageView playerSheetVolume3,
      @NonNull AppCompatSeekBar playerSheetVolumeSlider,
      @NonNull TextureView playerSheetWaveformAnim) {
    this.rootView = rootView;
    this.playerSheet = playerSheet;
    this.playerSheetArrow = playerSheetArrow;
    this.playerSheetBar = playerSheetBar;
    this.playerSheetCaptionsButton = playerSheetCaptionsButton;
    this.playerSheetChannelIdCollapsed = playerSheetChannelIdCollapsed;
    this.playerSheetChannelTitle = playerSheetChannelTitle;
    this.playerSheetChannelTitleCollapsed = playerSheetChannelTitleCollapsed;
    this.playerSheetExpander = playerSheetExpander;
    this.playerSheetFeedBackButton = playerSheetFeedBackButton;
    this.playerSheetFeedFullscreenButton = playerSheetFeedFullscreenButton;
    this.playerSheetFeedListContainer = playerSheetFeedListContainer;
    this.playerSheetFeedListView = playerSheetFeedListView;
    this.playerSheetFeedNavigation = playerSheetFeedNavigation;
    this.playerSheetFeedWebContainer = playerSheetFeedWebContainer;
    this.playerSheetGrid = playerSheetGrid;
    this.playerSheetGridContainer = playerSheetGridContainer;
    this.playerSheetPlayPauseButton = playerSheetPlayPauseButton;
    this.playerSheetPlayPauseButtonCollapsed = playerSheetPlayPauseButtonCollapsed;
    this.playerSheetVolume1 = playerSheetVolume1;
    this.playerSheetVolume3 = playerSheetVolume3;
    this.playerSheetVolumeSlider = playerSheetVolumeSlider;
    this.playerSheetWaveformAnim = playerSheetWaveformAnim;
  }

  @NonNull
  @Override
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChannelPlayerSheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChannelPlayerSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here, and the inflated layout root is returned; attaching
    // happens through addView below.
    View root = inflater.inflate(R.layout.channel_player_sheet, parent, false);
    // With attachToParent true and a null parent, addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChannelPlayerSheetBinding bind(@NonNull View rootView) {
    // The cast runs before any lookup, so a root that is not a ConstraintLayout throws
    // ClassCastException rather than the missing-id error.
    ConstraintLayout playerSheet = (ConstraintLayout) rootView;

    // Keeps the id of the current lookup so the code after the labeled block can report which view
    // was missing.
    int id;
    missingId: {
      // Lookups run in the order below; when several ids are absent, only the first in this order
      // is reported.
      id = R.id.player_sheet_arrow;
      // findChildViewById searches below rootView, so the root's own id is never matched here; its
      // generic result is cast to the declared type on assignment.
      ImageButton playerSheetArrow = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetArrow == null) {
        break missingId;
      }

      id = R.id.player_sheet_bar;
      ConstraintLayout playerSheetBar = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetBar == null) {
        break missingId;
      }

      id = R.id.player_sheet_captions_button;
      ImageButton playerSheetCaptionsButton = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetCaptionsButton == null) {
        break missingId;
      }

      id = R.id.player_sheet_channel_id_collapsed;
      TextView playerSheetChannelIdCollapsed = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetChannelIdCollapsed == null) {
        break missingId;
      }

      id = R.id.player_sheet_channel_title;
      TextView playerSheetChannelTitle = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetChannelTitle == null) {
        break missingId;
      }

      id = R.id.player_sheet_channel_title_collapsed;
      TextView playerSheetChannelTitleCollapsed = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetChannelTitleCollapsed == null) {
        break missingId;
      }

      id = R.id.player_sheet_expander;
      Button playerSheetExpander = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetExpander == null) {
        break missingId;
      }

      id = R.id.player_sheet_feed_back_button;
      ImageButton playerSheetFeedBackButton = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetFeedBackButton == null) {
        break missingId;
      }

      id = R.id.player_sheet_feed_fullscreen_button;
      ImageButton playerSheetFeedFullscreenButton = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetFeedFullscreenButton == null) {
        break missingId;
      }

      id = R.id.player_sheet_feed_list_container;
      LinearLayout playerSheetFeedListContainer = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetFeedListContainer == null) {
        break missingId;
      }

      // A ListView rather than a RecyclerView, so code that fills it must work through ListView's
      // adapter API.
      id = R.id.player_sheet_feed_list_view;
      ListView playerSheetFeedListView = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetFeedListView == null) {
        break missingId;
      }

      id = R.id.player_sheet_feed_navigation;
      LinearLayout playerSheetFeedNavigation = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetFeedNavigation == null) {
        break missingId;
      }

      id = R.id.player_sheet_feed_web_container;
      ConstraintLayout playerSheetFeedWebContainer = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetFeedWebContainer == null) {
        break missingId;
      }

      id = R.id.player_sheet_grid;
      ImageView playerSheetGrid = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetGrid == null) {
        break missingId;
      }

      id = R.id.player_sheet_grid_container;
      ConstraintLayout playerSheetGridContainer = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetGridContainer == null) {
        break missingId;
      }

      id = R.id.player_sheet_play_pause_button;
      ImageButton playerSheetPlayPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetPlayPauseButton == null) {
        break missingId;
      }

      id = R.id.player_sheet_play_pause_button_collapsed;
      ImageButton playerSheetPlayPauseButtonCollapsed = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetPlayPauseButtonCollapsed == null) {
        break missingId;
      }

      id = R.id.player_sheet_volume_1;
      ImageView playerSheetVolume1 = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetVolume1 == null) {
        break missingId;
      }

      id = R.id.player_sheet_volume_3;
      ImageView playerSheetVolume3 = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetVolume3 == null) {
        break missingId;
      }

      id = R.id.player_sheet_volume_slider;
      AppCompatSeekBar playerSheetVolumeSlider = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetVolumeSlider == null) {
        break missingId;
      }

      // Last lookup; reaching the constructor below means all twenty-one views were found.
      id = R.id.player_sheet_waveform_anim;
      TextureView playerSheetWaveformAnim = ViewBindings.findChildViewById(rootView, id);
      if (playerSheetWaveformAnim == null) {
        break missingId;
      }

      // Argument order must match the constructor's parameter order exactly; rootView is passed
      // twice, once cast for the root slot and once as playerSheet.
      return new ChannelPlayerSheetBinding((ConstraintLayout) rootView, playerSheet,
          playerSheetArrow, playerSheetBar, playerSheetCaptionsButton,
          playerSheetChannelIdCollapsed, playerSheetChannelTitle, playerSheetChannelTitleCollapsed,
          playerSheetExpander, playerSheetFeedBackButton, playerSheetFeedFullscreenButton,
          playerSheetFeedListContainer, playerSheetFeedListView, playerSheetFeedNavigation,
          playerSheetFeedWebContainer, playerSheetGrid, playerSheetGridContainer,
          playerSheetPlayPauseButton, playerSheetPlayPauseButtonCollapsed, playerSheetVolume1,
          playerSheetVolume3, playerSheetVolumeSlider, playerSheetWaveformAnim);
    }
    // Reached only via break; getResourceName turns the stored int id into a package:id/entry
    // string, for example one ending in player_sheet_grid when that view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
