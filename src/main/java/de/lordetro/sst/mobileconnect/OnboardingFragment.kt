/*
 * Runs a four-page onboarding pager. This fragment owns the headline, the text, the progress dots
 * and the back, next and continue buttons, while the pages themselves are OnboardingFragmentPage
 * instances created by the inner adapter. Each page selection runs adjustOnboardingUI, which
 * updates the text, then the dots, then the button fades, and finally records lastPage. The two
 * helpers compare the new page against lastPage to choose the animation direction and to decide
 * whether to animate at all. A start page set through setFirstPage before the view exists is
 * honored only for pages 1 to 3. The continue button on the last page hands control back to the
 * activity.
 */
package de.lordetro.sst.mobileconnect

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import de.lordetro.sst.mobileconnect.databinding.FragmentOnboardingBinding

/**
 * A fragment containing the different onboarding screens.
 */
class OnboardingFragment : Fragment() {

    private var _binding: FragmentOnboardingBinding? = null
    /**
     * Non-null only after onCreateView; reading it earlier throws.
     */
    private val binding get() = _binding!!
    private var sectionsPagerAdapter: SectionsPagerAdapter? = null

    /**
     * The page shown before the current change. Comparing it with the new page decides slide
     * direction and whether fades run.
     */
    private var lastPage = 0
    /**
     * The requested start page; values outside 1..3 fall back to page 0.
     */
    private var firstPage = 0

    /**
     * Loaded in onViewCreated and shared by every button fade.
     */
    private var fadeOutAnimation: Animation? = null
    private var fadeInAnimation: Animation? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val mainActivity = activity as MainActivity?
        var colorBackground = TypedValue()
        mainActivity?.theme?.resolveAttribute(android.R.attr.colorBackground, colorBackground, true)
        mainActivity?.updateStatusBarColor(colorBackground.data, mainActivity.isAppInDarkMode())
        _binding = FragmentOnboardingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out)
        fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
        binding.onboardText.movementMethod = ScrollingMovementMethod()
        sectionsPagerAdapter = SectionsPagerAdapter(childFragmentManager, lifecycle)
        binding.onboardContainer.adapter = sectionsPagerAdapter
        // Fires for swipes as well as for programmatic currentItem changes, so the buttons only
        // move the pager and let this callback update the UI.
        binding.onboardContainer.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                adjustOnboardingUI(position)
                super.onPageSelected(position)
            }
        })
        binding.backButton.setOnClickListener {
            onBackPressed()
        }
        binding.nextButton.setOnClickListener {
            // Page 3 is the last of the four pages, so next does nothing there.
            if (binding.onboardContainer.currentItem < 3) {
                binding.onboardContainer.currentItem++
            }
        }
        binding.continueButton.setOnClickListener { (activity as MainActivity?)?.showPreviousFragment() }
        // For a start page such as 2, lastPage is set to 3 so that it differs from the new page
        // and is greater than it. The headline and text then slide in with the backward
        // animations, and page 0's back-button fade is not involved.
        if (firstPage !in 1..3) { // if there is no specific first page set
            adjustOnboardingUI(0)
        } else {
            lastPage = firstPage + 1
            binding.onboardContainer.currentItem = firstPage
            adjustOnboardingUI(firstPage)
        }
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Show the "real" back-press for these fragments.
     */
    private fun onBackPressed(): Boolean {
        // go back between onboard-pages in the onboarding fragment
        return if (binding.onboardContainer.currentItem > 0) {
            // Decrementing triggers onPageSelected, which adjusts the UI for the previous page.
            binding.onboardContainer.currentItem--
            true
        } else {
            false
        }
    }

    /**
     * Lets the host step back one page; false on page 0 means there is nothing left to go back to.
     */
    fun showPageBefore(): Boolean {
        return onBackPressed()
    }

    /**
     * Read only in onViewCreated, so it must be called before the view is created to take effect.
     */
    fun setFirstPage(page: Int) {
        firstPage = page
    }

    /**
     * Execute all necessary UI changes on onboarding-screen change.
     */
    private fun adjustOnboardingUI(pageNumber: Int) {
        setOnboardingText(pageNumber)
        setOnboardingProgress(pageNumber)
        // The back button is hidden on page 0 and faded in on page 1. The next button is faded out
        // on page 3 and faded back in on page 2, and page 2 also starts the kept page's own
        // animation.
        when (pageNumber) {
            0 -> {
                binding.backButton.clearAnimation()
                // On the initial call lastPage is still 0, so the back button is hidden without a
                // fade.
                if (this.lastPage != pageNumber) {
                    binding.backButton.startAnimation(fadeOutAnimation)
                }
                binding.backButton.visibility = View.INVISIBLE
            }
            1 -> {
                // The visibility check means a move from page 2 back to 1 does not replay the
                // fade.
                if (binding.backButton.visibility == View.INVISIBLE) {
                    binding.backButton.visibility = View.VISIBLE
                    binding.backButton.startAnimation(fadeInAnimation)
                }
            }
            2 -> {
                (sectionsPagerAdapter?.animatedFragment as? OnboardingFragmentPage)?.animateUI()
                if (binding.nextButton.visibility == View.INVISIBLE) {
                    binding.nextButton.visibility = View.VISIBLE
                    binding.nextButton.startAnimation(fadeInAnimation)
                }
            }
            3 -> {
                binding.nextButton.clearAnimation()
                binding.nextButton.startAnimation(fadeOutAnimation)
                binding.nextButton.visibility = View.INVISIBLE
            }
        }
        // Must run after both helpers, because they compare the new page against the previous
        // value.
        this.lastPage = pageNumber
    }

    /**
     * Adjust the headline and static explanation text on the onboarding-screen.
     * Contains animation stuff.
     */
    private fun setOnboardingText(pageNumber: Int) {
        var headlineAnimation: Animation? = null
        var textAnimation: Animation? = null
        // Long texts scroll; each new page starts reading from the top.
        binding.onboardText.scrollTo(0, 0) // reset text scroll to the top
        when (pageNumber) {
            0 -> {
                binding.onboardHeadline.text = getText(R.string.onboarding_headline_1_android)
                binding.onboardText.text = getText(R.string.onboarding_text_1_android)
            }
            1 -> {
                binding.onboardHeadline.text = getText(R.string.onboarding_headline_2)
                binding.onboardText.text = getText(R.string.onboarding_text_2)
            }
            2 -> {
                binding.onboardHeadline.text = getText(R.string.onboarding_headline_3)
                binding.onboardText.text = getText(R.string.onboarding_text_3)
            }
            3 -> {
                // The last page's text joins two strings through a format resource.
                binding.onboardHeadline.text = getText(R.string.channels_cd_feature_talk)
                binding.onboardText.text = getString(
                    R.string.combine_strings,
                    getText(R.string.uplink_request_to_talk_available),
                    getText(R.string.uplink_how_to_hold_phone)
                )
            }
        }
        // No slide when the page has not changed, for example on the first call with page 0. From
        // page 1 to 2 the slide_in variants are used; from 2 to 1 the slide_in_left variants are
        // used.
        if (this.lastPage != pageNumber) {
            headlineAnimation = when {
                this.lastPage < pageNumber -> { // forward
                    AnimationUtils.loadAnimation(activity, R.anim.slide_in)
                }
                else -> { // backwards
                    AnimationUtils.loadAnimation(activity, R.anim.slide_in_left)
                }
            }
            textAnimation = when {
                this.lastPage < pageNumber -> { // forward
                    AnimationUtils.loadAnimation(activity, R.anim.slide_in_slow)
                }
                else -> { // backwards
                    AnimationUtils.loadAnimation(activity, R.anim.slide_in_left_slow)
                }
            }
            binding.onboardHeadline.startAnimation(headlineAnimation)
            binding.onboardText.startAnimation(textAnimation)
        }
    }

    /**
     * Adjust the "progress-bar" on the onboarding-screen.
     * Contains continue button visibility because change on onboarding
     * progress needs this.
     */
    private fun setOnboardingProgress(pageNumber: Int) {
        // The two typed arrays hold the themed inactive and active dot drawables; both are
        // recycled at the end.
        val dotsShapeAttributeArray = this.activity?.theme?.obtainStyledAttributes(
            intArrayOf(R.attr.dot)
        )
        val dotsActiveShapeAttributeArray = this.activity?.theme?.obtainStyledAttributes(
            intArrayOf(R.attr.dotActive)
        )
        // Only dots next to the page are rewritten. For example, going from 1 to 0 sets dot0
        // active and dot1 inactive, and no other page uses dot2's active state. Page 3 has no dot:
        // the dot row is hidden and the continue button is shown, and returning to page 2 reverses
        // both.
        when (pageNumber) {
            0 -> {
                binding.onboardDot0.background = dotsActiveShapeAttributeArray?.getDrawable(0)
                binding.onboardDot1.background = dotsShapeAttributeArray?.getDrawable(0)
            }
            1 -> {
                binding.onboardDot0.background = dotsShapeAttributeArray?.getDrawable(0)
                binding.onboardDot1.background = dotsActiveShapeAttributeArray?.getDrawable(0)
                binding.onboardDot2.background = dotsShapeAttributeArray?.getDrawable(0)
            }
            2 -> {
                binding.onboardDot1.background = dotsShapeAttributeArray?.getDrawable(0)
                binding.onboardDot2.background = dotsActiveShapeAttributeArray?.getDrawable(0)
                binding.onboardDots.visibility = View.VISIBLE
                binding.continueButton.clearAnimation()
                binding.continueButton.visibility = View.GONE
            }
            3 -> {
                binding.continueButton.visibility = View.VISIBLE
                binding.continueButton.startAnimation(fadeInAnimation)
                binding.onboardDots.visibility = View.INVISIBLE
            }
        }
        dotsShapeAttributeArray?.recycle()
        dotsActiveShapeAttributeArray?.recycle()
    }

    /**
     * Class to manage the view-pager stuff.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager, lc: Lifecycle) :
        FragmentStateAdapter(fm, lc) {
        /**
         * Only the adapter assigns this; the fragment reads it to animate page 2.
         */
        var animatedFragment: Fragment? = null
            private set

        override fun getItemCount(): Int {
            // Four pages, matching the page numbers 0 to 3 handled by the UI helpers.
            return 4
        }

        override fun createFragment(position: Int): Fragment {
            // Pages are numbered from 1 for newInstance, so position 2 becomes page 3.
            return if (position == 2) {
                // keep the third page so it can be animated when it is selected
                OnboardingFragmentPage.newInstance(position + 1).also { animatedFragment = it }
            } else {
                OnboardingFragmentPage.newInstance(position + 1)
            }
        }
    }
}
