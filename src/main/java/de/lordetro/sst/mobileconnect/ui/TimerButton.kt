/*
 * A button that fills a clipped progress layer over a given duration, briefly shows its pressed
 * background, then announces to accessibility and clicks itself. The default and pressed
 * backgrounds each carry a `progress_clip` layer whose levels the animator keeps equal, so
 * swapping backgrounds on touch never loses the visible progress. Call startAnimator to run the
 * timer and cancelAnimator to stop it and restore the initial look; a cancel flag in the animator
 * listener stops a cancelled run from clicking.
 */
package de.lordetro.sst.mobileconnect.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.provider.Settings
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.animation.LinearInterpolator
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import de.lordetro.sst.mobileconnect.R

/**
 * Milliseconds the pressed background stays visible after the fill completes and before the
 * automatic click; startAnimator subtracts it from the requested duration.
 */
private const val BUTTON_HIGHLIGHT_TIME = 500L

/**
 * Sub class of [AppCompatButton].
 * [android.widget.Button] whose appearance can be animated over an arbitrary period of time.
 * The button background has to be a [LayerDrawable] containing a layer with the id `progress_clip`.
 * if the button has to be reused, make sure to reset the animation with [cancelAnimator]
 */
class TimerButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {

    private val backgroundOnPressed: LayerDrawable =
            ResourcesCompat.getDrawable(resources, R.drawable.button_background_large_light_white, context.theme) as LayerDrawable
    private var progressAnimator: ValueAnimator = ValueAnimator()
    private val onAnimationEndRunnable = Runnable {
        announceForAccessibility(resources.getString(R.string.uplink_cd_exit_talk_no_time_left))
        performClick()
    }
    private var defaultBackground: LayerDrawable =
            ResourcesCompat.getDrawable(resources, R.drawable.button_background_transparent_with_stroke, context.theme) as LayerDrawable

    private lateinit var progressClip: Drawable
    private lateinit var progressClipPressed: Drawable
    private var textColorNeedsAdjustment = false
    private var initialTextColor: Int = Color.WHITE
    private var darkOverlay: Boolean = false

    init {
        // Replaces the preset drawable with the background given in the layout; the cast throws if
        // that background is not a LayerDrawable.
        defaultBackground = background as LayerDrawable
        progressClip = defaultBackground.findDrawableByLayerId(R.id.progress_clip)
        progressClipPressed = backgroundOnPressed.findDrawableByLayerId(R.id.progress_clip)
        progressClip.level = 0 // MIN VALUE: INVISIBLE
        progressClipPressed.level = 0
        // Drawable levels run from 0 to 10000, so the linear animation reveals the clip layer from
        // empty to full.
        progressAnimator.setIntValues(0, 10_000) // MAX VALUE: VISIBLE
        progressAnimator.interpolator = LinearInterpolator()
        progressAnimator.addUpdateListener {
            val animatedValue = it.animatedValue as Int
            progressClip.level = animatedValue
            progressClipPressed.level = animatedValue
            // only adjust color if fill animation is over 50%
            if (textColorNeedsAdjustment && animatedValue > 5000) {
                setTextColor(Color.WHITE)
                textColorNeedsAdjustment = false
            }
        }
        progressAnimator.addListener(object : AnimatorListenerAdapter() {
            // ValueAnimator.cancel calls onAnimationCancel before onAnimationEnd, so this flag
            // lets onAnimationEnd skip the click for a cancelled run and then clears itself for
            // the next run.
            var canceled = false

            override fun onAnimationCancel(animation: Animator) {
                canceled = true
                super.onAnimationCancel(animation)
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                if (canceled) {
                    canceled = false
                } else {
                    background = backgroundOnPressed
                    // If the view is not attached, handler is null and no click is posted.
                    handler?.postDelayed(onAnimationEndRunnable, BUTTON_HIGHLIGHT_TIME)
                }
            }
        })
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            // Both backgrounds share the same clip level, so swapping them keeps the fill progress
            // visible while pressed.
            MotionEvent.ACTION_DOWN -> background = backgroundOnPressed
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> background = defaultBackground
        }
        return super.onTouchEvent(event)
    }

    fun useCustomHighlightColor(@ColorInt color: Int) {
        // Tints both clip layers so the fill color matches in pressed and unpressed states.
        DrawableCompat.setTint(DrawableCompat.wrap(progressClip), color)
        DrawableCompat.setTint(DrawableCompat.wrap(progressClipPressed), color)
    }

    /**
     * @param darkOverlay if set to `true` the text color will change to white halfway through the timer animation
     */
    fun useCustomOverlayColor(@ColorInt color: Int, darkOverlay: Boolean) {
        val defaultOverlay = defaultBackground.findDrawableByLayerId(R.id.button_frame)
        val pressedOverlay = backgroundOnPressed.findDrawableByLayerId(R.id.button_frame)
        DrawableCompat.setTint(DrawableCompat.wrap(defaultOverlay), color)
        DrawableCompat.setTint(DrawableCompat.wrap(pressedOverlay), color)
        setTextColor(color)
        initialTextColor = color
        this.darkOverlay = darkOverlay
        // The update listener reads this flag to turn the text white halfway through the
        // animation.
        textColorNeedsAdjustment = darkOverlay
    }

    fun startAnimator(durationMs: Long) {
        // Keeps the total time near durationMs by leaving room for the highlight delay, for
        // example 3000 gives a 2500 ms fill plus 500 ms highlight, while 700 is clamped to a 500
        // ms fill, so the click comes after 1000 ms.
        progressAnimator.duration = Math.max(durationMs - BUTTON_HIGHLIGHT_TIME, BUTTON_HIGHLIGHT_TIME)
        // A missing setting reads as 0, which also takes the scale-forcing path below.
        val scale = Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        if (scale != 1f) {
            // any system duration scale other than 1 changes the animation timing
            Log.w("connect_app", "startAnimator called with duration:${durationMs}ms but system duration scale is $scale")
            try {
                // try to disable custom scales
                ValueAnimator::class.java.getMethod("setDurationScale", Float::class.javaPrimitiveType).invoke(null, 1f)
                Log.d("connect_app", "startAnimator used hidden method setDurationScale() to force a duration scale of 1")
                progressAnimator.start()
            } catch (throwable: Throwable) {
                Log.e("connect_app", "startAnimator tried to setDurationScale() but failed")
                // fall back to a plain delayed callback without the progress animation
                handler.postDelayed(onAnimationEndRunnable, durationMs)
            }
        } else {
            progressAnimator.start()
        }
    }

    /**
     * cancels the animator and resets the custom timerButton to its initial state
     */
    fun cancelAnimator() {
        progressAnimator.cancel()
        handler.removeCallbacks(onAnimationEndRunnable)
        progressClip.level = 0
        progressClipPressed.level = 0
        // Restores the flag so a dark overlay gets its halfway text switch again on the next run.
        textColorNeedsAdjustment = darkOverlay
        background = defaultBackground
        setTextColor(initialTextColor)
    }

    /**
     * True before any run and after cancelAnimator, since both leave the clip level at 0.
     */
    fun hasNoProgress() = progressClip.level == 0
}
