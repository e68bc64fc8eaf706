/*
 * Turns a double tap into a request to open the fragment's current feed URL; onDown returns true,
 * which GestureDetector needs to detect the double tap.
 */
package de.lordetro.sst.mobileconnect

import android.view.GestureDetector
import android.view.MotionEvent

class ChannelFragmentDoubleTapListener(private val fragment: ChannelFragment) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(event: MotionEvent): Boolean = true

    override fun onDoubleTap(event: MotionEvent): Boolean {
        fragment.listener?.handleOpenFeed(fragment.feedURL)
        return true
    }
}
