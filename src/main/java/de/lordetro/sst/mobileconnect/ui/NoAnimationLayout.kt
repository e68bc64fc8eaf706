/*
 * A constraint layout that drops any animation assigned to it. Its three constructors only forward
 * to the parent.
 */
package de.lordetro.sst.mobileconnect.ui

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation

import androidx.constraintlayout.widget.ConstraintLayout

class NoAnimationLayout : ConstraintLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrS: AttributeSet) : super(context, attrS)
    constructor(context: Context, attrS: AttributeSet, defStyle: Int) : super(
        context,
        attrS,
        defStyle
    )

    /**
     * The body is empty, so the animation passed in, null or not, is never stored.
     */
    override fun setAnimation(animation: Animation?) {
        // Do nothing
    }
}
