/*
 * Binds the views of the legal_sheet layout, whose root is a LinearLayout, to typed final fields.
 * Both inflate variants funnel into bind, which looks up each required child by id, casts the root
 * into legalSheetLayout, and builds the instance only when nothing is missing. Otherwise it throws
 * a NullPointerException carrying the resource name of the first absent id.
 */
package de.lordetro.sst.mobileconnect.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import de.lordetro.sst.mobileconnect.R;

public final class LegalSheetBinding implements ViewBinding {
    /**
     * Same object as legalSheetLayout; kept private and exposed through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button legalSheetAndroidLicensesButton;

    @NonNull
    public final LinearLayout legalSheetAndroidLicensesContainer;

    /**
     * Typed as a plain View, so callers get only the View methods, such as visibility, without a
     * cast.
     */
    @NonNull
    public final View legalSheetDataSharingDivider;

    @NonNull
    public final RelativeLayout legalSheetDataSharingOption;

    @NonNull
    public final LinearLayout legalSheetDataSharingOptionContainer;

    @NonNull
    public final LinearLayout legalSheetLayout;

    @NonNull
    public final NestedScrollView scrollSheet;

    @NonNull
    public final CheckBox settingsPrivacyCheckbox;

    @NonNull
    public final ImageView sheetCloseButton;

    @NonNull
    public final WebView sheetWebView;

    /**
     * Only bind calls this. Four parameters are LinearLayouts, so the argument order in bind alone
     * decides which container lands in which field.
     */
    private LegalSheetBinding(@NonNull LinearLayout rootView,
        @NonNull Button legalSheetAndroidLicensesButton,
        @NonNull LinearLayout legalSheetAndroidLicensesContainer,
        @NonNull View legalSheetDataSharingDivider,
        @NonNull RelativeLayout legalSheetDataSharingOption,
        @NonNull LinearLayout legalSheetDataSharingOptionContainer,
        @NonNull LinearLayout legalSheetLayout, @NonNull NestedScrollView scrollSheet,
        @NonNull CheckBox settingsPrivacyCheckbox, @NonNull ImageView sheetCloseButton,
        @NonNull WebView sheetWebView) {
      this.rootView = rootView;
      this.legalSheetAndroidLicensesButton = legalSheetAndroidLicensesButton;
      this.legalSheetAndroidLicensesContainer = legalSheetAndroidLicensesContainer;
      this.legalSheetDataSharingDivider = legalSheetDataSharingDivider;
      this.legalSheetDataSharingOption = legalSheetDataSharingOption;
      this.legalSheetDataSharingOptionContainer = legalSheetDataSharingOptionContainer;
      this.legalSheetLayout = legalSheetLayout;
      this.scrollSheet = scrollSheet;
      this.settingsPrivacyCheckbox = settingsPrivacyCheckbox;
      this.sheetCloseButton = sheetCloseButton;
      this.sheetWebView = sheetWebView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
      return rootView;
    }

    @NonNull
    public static LegalSheetBinding inflate(@NonNull LayoutInflater inflater) {
      return inflate(inflater, null, false);
    }

    /**
     * With attachToParent true, parent must be non-null, since the root is added to it directly.
     */
    @NonNull
    public static LegalSheetBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup parent, boolean attachToParent) {
      // attachToRoot is false so the returned view is the layout's root and not parent, which bind
      // requires; attaching, if asked for, happens on the next line.
      View root = inflater.inflate(R.layout.legal_sheet, parent, false);
      if (attachToParent) {
        parent.addView(root);
      }
      return bind(root);
    }

    @NonNull
    public static LegalSheetBinding bind(@NonNull View rootView) {
      int id;
      // A break from any failed lookup lands after this block, where id still holds the id that
      // was not found.
      missingId: {
        id = R.id.legal_sheet_android_licenses_button;
        Button legalSheetAndroidLicensesButton = ViewBindings.findChildViewById(rootView, id);
        if (legalSheetAndroidLicensesButton == null) {
          break missingId;
        }

        id = R.id.legal_sheet_android_licenses_container;
        LinearLayout legalSheetAndroidLicensesContainer = ViewBindings.findChildViewById(rootView, id);
        if (legalSheetAndroidLicensesContainer == null) {
          break missingId;
        }

        id = R.id.legal_sheet_data_sharing_divider;
        View legalSheetDataSharingDivider = ViewBindings.findChildViewById(rootView, id);
        if (legalSheetDataSharingDivider == null) {
          break missingId;
        }

        id = R.id.legal_sheet_data_sharing_option;
        RelativeLayout legalSheetDataSharingOption = ViewBindings.findChildViewById(rootView, id);
        if (legalSheetDataSharingOption == null) {
          break missingId;
        }

        id = R.id.legal_sheet_data_sharing_option_container;
        LinearLayout legalSheetDataSharingOptionContainer = ViewBindings.findChildViewById(rootView, id);
        if (legalSheetDataSharingOptionContainer == null) {
          break missingId;
        }

        // Not a lookup: the root is reused as legalSheetLayout. If rootView is not a LinearLayout
        // this cast throws ClassCastException instead of the missing-view error, and id keeps the
        // previous value.
        LinearLayout legalSheetLayout = (LinearLayout) rootView;

        id = R.id.scrollSheet;
        NestedScrollView scrollSheet = ViewBindings.findChildViewById(rootView, id);
        if (scrollSheet == null) {
          break missingId;
        }

        id = R.id.settings_privacy_checkbox;
        CheckBox settingsPrivacyCheckbox = ViewBindings.findChildViewById(rootView, id);
        if (settingsPrivacyCheckbox == null) {
          break missingId;
        }

        id = R.id.sheet_close_button;
        ImageView sheetCloseButton = ViewBindings.findChildViewById(rootView, id);
        if (sheetCloseButton == null) {
          break missingId;
        }

        id = R.id.sheetWebView;
        WebView sheetWebView = ViewBindings.findChildViewById(rootView, id);
        if (sheetWebView == null) {
          break missingId;
        }

        // Reached only after all lookups succeeded; the root is cast again for the private
        // rootView field.
        return new LegalSheetBinding((LinearLayout) rootView, legalSheetAndroidLicensesButton,
            legalSheetAndroidLicensesContainer, legalSheetDataSharingDivider,
            legalSheetDataSharingOption, legalSheetDataSharingOptionContainer, legalSheetLayout,
            scrollSheet, settingsPrivacyCheckbox, sheetCloseButton, sheetWebView);
      }
      // Turns the failed id into its full resource name, for example one ending in id/sheetWebView
      // if the web view was absent, for the message below.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
