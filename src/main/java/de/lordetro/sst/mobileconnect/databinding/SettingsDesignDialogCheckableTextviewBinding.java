/*
 * Wraps the settings_design_dialog_checkable_textview layout, whose single CheckedTextView is both
 * the root and the only bound view, so binding needs no child lookups.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import de.lordetro.sst.mobileconnect.R;

public final class SettingsDesignDialogCheckableTextviewBinding implements ViewBinding {
    @NonNull
    private final CheckedTextView rootView;

    /**
     * Always the same object as the root returned by getRoot.
     */
    @NonNull
    public final CheckedTextView text1;

    private SettingsDesignDialogCheckableTextviewBinding(@NonNull CheckedTextView rootView,
        @NonNull CheckedTextView text1) {
      this.rootView = rootView;
      this.text1 = text1;
    }

    @Override
    @NonNull
    public CheckedTextView getRoot() {
      return rootView;
    }

    @NonNull
    public static SettingsDesignDialogCheckableTextviewBinding inflate(
        @NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
    }

    @NonNull
    public static SettingsDesignDialogCheckableTextviewBinding inflate(
        @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
      View root = inflater.inflate(R.layout.settings_design_dialog_checkable_textview, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
    }

    @NonNull
    public static SettingsDesignDialogCheckableTextviewBinding bind(@NonNull View rootView) {
      // No lookup runs here that would fail on null, and casting null succeeds in Java, so without
      // this check a null rootView would yield a binding holding null in both fields.
      if (rootView == null) {
        throw new NullPointerException("rootView");
      }
      // A root of any other type makes this cast throw ClassCastException.
      CheckedTextView text1 = (CheckedTextView) rootView;
      return new SettingsDesignDialogCheckableTextviewBinding((CheckedTextView) rootView, text1);
    }
}
