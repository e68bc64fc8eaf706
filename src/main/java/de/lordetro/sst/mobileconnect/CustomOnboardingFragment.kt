/*
 * Shows a paged onboarding flow whose headlines, texts and images come from the
 * `customOnboardingPages` array held by `MainActivity`, with the page count, highlight colour and
 * the "don't show again" option read from the fragment arguments. Each page change, including the
 * initial call for page 0, goes through `adjustOnboardingUI`. That method swaps the texts with a
 * slide animation, updates the progress dots and fades the back, next and "don't show again"
 * buttons in or out. `lastPage` carries the previous page between calls, which sets the slide
 * direction and decides whether the back button fades. Continue and "don't show again" both return
 * to the previous fragment through the activity.
 */
package de.lordetro.sst.mobileconnect

import android.graphics.Color
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.lordetro.connect.connectframework.CustomOnboardingPage
import de.lordetro.sst.mobileconnect.databinding.FragmentOnboardingCustomBinding

class CustomOnboardingFragment : Fragment() {

    private var _binding: FragmentOnboardingCustomBinding? = null
    private var customOnboardingPages: Array<CustomOnboardingPage>? = null
    private lateinit var sectionsPagerAdapter: SectionsPagerAdapter
    /**
     * Replaced in onCreateView by the "num_pages" argument. It is the adapter's item count and can
     * differ from the size of the pages array.
     */
    private var numPages: Int = 1
    /**
     * Page shown before the current one. It is only updated at the end of adjustOnboardingUI, so
     * setOnboardingText still sees the old page.
     */
    private var lastPage = 0
    /**
     * Set by initOnboardingProgressView and true only for three pages, the only case where dot
     * backgrounds change per page.
     */
    private var needToUpdateProgress = false
    private var showNotShowAgainButton = false
    private var fadeOutAnimation: Animation? = null
    private var fadeInAnimation: Animation? = null

    // Only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Without arguments, or without this key, the button tint and the divider fall back to
        // black.
        val highlightColorFromCaller = arguments?.getInt("highlight_color", Color.BLACK) ?: Color.BLACK
        this.numPages = arguments?.getInt("num_pages", 1) ?: 1
        this.showNotShowAgainButton = arguments?.getBoolean("show_not_show_again_button",this.showNotShowAgainButton) ?: this.showNotShowAgainButton
        // The pages are taken from the activity rather than from the arguments. The cast result is
        // null only when no activity is attached.
        this.customOnboardingPages = (activity as MainActivity?)?.customOnboardingPages
        (activity as MainActivity?)?.updateStatusBarColor(Color.WHITE, false)

        _binding = FragmentOnboardingCustomBinding.inflate(inflater, container, false)

        // Mutating first gives this button its own drawable state, so the tint does not change
        // other views that share the same background drawable.
        binding.customOnboardContinueButton.background = binding.customOnboardContinueButton.background.mutate()
        DrawableCompat.setTint(DrawableCompat.wrap(binding.customOnboardContinueButton.background), highlightColorFromCaller)
        binding.customOnboardDivider.setBackgroundColor(highlightColorFromCaller)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (customOnboardingPages == null) {
            Log.e("connect_app", "Custom onboarding was initialized without pages - closing")
            (activity as MainActivity?)?.showPreviousFragment()
        }

        // Must run before the first adjustOnboardingUI call, because that call reads
        // needToUpdateProgress.
        initOnboardingProgressView()

        fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out)
        fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
        binding.customOnboardText.movementMethod = ScrollingMovementMethod()
        sectionsPagerAdapter = SectionsPagerAdapter(childFragmentManager, lifecycle)

        binding.customOnboardContainer.adapter = sectionsPagerAdapter
        binding.customOnboardContainer.registerOnPageChangeCallback(object :
                ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                adjustOnboardingUI(position)
                super.onPageSelected(position)
            }
        })

        binding.customOnboardBackButton.setOnClickListener {
            onBackPressed()
        }

        binding.customOnboardNextButton.setOnClickListener {
            val index = binding.customOnboardContainer.currentItem
            // Stops at the last page. Setting currentItem fires onPageSelected, which updates the
            // UI.
            if (index < numPages - 1) binding.customOnboardContainer.currentItem = index + 1

        }

        binding.customOnboardContinueButton.setOnClickListener {
            (activity as MainActivity?)?.showPreviousFragment()
        }

        binding.customOnboardNotShowAgainButton.setOnClickListener {
            (activity as MainActivity?)?.onboardingIsNotOfInterestAnyMore()
            (activity as MainActivity?)?.showPreviousFragment()
        }

        // Lays out the first page directly. With lastPage still 0, no slide animation runs and the
        // back button is hidden without fading.
        adjustOnboardingUI(0)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Returns true when it moved one page back and false on the first page, so a caller can then
     * handle the back action itself.
     */
    private fun onBackPressed(): Boolean {
        val currentPage = binding.customOnboardContainer.currentItem

        if (currentPage > 0) {
            binding.customOnboardContainer.currentItem = currentPage - 1
            return true
        }

        return false
    }

    @Suppress("unused")
    fun showPageBefore(): Boolean {
        return onBackPressed()
    }

    private fun adjustOnboardingUI(pageNumber: Int) {
        setOnboardingText(pageNumber)
        setOnboardingProgress(pageNumber)

        // change button visibility
        when {
            // With a single page, page 0 is also the last page, but this branch wins because
            // `when` takes the first match.
            pageNumber == 0 -> {
                binding.customOnboardBackButton.clearAnimation()

                // Fades out only when arriving from another page. On the initial display the
                // button is simply hidden.
                if(lastPage != 0) binding.customOnboardBackButton.startAnimation(fadeOutAnimation)
                binding.customOnboardBackButton.visibility = View.INVISIBLE
                if(numPages > 1) {
                    if (binding.customOnboardNextButton.visibility == View.INVISIBLE) {
                        binding.customOnboardNextButton.visibility = View.VISIBLE
                        binding.customOnboardNextButton.startAnimation(fadeInAnimation)
                    }

                    if(binding.customOnboardNotShowAgainButton.visibility == View.VISIBLE) {
                        binding.customOnboardNotShowAgainButton.visibility = View.INVISIBLE
                        binding.customOnboardNotShowAgainButton.startAnimation(fadeOutAnimation)
                    }
                } else {
                    binding.customOnboardNextButton.visibility = View.INVISIBLE
                    // Only page of a one-page flow, so the "don't show again" button appears here
                    // if the argument allowed it.
                    binding.customOnboardNotShowAgainButton.visibility = if(showNotShowAgainButton) View.VISIBLE else View.INVISIBLE
                }
            }
            pageNumber == numPages - 1 -> {
                binding.customOnboardNextButton.clearAnimation()
                // Always fades the next button out, even when it is already invisible.
                binding.customOnboardNextButton.startAnimation(fadeOutAnimation)
                binding.customOnboardNextButton.visibility = View.INVISIBLE

                if(showNotShowAgainButton) {
                    binding.customOnboardNotShowAgainButton.visibility = View.VISIBLE
                    binding.customOnboardNotShowAgainButton.startAnimation(fadeInAnimation)
                }

                if (binding.customOnboardBackButton.visibility == View.INVISIBLE) {
                    binding.customOnboardBackButton.visibility = View.VISIBLE
                    binding.customOnboardBackButton.startAnimation(fadeInAnimation)
                }
            }
            else -> {
                // Middle pages (for example page 1 of 3) show both back and next and hide "don't
                // show again".
                if (binding.customOnboardBackButton.visibility == View.INVISIBLE) {
                    binding.customOnboardBackButton.visibility = View.VISIBLE
                    binding.customOnboardBackButton.startAnimation(fadeInAnimation)
                }

                if (binding.customOnboardNextButton.visibility == View.INVISIBLE) {
                    binding.customOnboardNextButton.visibility = View.VISIBLE
                    binding.customOnboardNextButton.startAnimation(fadeInAnimation)
                }

                if(binding.customOnboardNotShowAgainButton.visibility == View.VISIBLE) {
                    binding.customOnboardNotShowAgainButton.visibility = View.INVISIBLE
                    binding.customOnboardNotShowAgainButton.startAnimation(fadeOutAnimation)
                }
            }
        }

        lastPage = pageNumber
    }

    private fun setOnboardingText(pageNumber: Int) {
        // Resets the scroll of the scrollable description so a new page starts at its top.
        binding.customOnboardText.scrollTo(0, 0)

        // A page number past the array leaves the previous headline and text in place.
        if (pageNumber < (customOnboardingPages?.size ?: 0)) {
            binding.customOnboardHeadline.text = customOnboardingPages?.get(pageNumber)?.titleString
            binding.customOnboardText.text = customOnboardingPages?.get(pageNumber)?.descriptionString
        }

        if (lastPage != pageNumber) {
            // Moving to a higher page slides the texts in with slide_in; moving back uses the
            // slide_in_left variants. The text variants are the "slow" resources.
            val slideLeftToRight = lastPage < pageNumber
            val headlineAnimation: Animation
            val textAnimation: Animation
            when(slideLeftToRight) {
                true -> {
                    headlineAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_in)
                    textAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_slow)
                }
                else -> {
                    headlineAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left)
                    textAnimation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left_slow)
                }
            }

            binding.customOnboardHeadline.startAnimation(headlineAnimation)
            binding.customOnboardText.startAnimation(textAnimation)
        }
    }

    private fun initOnboardingProgressView() {
        // The dot indicator handles only 2 or 3 pages. With 2 pages the dots are fixed (dot0
        // active, dot2 gone), because page 1 replaces them with the continue button. Any other
        // count hides the dots for good.
        when (numPages) {
            2 -> {
                binding.customOnboardDot0.background = ResourcesCompat.getDrawable(resources, R.drawable.dot_active, activity?.theme)
                binding.customOnboardDot1.background = ResourcesCompat.getDrawable(resources, R.drawable.dot, activity?.theme)
                binding.customOnboardDot2.visibility = View.GONE
                needToUpdateProgress = false
            }
            3 -> {
                needToUpdateProgress = true
            }
            else -> {
                Log.e("connect_app", "Unexpected amount of onboarding pages -> won't show progress indicator")
                needToUpdateProgress = false
                binding.customOnboardDots.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Hides the continue button with GONE, after cancelling its fade-in, so the dots take its
     * place.
     */
    private fun showProgressDots() {
        binding.customOnboardDots.visibility = View.VISIBLE
        binding.customOnboardContinueButton.clearAnimation()
        binding.customOnboardContinueButton.visibility = View.GONE
    }

    private fun showContinueButton() {
        binding.customOnboardContinueButton.visibility = View.VISIBLE
        binding.customOnboardContinueButton.startAnimation(fadeInAnimation)
        binding.customOnboardDots.visibility = View.INVISIBLE
    }

    private fun setOnboardingProgress(pageNumber: Int) {
        if (needToUpdateProgress) {
            val normalDot = ResourcesCompat.getDrawable(resources, R.drawable.dot, activity?.theme)
            val colorDot = ResourcesCompat.getDrawable(resources, R.drawable.dot_active, activity?.theme)

            // Only dot0 and dot1 are ever switched. The last page shows the continue button
            // instead of the dots.
            when (pageNumber) {
                0 -> {
                    binding.customOnboardDot0.background = colorDot
                    binding.customOnboardDot1.background = normalDot
                }
                1 -> {
                    binding.customOnboardDot0.background = normalDot
                    binding.customOnboardDot1.background = colorDot
                }
            }
        }

        when {
            // For 3 pages: page 2 shows the continue button and page 1 brings the dots back. Page
            // 0 changes neither, so going back from page 2 to 0 through page 1 hides the button
            // again. For 1 page, page 0 matches the first case.
            pageNumber == (numPages - 1) -> showContinueButton()
            pageNumber == (numPages - 2) -> showProgressDots()
        }
    }

    inner class SectionsPagerAdapter(fm: FragmentManager, lc: Lifecycle) :
            FragmentStateAdapter(fm, lc) {

        override fun getItemCount(): Int {
            return numPages
        }

        /**
         * Each position gets a new page fragment. The image is decoded by MainActivity from the
         * page's string and handed over for when the fragment's view exists.
         */
        override fun createFragment(position: Int): Fragment {
            val fragment: OnboardingFragmentPage = OnboardingFragmentPage.newInstance(OnboardingFragmentPage.CUSTOM_PAGE)
            // A position past the page array gets no image, as setOnboardingText keeps its text.
            val filename = customOnboardingPages?.getOrNull(position)?.imageString
            if (filename != null && filename.isNotEmpty()) {
                val bm = (activity as MainActivity?)?.getBitmapOutOfString(filename)
                if (bm != null) {
                    fragment.setImageWhenViewIsReady(bm)
                }
            }
            return fragment
        }
    }
}
