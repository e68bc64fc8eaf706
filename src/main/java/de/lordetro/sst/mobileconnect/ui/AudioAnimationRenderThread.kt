package de.lordetro.sst.mobileconnect.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Handler
import android.view.TextureView
import androidx.core.content.ContextCompat
import de.lordetro.sst.mobileconnect.MainActivity
import de.lordetro.sst.mobileconnect.R
import kotlin.math.max

/**
 * Draws the amplitude history as bars scrolling right to left on the TextureView. New values come
 * from context.getNextPeak() as bars wrap around to the right edge.
 */
class AudioAnimationRenderThread(private val surface: TextureView, private val context: MainActivity,
                                 private val handler: Handler, colorInt: Int = ContextCompat.getColor(context, R.color.sennheiserBlue)) : Thread() {

    // time for one loop (one screen width) of noise animation in ms
    private val loopDuration = 5000F
    // frames per second of noise animation
    private val fPS = 60
    // time to render one frame in ms
    private val frameDuration = 1000F / fPS
    // line thickness
    private val strokeWidth = 4F
    // number of bars across the screen width
    private val bars = 80
    // the amplitude of the noise animation given by line height, starts small at the beginning
    private var maxValue = 0.01F
    // the lowest maxValue
    private val maxValueMin = maxValue
    // we slowly change the maxValue via a value that is added to maxValue per frame
    private var maxValueFrameIncreasement = 0F
    // time in ms in which the maxValue adapts to the nextMaxValue
    private val maxValueAdaptTime = 1000F
    // share of the difference to the nextMaxValue that is applied per frame
    private val maxValueAdaptPerFrame = frameDuration / maxValueAdaptTime
    // share of the maxValue that is removed when lowering it
    private val maxValueDecreasement = 0.1F
    // counts the number of frames without an increase of the maxValue to check whether the maxValue needs to be lowered
    private var framesAllBarsBelowCurrentMaxValue = 0
    // number of frames that pass before the maxValue is lowered after it has been increased
    private val hysteresisFramesMax = 20 * fPS
    // number of frames that are rendered before the maxValue is decreased if there is no movement of the maxValue up
    private var hysteresisFrames = hysteresisFramesMax
    // minimum number of frames the hysteresisFrames can get reduced to
    private val hysteresisFramesMin = 1 * fPS
    // number of frames that the hysteresisFrames value is decreased
    private val hysteresisFramesDecrease = 2 * fPS
    // the maxValue the animation currently adapts to
    private var nextMaxValue = maxValue
    // whether to slowly decrease the hysteresisFrames
    private var slowDecrease = true
    // position and size for silence animation via dot
    private var silenceDotPosition = 0f
    private var animatingSilence = false
    private val dotRadius = 3 * strokeWidth

    // the thread shall be controlled to pause rendering when the eq tab gets paused
    private var render = true
    // shall the thread render? Set by start() and cleared by stopRendering() on the UI thread
    @Volatile private var running = false
    // set once the fast amplitude adjustment time has passed, resets the adaption to its defaults
    private var resetMaxValueAdaption = false

    private val halfStrokeWidth = strokeWidth/2
    // half of the drawing height, known once the canvas size is known
    private var maxBarHeight = halfStrokeWidth

    // values up to the threshold are drawn as a center line instead of a bar
    private var threshold = (halfStrokeWidth/maxBarHeight) * maxValue

    private val paint = Paint().apply {
        color = colorInt
        strokeWidth = this@AudioAnimationRenderThread.strokeWidth
        style = Paint.Style.FILL
    }

    override fun run() {
        // distance a bar moves to the left per frame
        var horizontalStepPerFrame = 0F
        // we use this to visualize amplitudes over a period of time in the order they appeared
        // by shifting them from the right to the left
        val framesPerLoop = loopDuration/frameDuration
        // All values start at zero, so the first frames show only the center line and start the
        // silence dot.
        val barValues = FloatArray(bars)
        val barX = FloatArray(bars)
        var width = 0F

        // computed once the canvas size is known, negative until then
        var barWidth = -1F
        // it holds the vertical center of the animation
        var centerY = 0F

        // keeps position of last center line start to draw if noise amp. value is below the threshold within multiple bars
        var lineStartX = 0F
        // whether a center line has been started and not yet drawn
        var lineStarted = false
        // is true once the x position of one value wrapped around from 0 to the width of the canvas
        var xPositionsWrapped = false

        while (running) {
            if (render) {
                val start = System.currentTimeMillis()

                // lockCanvas returns null if the surface is not available
                val canvas = surface.lockCanvas(null) ?: Canvas()

                // take care that clip bounds is only checked once
                if (barWidth < 0) {
                    val boundaries = Rect()
                    canvas.getClipBounds(boundaries)
                    width = canvas.width.toFloat()
                    barWidth = width/bars
                    // framesPerLoop is 5000 / (1000 / 60) = 300. With a width of 1080 a bar moves
                    // 3.6 px per frame, and bars are 13.5 px apart. A bar therefore wraps about
                    // every 3.75 frames, not every frame.
                    horizontalStepPerFrame = width/framesPerLoop

                    // shift to center
                    maxBarHeight = (boundaries.bottom - boundaries.top) / 2F
                    centerY = maxBarHeight + boundaries.top

                    // populate x position array
                    for (i in barX.indices) {
                        // Bar 0 starts at x = 0 and bar 79 at width - barWidth, spreading the bars
                        // evenly.
                        barX[i] = width - (bars - i)*barWidth
                    }
                    threshold = (halfStrokeWidth/maxBarHeight) * maxValue
                }

                // clear previous rendered frame
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

                // number of bars drawn a peak in this frame
                var numberPeaks = 0
                // x position of the previous bar in this frame
                var previousX = 0F

                for (i in barX.indices) {
                    // as we translate we need a local variable
                    var x = barX[i] - horizontalStepPerFrame
                    // A smaller x than the previous bar means earlier bars in the array have
                    // already wrapped to the right. This bar is then the leftmost one on screen.
                    if (x < previousX && x >= 0) {
                        xPositionsWrapped = true
                    }
                    // whether the line start has been reset to the left edge for this bar
                    val lineStartAtLeftEdge: Boolean

                    // A bar pushed past the left edge reappears at the right with the newest peak.
                    if (x < 0) {
                        x += width
                        barValues[i] = context.getNextPeak()

                        // we have a wrap around from x position 0 to end of frame in this loop iteration
                        xPositionsWrapped = true
                        lineStartAtLeftEdge = false
                    } else if (xPositionsWrapped) {
                        // finish the current line at the right edge
                        if (lineStarted) {
                            canvas.drawLine(lineStartX, centerY, width, centerY, paint)
                        }

                        // the line continues from the left edge
                        lineStartX = 0F
                        // from here on the current loop will be drawn without wrapping
                        xPositionsWrapped = false
                        lineStartAtLeftEdge = true
                    } else {
                        // A center line still open from the previous frame restarts one bar width
                        // left of the first bar.
                        if (i == 0 && lineStarted) {
                            lineStartX = x - barWidth
                        }
                        lineStartAtLeftEdge = false
                    }

                    // save updated x position
                    barX[i] = x

                    var value = barValues[i]
                    // update next max value if peak is bigger than it
                    if (value > nextMaxValue) {
                        setNextMaxValue(value)
                    }

                    if (value > threshold) {

                        // draw the center line up to the previous bar
                        if (lineStarted) {
                            canvas.drawLine(lineStartX, centerY, x - barWidth, centerY, paint)

                            // reset lineStarted
                            lineStarted = false
                        }

                        // A value equal to maxValue fills half the height. For example, with
                        // maxBarHeight 200, maxValue 0.5 and value 0.25, the bar reaches 100 px
                        // above and below center.
                        val currentLineHeight = value / maxValue * maxBarHeight

                        // draw bar
                        canvas.drawLine(barX[i], centerY-currentLineHeight, barX[i], centerY+currentLineHeight, paint)

                        // increase the number of peaks in this frame
                        numberPeaks++
                    } else if (!lineStarted) {
                        // this is the start point of a line, unless it starts at the left edge
                        if (!lineStartAtLeftEdge) {
                            lineStartX = x
                        }

                        lineStarted = true
                    }

                    previousX = x
                }

                // draw last line up to the last bar
                if (lineStarted) {
                    canvas.drawLine(lineStartX, centerY, barX[barX.lastIndex], centerY, paint)
                }

                // draw silence animation via dot
                if (animatingSilence) {
                    // The dot moves left at bar speed. Once it passes the left edge the animation
                    // ends, and it restarts from the right only if a later frame has no peaks.
                    if (silenceDotPosition >= 0) {
                        canvas.drawCircle(silenceDotPosition, centerY, dotRadius, paint)
                    } else {
                        animatingSilence = false
                    }

                    // keep moving the dot
                    silenceDotPosition -= horizontalStepPerFrame

                // if there were no peaks we start to animate silence
                } else if (numberPeaks == 0) {
                    animateSilence(width)
                }

                // slowly change the max value as we get new max values to fit the size of the graphic
                adaptMaxValue()

                // for ensuring an animation rate not bigger than fps
                val timeStillAvailable = frameDuration.toLong() - (System.currentTimeMillis() - start)
                if(timeStillAvailable > 0) {
                    sleep(timeStillAvailable)
                }

                surface.unlockCanvasAndPost(canvas)
            } else {
                // if no render we still wait for one frame duration
                sleep(frameDuration.toLong())
            }
        }

        // clear canvas on finish
        val canvas = surface.lockCanvas(null) ?: Canvas()
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        surface.unlockCanvasAndPost(canvas)
    }


    // animate silence via dot
    private fun animateSilence(width: Float) {
        if (!animatingSilence) {
            silenceDotPosition = width
            animatingSilence = true
        }
    }

    // adapt line height of the animation
    // be aware that this gets only applied step by step in adaptMaxValue()
    private fun setNextMaxValue(next: Float) {
        nextMaxValue = next

        // adapt threshold
        threshold = (halfStrokeWidth/maxBarHeight) * nextMaxValue

        // The step is computed once, so maxValue moves linearly and reaches the target in about 60
        // frames (1000 ms). Each frame takes about 1/60 of the gap.
        maxValueFrameIncreasement = (next - maxValue) * maxValueAdaptPerFrame
    }


    /**
     * Called once per frame. The sign of maxValueFrameIncreasement gives the state: zero means
     * settled and counting toward a decrease, negative means falling, and positive means rising.
     */
    private fun adaptMaxValue() {

        // next max value equals maxvalue
        if (maxValueFrameIncreasement == 0F) {

            framesAllBarsBelowCurrentMaxValue++
            if (framesAllBarsBelowCurrentMaxValue >= hysteresisFrames) {
                framesAllBarsBelowCurrentMaxValue = 0
                // After hysteresisFrames settled frames, the target drops to 90 %, e.g. from 0.5
                // to 0.45. It never goes below maxValueMin.
                val maxValueNew = maxValue - maxValueDecreasement * maxValue
                // only lower max value if new max value is bigger than the absolute minimum max value
                if (maxValueNew > maxValueMin) {
                    setNextMaxValue(maxValueNew)
                    // we made a update of the maxValue so we'll also reduce the amount of frames that must at least pass
                    // before we reduce the maxValue the next time
                    hysteresisFrames = max(hysteresisFramesMin, hysteresisFrames - hysteresisFramesDecrease)
                } else {
                    setNextMaxValue(maxValueMin)
                }
            }
            // The new step, if one was set above, is first applied on the next frame.
            return

            // nextMaxValue is smaller than maxValue
        } else if (maxValueFrameIncreasement < 0F) {
            // maxValue can pass the target by one step for one frame before it is clamped here.
            if (maxValue <= nextMaxValue) {
                maxValue = nextMaxValue
                // so we can count the frames after which the maxValue is decreased the next time
                maxValueFrameIncreasement = 0F
            }

            // still check for reducing max value in this case
            framesAllBarsBelowCurrentMaxValue++

            // nextmaxValue is bigger than maxValue
        } else {
            if (maxValue >= nextMaxValue) {
                maxValue = nextMaxValue
                // so we can count the frames after which the maxValue is decreased the next time
                maxValueFrameIncreasement = 0F
            }
            // maxValue is still increasing, so don't lower maxValue
            framesAllBarsBelowCurrentMaxValue = 0
            // with slowDecrease we need the full hysteresisFrames time before the maxValue is lowered the next time
            if (slowDecrease) {
                hysteresisFrames = hysteresisFramesMax
            }
        }

        // After a clamp the step is zero, so maxValue stays on the target.
        maxValue += maxValueFrameIncreasement

        // end of fast adjustment
        if (resetMaxValueAdaption) {
            // stop adapting at the current maxValue
            nextMaxValue = maxValue
            // we don't need to change the maxValue every frame anymore
            maxValueFrameIncreasement = 0F
            // reset to default values
            slowDecrease = true
            resetMaxValueAdaption = false
        }
    }

    /**
     * For 5000 ms the wait before a decrease is 60 frames, and rises do not restore it. The render
     * thread applies the reset on its next adaptMaxValue call. hysteresisFrames then stays at the
     * minimum until the next rise.
     */
    fun enableFastAmplitudeAdjustment() {
        slowDecrease = false
        hysteresisFrames = hysteresisFramesMin
        handler.postDelayed({ resetMaxValueAdaption = true}, loopDuration.toLong())
    }

    // Set here rather than in run(), so a stopRendering() that comes before run() is not undone.
    override fun start() {
        running = true
        super.start()
    }

    /**
     * The loop finishes the current frame, leaves, and then clears the canvas.
     */
    fun stopRendering() {
        running = false
    }

    fun pauseRendering(pause: Boolean) {
        // While paused, the loop only sleeps one frame duration per iteration.
        render = !pause

        // clear canvas and draw center line
        if (pause && !running) {
            val canvas = surface.lockCanvas(null) ?: Canvas()
            val rect = Rect()
            canvas.getClipBounds(rect)
            val centerY = rect.top + ((rect.bottom - rect.top) / 2F)
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            canvas.drawLine(0F, centerY, canvas.width.toFloat(), centerY, paint)
            surface.unlockCanvasAndPost(canvas)
        }
    }

}
