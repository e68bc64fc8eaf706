/*
 * Shows the legal terms screen: an agree button that is enabled only while the second checkbox is
 * checked, and a bottom sheet that shows license or privacy content in a web view. onCreateView
 * colors the status bar from the theme background and inflates the main layout with the sheet
 * layout inside it. onViewCreated then turns two phrases of the legal text into links that load
 * content into the sheet and expand it. Both bindings exist only between onCreateView and
 * onDestroyView. closeBottomSheet lets a caller dismiss an expanded sheet through the same path as
 * the sheet's close button.
 */
package de.lordetro.sst.mobileconnect

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import de.lordetro.sst.mobileconnect.databinding.FragmentLegalBinding
import de.lordetro.sst.mobileconnect.databinding.LegalSheetBinding

class LegalFragment : Fragment() {

    private var _binding: FragmentLegalBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so all view access must stay
     * inside the view lifecycle.
     */
    private val binding get() = _binding!!
    private var _legalSheetBinding: LegalSheetBinding? = null
    private val legalSheetBinding get() = _legalSheetBinding!!
    private val legalSheetLayout: LinearLayout get() = legalSheetBinding.root
    /**
     * Null until onViewCreated attaches it to the sheet root; every use is null-safe for that
     * reason.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val mainActivity = activity as MainActivity?
        var colorBackground = TypedValue()
        mainActivity?.theme?.resolveAttribute(android.R.attr.colorBackground, colorBackground, true)
        mainActivity?.updateStatusBarColor(colorBackground.data, mainActivity.isAppInDarkMode())
        _binding = FragmentLegalBinding.inflate(inflater, container, false)
        // The sheet is attached to the main root here, so it is part of the returned hierarchy
        // that BottomSheetBehavior.from works on later.
        _legalSheetBinding = LegalSheetBinding.inflate(inflater, binding.root, true)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both sheet containers start hidden; the licenses link later shows the Android licenses
        // container and the privacy link hides it again.
        legalSheetBinding.legalSheetDataSharingOptionContainer.visibility = View.GONE
        legalSheetBinding.legalSheetAndroidLicensesContainer.visibility = View.GONE

        bottomSheetBehavior = BottomSheetBehavior.from(legalSheetLayout)
        legalSheetBinding.legalSheetAndroidLicensesButton.setOnClickListener {
            (activity as MainActivity?)?.showAndroidLicenses()
        }

        val accentColorTypedValue = TypedValue()
        // Resolved once and captured by both spans, so the links use the accent color of the theme
        // in effect when the view was created.
        context?.theme?.resolveAttribute(R.attr.colorAccent, accentColorTypedValue, true)
        val accentColor = accentColorTypedValue.data

        // add link to third party dependencies
        val legalTextCompleted = getString(R.string.legal_text_2_android)
        val licensesText = getString(R.string.legal_licenses)
        val privacyText = getString(R.string.legal_privacy)
        val linkedString = SpannableString(legalTextCompleted)

        val licensesLinkSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                // Loads the licenses content into the sheet's web view, reveals the Android
                // licenses button, then expands the sheet.
                loadContent(activity, legalSheetBinding.sheetWebView, "LICENSES")
                legalSheetBinding.legalSheetAndroidLicensesContainer.visibility = View.VISIBLE
                bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Links are drawn in the accent color without the default underline.
                ds.isUnderlineText = false
                ds.color = accentColor
            }
        }

        val privacyLinkSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                loadContent(activity, legalSheetBinding.sheetWebView, "PRIVACY")
                legalSheetBinding.legalSheetAndroidLicensesContainer.visibility = View.GONE
                bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            }
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
                ds.color = accentColor
            }
        }

        // Only the first occurrence of each phrase becomes a link. For example, if the text is
        // "See Licenses and Privacy" and the licenses phrase is "Licenses", the span covers
        // indices 4 to 12. If a phrase is missing, the text stays plain and only an error is
        // logged.
        if(legalTextCompleted.indexOf(licensesText) >= 0) {
            linkedString.setSpan(
                licensesLinkSpan,
                legalTextCompleted.indexOf(licensesText),
                legalTextCompleted.indexOf(licensesText) + licensesText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            Log.e("LEGAL", "Can't init licenses link - substring not found in text")
        }
        if(legalTextCompleted.indexOf(privacyText) >= 0) {
            linkedString.setSpan(
                privacyLinkSpan,
                legalTextCompleted.indexOf(privacyText),
                legalTextCompleted.indexOf(privacyText) + privacyText.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } else {
            Log.e("LEGAL", "Can't init privacy link - substring not found in text")
        }
        // Without LinkMovementMethod, taps would never reach the ClickableSpans.
        binding.legalTextView2.movementMethod = LinkMovementMethod.getInstance()
        binding.legalTextView2.setText(linkedString, TextView.BufferType.SPANNABLE)

        // Agreeing is possible only while the second checkbox is checked; an alpha of 0.4 dims the
        // disabled button.
        binding.legalCheckbox2.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                binding.agreeButton.alpha = 1.0f // disabled = false
                binding.agreeButton.isEnabled = true
            } else {
                binding.agreeButton.alpha = 0.4f // disabled = true
                binding.agreeButton.isEnabled = false
            }
        }
        legalSheetBinding.sheetCloseButton.setOnClickListener {
            // Hides the sheet and resets its scroll to the top, so the next opening starts at the
            // beginning of the content.
            bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
            legalSheetBinding.scrollSheet.smoothScrollBy(0,0)
            legalSheetBinding.scrollSheet.scrollTo(0,0)
        }
        // The first checkbox is passed as a flag and does not gate the button.
        binding.agreeButton.setOnClickListener { (activity as MainActivity?)?.agreeOnLegalTerms(binding.legalCheckbox1.isChecked) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        _legalSheetBinding = null
    }

    /**
     * Returns true only if the sheet was expanded and has now been closed; false tells the caller
     * to handle the back action itself.
     */
    fun closeBottomSheet(): Boolean {
        bottomSheetBehavior?.let {
            if (it.state == BottomSheetBehavior.STATE_EXPANDED) {
                legalSheetBinding.sheetCloseButton.performClick()
                return true
            }
        }
        return false
    }
}
