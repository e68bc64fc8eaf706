package de.lordetro.sst.mobileconnect

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.fragment.app.Fragment
import de.lordetro.sst.mobileconnect.databinding.FragmentOnboardingPage3Binding
import de.lordetro.sst.mobileconnect.databinding.FragmentOnboardingPageCustomBinding

/**
 * Page number 666 (CUSTOM_PAGE) is the only page whose image can be set from outside the fragment.
 */
class OnboardingFragmentPage : Fragment() {
    private var _page3Binding: FragmentOnboardingPage3Binding? = null
    private val page3Binding get() = _page3Binding!!

    private var _pageCustomBinding: FragmentOnboardingPageCustomBinding? = null
    private val pageCustomBinding get() = _pageCustomBinding!!

    private var customImage: Bitmap? = null
    private var viewIsReady = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Missing arguments or an unknown page number fall through to the page 1 layout. Only
        // pages 3 and 666 keep a binding.
        return when (arguments?.getInt(ARG_PAGE_NUMBER)) {
            3 -> {
                _page3Binding =
                    FragmentOnboardingPage3Binding.inflate(inflater, container, false)
                page3Binding.root
            }

            2 -> inflater.inflate(R.layout.fragment_onboarding_page_2, container, false)
            4 -> inflater.inflate(R.layout.fragment_onboarding_page_4, container, false)
            CUSTOM_PAGE -> {
                _pageCustomBinding =
                    FragmentOnboardingPageCustomBinding.inflate(inflater, container, false)
                pageCustomBinding.root
            }

            else -> inflater.inflate(R.layout.fragment_onboarding_page_1, container, false)
        }
    }

    /**
     * Animates the UI of onboarding page 3.
     */
    fun animateUI() {
        // Call only while the page 3 view exists, because page3Binding throws when _page3Binding
        // is null.
        if (arguments?.getInt(ARG_PAGE_NUMBER) == 3) {
            if (activity == null) return

            val animationFingerInfinite =
                AnimationUtils.loadAnimation(activity, R.anim.finger_slide)
            val animationBtn1 =
                AnimationUtils.loadAnimation(activity, R.anim.finger_slide_short)

            // The finger and phaBtn1 share one Animation instance, so they run in step.
            page3Binding.finger.startAnimation(animationFingerInfinite)
            page3Binding.phaBtn1.startAnimation(animationFingerInfinite)
            page3Binding.phaBtn2.startAnimation(animationBtn1)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after the current main-thread work. It applies any image stored before the view was
        // ready and then marks the view ready, so later images are set directly.
        if (arguments?.getInt(ARG_PAGE_NUMBER) == CUSTOM_PAGE) {
            handler?.post {
                if (customImage != null) {
                    setImage(customImage!!)
                }
                viewIsReady = true
            }
        }
    }

    fun setImageWhenViewIsReady(image: Bitmap) {
        if (arguments?.getInt(ARG_PAGE_NUMBER) == CUSTOM_PAGE) {
            // Both this post and the one in onViewCreated go through the main looper in order. An
            // image that arrives before the view is ready is kept in customImage. If no custom
            // page was ever created through newInstance, handler is null and the image is dropped.
            handler?.post {
                if (viewIsReady) {
                    setImage(image)
                } else {
                    customImage = image
                }
            }
        } else {
            Log.e("connect_app", "Error: Trying to set image on non-custom page")
        }
    }

    private fun setImage(image: Bitmap) {
        // With no custom binding, this call does nothing instead of throwing.
        _pageCustomBinding?.onboardCustomPageImage?.setImageBitmap(image)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _page3Binding = null
        _pageCustomBinding = null
        // An image set until the view is created again is kept in customImage.
        viewIsReady = false
    }

    companion object {
        const val CUSTOM_PAGE = 666
        private const val ARG_PAGE_NUMBER = "PAGE_NUMBER"
        /**
         * Shared by every instance and created once, by the first newInstance call for
         * CUSTOM_PAGE.
         */
        private var handler: Handler? = null

        fun newInstance(pageNumber: Int): OnboardingFragmentPage {
            val fragment = OnboardingFragmentPage()
            val args = Bundle()
            args.putInt(ARG_PAGE_NUMBER, pageNumber)
            fragment.arguments = args
            if (pageNumber == CUSTOM_PAGE && handler == null) {
                handler = Handler(Looper.getMainLooper())
            }
            return fragment
        }
    }
}
