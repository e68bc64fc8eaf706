/*
 * Shows the URL from the "url" intent extra in a full-screen WebView that a double tap closes.
 * Each tap release shows a navigation overlay and schedules it to be hidden again after a delay,
 * together with the system navigation bar. A rolling session counter ensures that only the most
 * recent hide request acts. Pending hide requests are removed in onStop.
 */
package de.lordetro.sst.mobileconnect

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import de.lordetro.sst.mobileconnect.databinding.FeedFullscreenBinding

class FullscreenFeedActivity : Activity() {
    private lateinit var binding: FeedFullscreenBinding
    /**
     * Counts tap releases modulo 100 so that only the newest delayed hide applies.
     */
    private var feedNavigationSession = 0
    private lateinit var handler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FeedFullscreenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val url: String? = intent.getStringExtra("url")

        // Lets the window lay out beyond the screen's decor limits, so the content can extend
        // under the system bars.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        handler = Handler(mainLooper ?: Looper.getMainLooper())

        val gestureListener = object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                finish()
                return true
            }

            // Returning true for down events keeps the detector receiving the rest of the gesture,
            // which it needs to recognise a double tap.
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }
        }
        val gestureDetector = object : GestureDetector(this, gestureListener) {}

        binding.feedFullscreenWebView.setOnTouchListener { v, ev ->
            if (ev.action == MotionEvent.ACTION_UP) {
                showFeedNavigation()
                v?.performClick()
            }
            // When the detector reports the event as handled, the WebView's own touch handling is
            // skipped for that event.
            return@setOnTouchListener gestureDetector.onTouchEvent(ev)
        }

        url?.let {
            binding.feedFullscreenWebView.loadUrl(it)
        }
    }

    private fun showFeedNavigation(delay: Long = 500) {
        binding.feedFullscreenNavigation.visibility = View.VISIBLE
        // Example: two taps within 500 ms set the session to 1 and then 2. The first runnable sees
        // 1 ≠ 2 and does nothing, so the overlay stays up for a full delay after the last tap.
        feedNavigationSession = (feedNavigationSession + 1) % 100
        val thisFeedNavigationSession = feedNavigationSession
        handler.postDelayed(Runnable {
            if (thisFeedNavigationSession == feedNavigationSession) {
                binding.feedFullscreenNavigation.visibility = View.INVISIBLE

                // API 30 and later hide the navigation bar with the insets controller. Older
                // versions use the system UI visibility flag.
                @Suppress("deprecation")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.insetsController?.hide(
                        WindowInsets.Type.navigationBars()
                    )
                } else {
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                }
            }
        }, delay)
    }

    override fun onStop() {
        // Drops pending hide runnables so none of them touches the window after the activity has
        // stopped.
        handler.removeCallbacksAndMessages(null)
        super.onStop()
    }
}
