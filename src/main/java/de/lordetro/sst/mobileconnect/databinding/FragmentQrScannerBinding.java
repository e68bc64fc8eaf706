/*
 * Binds fragment_qr_scanner, giving typed access to a nested ConstraintLayout, an ImageView and a
 * CameraX PreviewView. bind looks these up in that order and throws on the first absent id; only
 * then does it cast the root and build the binding.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.lordetro.sst.mobileconnect.R;

public final class FragmentQrScannerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout qrScannerBar;

  @NonNull
  public final ImageView qrScannerCloseButton;

  @NonNull
  public final PreviewView qrScannerPreview;

  private FragmentQrScannerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout qrScannerBar, @NonNull ImageView qrScannerCloseButton,
      @NonNull PreviewView qrScannerPreview) {
    this.rootView = rootView;
    this.qrScannerBar = qrScannerBar;
    this.qrScannerCloseButton = qrScannerCloseButton;
    this.qrScannerPreview = qrScannerPreview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentQrScannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQrScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the layout root; when attachToParent is true the root is added to
    // parent, which must then be non-null.
    View root = inflater.inflate(R.layout.fragment_qr_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentQrScannerBinding bind(@NonNull View rootView) {
    int id;
    // Each break leaves id at the failed lookup, for the message built after the block.
    missingId: {
      id = R.id.qr_scanner_bar;
      ConstraintLayout qrScannerBar = ViewBindings.findChildViewById(rootView, id);
      if (qrScannerBar == null) {
        break missingId;
      }

      id = R.id.qr_scanner_close_button;
      ImageView qrScannerCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (qrScannerCloseButton == null) {
        break missingId;
      }

      id = R.id.qr_scanner_preview;
      // Typed as androidx.camera.view.PreviewView, so the view under this id must be that class or
      // a subclass.
      PreviewView qrScannerPreview = ViewBindings.findChildViewById(rootView, id);
      if (qrScannerPreview == null) {
        break missingId;
      }

      // The root is cast only here, after all three lookups, so a missing view is reported before
      // a wrong root type raises ClassCastException; rootView is the only field that refers to the
      // root.
      return new FragmentQrScannerBinding((ConstraintLayout) rootView, qrScannerBar,
          qrScannerCloseButton, qrScannerPreview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
