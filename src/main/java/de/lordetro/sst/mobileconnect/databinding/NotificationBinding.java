/*
 * Gives typed access to the four required child views of the notification layout under its
 * RelativeLayout root. inflate creates the layout and hands it to bind, which finds each child by
 * id in turn and either returns a binding holding all of them or throws a NullPointerException
 * naming the first missing id.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.lordetro.sst.mobileconnect.R;

public final class NotificationBinding implements ViewBinding {
    /**
     * Returned by getRoot; no public field repeats the root.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final TextView notificationChannelName;

    @NonNull
    public final TextView notificationGroupName;

    @NonNull
    public final ImageButton notificationPlayButton;

    @NonNull
    public final ImageView notificationWaveform;

    private NotificationBinding(@NonNull RelativeLayout rootView,
        @NonNull TextView notificationChannelName, @NonNull TextView notificationGroupName,
        @NonNull ImageButton notificationPlayButton, @NonNull ImageView notificationWaveform) {
      this.rootView = rootView;
      this.notificationChannelName = notificationChannelName;
      this.notificationGroupName = notificationGroupName;
      this.notificationPlayButton = notificationPlayButton;
      this.notificationWaveform = notificationWaveform;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
      return rootView;
    }

    @NonNull
    public static NotificationBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
    }

    @NonNull
    public static NotificationBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
      // Inflated with attachToRoot false so bind receives the layout's own root; with
      // attachToParent true, parent must be non-null.
      View root = inflater.inflate(R.layout.notification, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
    }

    @NonNull
    public static NotificationBinding bind(@NonNull View rootView) {
      int id;
      // id tracks the lookup in progress, so if, say, notification_play_button is absent, the
      // break leaves id at that value and the exception below names it.
      missingId: {
        id = R.id.notification_channel_name;
        TextView notificationChannelName = ViewBindings.findChildViewById(rootView, id);
        if (notificationChannelName == null) {
          break missingId;
        }

        id = R.id.notification_group_name;
        TextView notificationGroupName = ViewBindings.findChildViewById(rootView, id);
        if (notificationGroupName == null) {
          break missingId;
        }

        id = R.id.notification_play_button;
        ImageButton notificationPlayButton = ViewBindings.findChildViewById(rootView, id);
        if (notificationPlayButton == null) {
          break missingId;
        }

        id = R.id.notification_waveform;
        ImageView notificationWaveform = ViewBindings.findChildViewById(rootView, id);
        if (notificationWaveform == null) {
          break missingId;
        }

        // The cast requires a RelativeLayout root and throws ClassCastException otherwise; it runs
        // only after all four lookups succeeded.
        return new NotificationBinding((RelativeLayout) rootView, notificationChannelName,
            notificationGroupName, notificationPlayButton, notificationWaveform);
      }
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
