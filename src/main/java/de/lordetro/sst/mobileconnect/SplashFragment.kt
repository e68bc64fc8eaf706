package de.lordetro.sst.mobileconnect

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

private const val OVERRIDE_MIN_SPLASH_TIME = "OVERRIDE_MIN_SPLASH_TIME"

/**
 * This fragment represents the initial splash screen.
 */
class SplashFragment : Fragment() {

    private var minSplashTime: Long = MIN_SPLASH_TIME
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getLong gives 0 when the key is absent. newInstance always sets it, so the default
            // 1000 ms applies only when there are no arguments at all.
            minSplashTime = it.getLong(OVERRIDE_MIN_SPLASH_TIME)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        context?.apply {
            val color = this.getColor(R.color.colorPrimary)
            (activity as MainActivity?)?.updateStatusBarColor(color, true)
        }
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    override fun onResume() {
        val mainActivity = (activity as MainActivity?)
        // This will be the minimum time the Splash is shown.
        handler.postDelayed({
            mainActivity?.splashShownForMinTime = true
        }, minSplashTime)
        // Note: This will be the maximum time the Splash is shown.
        handler.postDelayed({
            mainActivity?.leaveSplashIfTimeHasCome()
        }, MAX_SPLASH_TIME)
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Clear scheduled calls when we leave this fragment.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        private const val MAX_SPLASH_TIME = 2000L
        private const val MIN_SPLASH_TIME = 1000L

        @JvmStatic
        fun newInstance(minSplashTimeMs: Long = MIN_SPLASH_TIME) =
            SplashFragment().apply {
                val args = Bundle()
                args.putLong(OVERRIDE_MIN_SPLASH_TIME, minSplashTimeMs)
                arguments = args
            }
    }
}
