package de.lordetro.sst.mobileconnect.ui

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.res.ResourcesCompat

import de.lordetro.sst.mobileconnect.R

import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.round
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt

class DraggablePHASetterView : AppCompatImageView {
    interface OnPHAChangeListener {
        /**
         * call this when grid action starting or ending
         * @param action is false when motion finished
         */
        fun prepareForGridAction(action: Boolean)

        /**
         * call this when new values are calculated
         * @param clarity new clarity value
         * @param inputGain new input gain value
         */
        fun processNewPHASetting(clarity: Float, inputGain: Float)

        /**
         * call this when motion event finished
         * */
        fun newPHASettingIsDone()
    }

    private var listener: OnPHAChangeListener? = null
    private var buttonDrawable: Drawable? = null
    private var buttonDrawableDragged: Drawable? = null

    // private fields make sure, the grid corner coordinates have to be set
    private var minX = 0f //normal symbol size is chosen in the left upper corner of the grid
    private var maxX = 0f
    private var minY = 0f
    private var maxY = 0f
    private var radius = 0f

    // private fields make sure, the three container values have to be set
    private var midX = 0f
    private var midY = 0f
    private var circleAdjustmentY: Int = toPx(12)

    // private fields make sure, the coordinates for the neutral position have to be set
    private var neutralX = 0f
    private var neutralY = 0f
    private var neutralClarity = 5.0f
    private var neutralInputGain = 2.0f
    private var neutralGravityFieldSize: Int = toPx(40)
    private var animationDuration = 400

    private val defaultSize = toPx(85)  //fill up with size of symbol
    private val dragSize: Int = toPx(100)  //fill up with size of symbol
    private val halfDefaultSize: Int = defaultSize / 2
    private val halfDragDefaultSizeDif: Int  = (dragSize - defaultSize) / 2

    private var lastPHAX = 5.0f
    private var lastPHAY = 2.0f
    private val bottomMarginFactor = 0.742f
    private val horizontalMarginFactor = 0.17f
    private val topMarginFactor = 0.22f //fill up with size of symbol
    private val phaMin = 1  //fill up with possible LOW HIGH setting
    private val phaMax = 10 //fill up with possible LOW HIGH setting
    private val phaRange = phaMax - phaMin
    private val half = 0.5f
    private val halfPhaRange = phaRange / 2f

    constructor(context: Context) : super(context) {
        throw RuntimeException("USE FULL CONSTRUCTOR")
    }

    /**
     * programmatically initialize draggable pha grid, optionally with additional customizations
     * @param context context
     * @param gridWidth grid width
     * @param gridHeight grid height
     * @param highlightColorInt highlight color for feedback
     * @param customizationActive is true when customization adaptions required
     * */
    constructor(
        context: Context,
        gridWidth: Int,
        gridHeight: Int,
        highlightColorInt: Int,
        customizationActive: Boolean = false
    ) : super(context) {
        if (context is OnPHAChangeListener) {
            listener = context
            contentDescription =
                context.getString(R.string.player_sheet_cd_cursor) +
                    " - " + context.getString(
                R.string.player_sheet_cd_cursor_hint
            )
        } else {
            throw RuntimeException(context.toString() + " must implement OnPHAChangeListener")
        }

        layoutParams = ViewGroup.LayoutParams(defaultSize, defaultSize)
        isClickable = true
        buttonDrawable = ResourcesCompat.getDrawable(resources, R.drawable.pha_btn, resources.newTheme())?.mutate()
        if (customizationActive) {
            buttonDrawable?.colorFilter =
                PorterDuffColorFilter(highlightColorInt, PorterDuff.Mode.SRC_ATOP)
            val layers = LayerDrawable(
                arrayOf(
                    buttonDrawable,
                    ResourcesCompat.getDrawable(resources, R.drawable.cursor_icon_pha, context.theme)
                )
            )
            layers.setLayerGravity(1, Gravity.CENTER)
            layers.setLayerSize(
                1,
                resources.getDimension(R.dimen.margin64).toInt(),
                resources.getDimension(R.dimen.margin64).toInt()
            )  // make smaller as layer0- drawable
            layers.setLayerInsetBottom(1, resources.getDimension(R.dimen.margin4).toInt()) // add some space to bottom
            buttonDrawable = layers
            buttonDrawableDragged = layers
        } else {
            buttonDrawableDragged = ResourcesCompat.getDrawable(
                resources,
                R.drawable.pha_btn_dragged,
                context.theme
            )
        }
        setImageDrawable(buttonDrawable)
        val x_left: Float = gridWidth * horizontalMarginFactor
        val x_right: Float = gridWidth - x_left
        val y_top: Float = gridHeight * topMarginFactor
        val y_bottom: Float = gridHeight * bottomMarginFactor
        setContainerBounds(gridWidth.toFloat(), gridHeight.toFloat())
        setGridBounds(x_left, x_right, y_top, y_bottom)
        setNeutralPosition(gridWidth / 2f, y_bottom)
    }

    /**
     * inflating from XML is not supported, use the full constructor
     * */
    constructor(context: Context, attrS: AttributeSet) : super(context, attrS) {
        throw RuntimeException("USE FULL CONSTRUCTOR")
    }

    /**
     * optionally, the neutral position can be changed
     * @param clarity neutral clarity
     * @param inputGain neutral input gain
     * */
    fun setNeutralPHA(clarity: Int, inputGain: Int) {
        neutralClarity = clarity.toFloat()
        neutralInputGain = inputGain.toFloat()
    }

    /** Provide the center and the radius of the circular grid
     * this works only for edge symmetric grid shapes
     * and requires x_min = y_min & x_max = y_max
     * dot size is for specify min x and min y for y of the view
     * TODO consider to tell apart this to 2 methods for x Grid Bounds and y Grid Bounds
     * @param x_min minimum x
     * @param x_max maximum x
     * @param y_min minimum y
     * @param y_max maximum y
     */
    private fun setGridBounds(x_min: Float, x_max: Float, y_min: Float, y_max: Float) {
        this.minX = x_min
        this.maxX = x_max
        this.minY = y_min
        this.maxY = y_max
        radius = (x_max - x_min) / 2f
    }

    /**
     * set container bounds
     * @param containerWidth container width
     * @param containerHeight container height
     * */
    private fun setContainerBounds(containerWidth: Float, containerHeight: Float) {
        midX = containerWidth / 2f
        midY = containerHeight / 2f + circleAdjustmentY
    }

    /**
     * set new position by external PHA changes
     * @param clarity new clarity
     * @param inputGain new input gain
     * */
    fun set(clarity: Int, inputGain: Int) {
        if (clarity in phaMin..phaMax && inputGain in phaMin..phaMax) {
            calculateGridXY(clarity, inputGain)
        } else {
            Log.e("connect_app", "Invalid PHA setting for grid initialization")
        }
    }

    /**
     * set symbol in neutral position
     * @param x neutral x position of the symbol center
     * @param y neutral y position of the symbol center
     * */
    private fun setNeutralPosition(x: Float, y: Float) {
        neutralX = x - halfDefaultSize
        neutralY = y - halfDefaultSize
        this.x = neutralX
        this.y = neutralY
    }

    /**
     * implement touch motion
     * @param event MotionsEvent
     * */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        super.onTouchEvent(event)
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // calculate x,y from center + margin
                listener?.prepareForGridAction(true)
                x += event.x - halfDefaultSize - halfDragDefaultSizeDif
                y += event.y - halfDefaultSize - halfDragDefaultSizeDif
                layoutParams.height = dragSize
                layoutParams.width = dragSize
                requestLayout()
                setImageDrawable(buttonDrawableDragged)
                true
            }

            MotionEvent.ACTION_MOVE -> {
                // calculate new clipped x,y from center
                clipXY2RadiusAndApply(x + event.x, y + event.y)
                true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                x += halfDragDefaultSizeDif
                y += halfDragDefaultSizeDif
                // the click that super.onTouchEvent posted on release would run performClick twice
                cancelPendingInputEvents()
                performClick()
                setImageDrawable(buttonDrawable)
                listener?.prepareForGridAction(false)
                true
            }

            else -> false
        }
    }

    /**
     * clip any x value to max, min
     * @param inX
     * @return clipped value
     * */
    private fun clipX(inX: Float): Float {
        return when {
            inX > maxX -> maxX
            inX < minX -> minX
            else -> inX
        }
    }

    /**
     * clip any y value to max, min
     * @param inY
     * @return clipped value
     * */
    private fun clipY(inY: Float): Float {
        return when {
            inY > maxY -> maxY
            inY < minY -> minY
            else -> inY
        }
    }

    /**
     * clip and apply new XY in Grid bounds
     * @param oldX x value to clip
     * @param oldY y value to clip
     * **/
    private fun clipXY2RadiusAndApply(oldX: Float, oldY: Float) {
        //save symmetric coordinates for top right and bottom left part of circular grid
        val xMidDiff = abs(oldX - midX)
        val yMidDiff = abs(oldY - midY)

        var x_tmp = oldX
        var y_tmp = oldY

        // line for avoiding /0 or /inf
        when {
            xMidDiff == 0f && yMidDiff > radius  -> y_tmp = if (oldY < midY) midY - radius else midY + radius
            yMidDiff == 0f && xMidDiff > radius -> x_tmp = if (oldX < midX) midX - radius else midX + radius
            else -> {
                val lineSlope = yMidDiff / xMidDiff
                // check, if Circle will be left and calculate correct position at circles circumference
                if (sqrt(xMidDiff * xMidDiff + yMidDiff * yMidDiff) > radius) {
                    val lineAngle = atan(xMidDiff / yMidDiff)
                    val circleInsertX: Float = radius * sin(lineAngle)
                    val circleInsertY = lineSlope * circleInsertX
                    x_tmp = if (oldX < midX) midX - circleInsertX else midX + circleInsertX
                    y_tmp = if (oldY < midY) midY - circleInsertY else midY + circleInsertY
                }
            }
        }
        clipAndApplyXY(x_tmp, y_tmp)
    }

    /**
     * check, whether the position is nearby the neutral position
     */
    private fun isNearNeutral(x: Float, y: Float): Boolean {
        val absDiffX = abs(x - neutralX)
        val absDiffY = abs(y - neutralY)
        val absDiffLength = sqrt(absDiffX * absDiffX + absDiffY * absDiffY)
        return absDiffLength < neutralGravityFieldSize
    }

    /**
     * implement settings from XY coordinates in grid
     * */
    private fun calculatePHAXY() {
        //accumulated margins to center the symbol in the circle
        val normalizedX = (x + halfDefaultSize  + halfDragDefaultSizeDif - midX) / radius
        val normalizedY = (y + halfDefaultSize + halfDragDefaultSizeDif - midY) / radius

        val x2 = normalizedX * normalizedX
        val y2 = normalizedY * normalizedY
        val x2plusy2 = x2 + y2
        val x2plusy2minus2euklad = x2plusy2 - sqrt((x2plusy2 - 4f * x2 * y2) * x2plusy2)
        val sign = sign (normalizedX * normalizedY)
        val normalizedX0 = sign / (normalizedY * sqrt(2f)) * sqrt(x2plusy2minus2euklad)
        val normalizedY0 = sign / (normalizedX * sqrt(2f)) * sqrt(x2plusy2minus2euklad)

        val clarity =
            ((normalizedX0 + 1) / 2 ) * phaMax + half
        val inputGain = (1 - (normalizedY0 + 1) / 2) * phaMax + half
        lastPHAX = if (clarity.isNaN()) lastPHAX else clip2MinMaxRound(clarity)
        lastPHAY = if (inputGain.isNaN()) lastPHAY else clip2MinMaxRound(inputGain)
        listener?.processNewPHASetting(lastPHAX, lastPHAY)
    }

    /**
     * calculate corresponding x and y in listening grid for clarity and input gain
     * @param clarity new clarity
     * @param inputGain new input gain
     * */
    private fun calculateGridXY(clarity: Int, inputGain: Int) {
        if (inputGain <= neutralInputGain && clarity.toFloat() == neutralClarity) {
            x = neutralX
            y = neutralY
        } else {
            val normalizedX = (clarity - phaMin - halfPhaRange) / halfPhaRange // bring range from -1 to 1
            val normalizedY = (inputGain - phaMin - halfPhaRange) / halfPhaRange // bring range from -1 to 1
            val x2plusy2 = normalizedX * normalizedX + normalizedY * normalizedY
            val x2 = normalizedX * normalizedX
            val y2 = normalizedY * normalizedY
            val x2plusy2minus2euklad = x2plusy2 - x2 * y2
            val normalizedX0 = normalizedX * sqrt(x2plusy2minus2euklad).toFloat() / sqrt(x2plusy2.toDouble()).toFloat()
            val normalizedY0 = normalizedY * sqrt(x2plusy2minus2euklad).toFloat() / sqrt(x2plusy2.toDouble()).toFloat()
            // the max distance of inputGain and clarity is the radius of the bounding circle
            x = normalizedX0 * radius + midX - halfDefaultSize  // add size of the symbol rim
            y = normalizedY0 * (-1) * radius + midY  - halfDefaultSize  // add size of the symbol rim
        }
    }

    /**
     * clip any value to possible pha range
     * @param inValue value
     * */
    private fun clip2MinMaxRound(inValue: Float): Float {
        return when {
            inValue <= phaMin -> phaMin.toFloat()
            inValue >= phaMax -> phaMax.toFloat()
            else -> round(inValue)
        }
    }

    /**
     * set new Location after drag and drop, provide some clipping here
     * @param xIn x position of motion event
     * @param yIn y position of motion event
     * */
    private fun clipAndApplyXY(xIn: Float, yIn: Float) {
        val clippedX = clipX(xIn) - halfDefaultSize
        val clippedY = clipY(yIn) - halfDefaultSize
        x = clippedX - halfDragDefaultSizeDif
        y = clippedY - halfDragDefaultSizeDif
        calculatePHAXY()
    }

    /**
     * animate the dot back to the neutral position and report the neutral values
     */
    private fun animateToNeutral() {
        val moveX = ObjectAnimator.ofFloat(this, "translationX", x, neutralX)
        val moveY = ObjectAnimator.ofFloat(this, "translationY", y, neutralY)
        moveX.duration = animationDuration.toLong()
        moveY.duration = animationDuration.toLong()
        moveX.start()
        moveY.start()
        lastPHAX = neutralClarity
        lastPHAY = neutralInputGain
        listener?.processNewPHASetting(lastPHAX, lastPHAY)
    }

    override fun performClick(): Boolean {
        super.performClick()
        layoutParams.width = defaultSize
        layoutParams.height = defaultSize
        requestLayout()
        if (isNearNeutral(x,y)) {
            animateToNeutral()
        }
        listener?.newPHASettingIsDone()
        return true
    }

    /**
     * Scales a value to the current density level
     */
    private fun toPx(value: Int): Int {
        return (Resources.getSystem().displayMetrics.density * value).toInt()
    }

}
