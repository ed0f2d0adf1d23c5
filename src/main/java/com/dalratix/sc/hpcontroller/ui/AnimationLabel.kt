/*
 * Draws a pill-shaped label whose background and text colors come from the primary model's
 * appearance, and animates a change of its text or of its negative state. changeStatus either
 * starts an animation, storing the target in nextText and nextIsNegative, or commits the new value
 * at once. advanceAnimation then moves animationStep from 0 up to 15, once every 30 ms on the main
 * looper, and commits the target when the steps run out. onDraw reads animationStep to choose, for
 * each step, the box shrink, the diagonal wipe of the new background, the old text sliding down
 * and the new text sliding in from above.
 */
package com.dalratix.sc.hpcontroller.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

import com.dalratix.sc.hpcontroller.Application
import com.dalratix.sc.hpcontroller.headphone.stdColor

class AnimationLabel : View
{
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    // Set for each animation by changeStatus; onDraw shrinks and regrows the box only when this is
    // true.
    private var animationWithUserAction = false
    // Current step while animating and null when idle; all checks of animation state go through
    // this one field.
    private var animationStep: Int? = null
    // Each phase covers steps [Begin, End) as matched in onDraw, and the phases overlap: old text
    // leaves during steps 2-7 while the box is shrunk or regrowing, and new text enters during
    // steps 10-15 alongside the background wipe at 8-15.
    private var shrinkBkgrndBeginStep = 0
    private val shrinkBkgrndEndStep = 2
    private val inflateBkgrndBeginStep = 5
    private val inflateBkgrndEndStep = 10
    private val inflatePixels = 8
    private val oldTextEraseBeginStep = 2
    private val oldTextEraseEndStep = 8
    private val bkgrndChangeBeginStep = 8
    private val bkgrndChangeEndStep = 16
    private val newTextApperBeginStep = 10
    private val newTextApperEndStep = 16
    // Evaluates to 16 with the values above, so a run draws steps up to 15 before advanceAnimation
    // commits the target.
    private val totalStep get() = maxOf(oldTextEraseEndStep,
                                        bkgrndChangeEndStep,
                                        newTextApperEndStep,
                                        shrinkBkgrndEndStep,
                                        inflateBkgrndEndStep)
    private val stepIntervalMsec = 30L

    private var text = ""
    private var nextText = ""
    private var isNegative = false
    private var nextIsNegative = false

    // Reused on every draw; each draw helper sets the color, style and width it needs before it
    // draws with its paint.
    private val paint1 = Paint()
    private val paint2 = Paint()
    private val paint3 = Paint()

    private val updateHandler: Handler = Handler(Looper.getMainLooper())

    val isAnimating: Boolean get() = (animationStep != null)
    fun isChangeable(): Boolean = (animationStep == null)

    override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()

        // Resumes an animation whose steps were dropped when the view was detached; a step
        // already posted is replaced, so only one runs.
        if (isAnimating) updateHandler.run { removeCallbacksAndMessages(null); post { advanceAnimation() } }
    }

    override fun onDetachedFromWindow()
    {
        super.onDetachedFromWindow()

        // Drops pending steps, but animationStep stays set, so the animation goes on from there
        // when the view is attached again.
        updateHandler.removeCallbacksAndMessages(null)
    }

    override fun onDraw(canvas: Canvas)
    {
        canvas.drawColor(Color.argb(0, 255, 255, 255))

        val w = width
        val h = height
        val boxRect = Rect(0, 0, w, h)
        // Local copy, so that after the null check the value is smart-cast for the rest of the
        // draw.
        val animationStep = animationStep
        var inflate = 0

        // Box shrink, for user actions only: steps 0 and 1 inset 4 and then 8 px, steps 2-4 hold
        // 8, steps 5-9 shrink the inset back (step 7 gives 8*4/5 = 6), and from step 10 on it is
        // 0.
        if (animationStep != null && animationWithUserAction && animationStep >= shrinkBkgrndBeginStep) {
            if (animationStep < shrinkBkgrndEndStep) {
                inflate = inflatePixels * (animationStep - shrinkBkgrndBeginStep + 1) / (shrinkBkgrndEndStep - shrinkBkgrndBeginStep)
            }
            else if (animationStep < inflateBkgrndBeginStep) {
                inflate = inflatePixels
            }
            else if (animationStep < inflateBkgrndEndStep) {
                inflate = inflatePixels * (inflateBkgrndEndStep - animationStep + 1) / (inflateBkgrndEndStep - inflateBkgrndBeginStep)
            }
        }

        // A positive inset pulls every side inward, and the clip built from the result bounds
        // everything drawn afterwards.
        boxRect.inset(inflate, inflate)
        clipCanvas(canvas, boxRect)

        if (animationStep == null) {
            drawCurrentBkgrnd(canvas, isNegative)
            drawText(text, canvas, 0f, isNegative)
        }
        else {
            if (animationStep < bkgrndChangeEndStep) {
                drawCurrentBkgrnd(canvas, isNegative)
            }
            else {
                drawCurrentBkgrnd(canvas, nextIsNegative)
            }

            // Wipe edge: px runs from just left of the box to its right side, e.g. w = 200 and h =
            // 40 give 240*1/8-40 = -10 at step 8 and 200 at step 15.
            if (animationStep in bkgrndChangeBeginStep until bkgrndChangeEndStep) {
                val px = (w + h) * (animationStep - bkgrndChangeBeginStep + 1) / (bkgrndChangeEndStep - bkgrndChangeBeginStep) - h
                drawNextBkgrnd(canvas, px.toFloat(), nextIsNegative)
            }

            // Old text slides down by up to h/2 + 1 px and is cut off by the clip; with h = 40, py
            // goes 3, 7, 10, 14, 17, 21 over steps 2-7.
            if (animationStep in oldTextEraseBeginStep until oldTextEraseEndStep) {
                val py = (h/2 + 1) * (animationStep - oldTextEraseBeginStep + 1) / (oldTextEraseEndStep - oldTextEraseBeginStep)
                drawText(text, canvas, py.toFloat(), isNegative)
            }

            // New text starts above center and drops into place: with h = 40, py is 21*(-5)/6 =
            // -17 at step 10 and 0 at step 15. No text is drawn at steps 0-1 and 8-9.
            if (animationStep in newTextApperBeginStep until newTextApperEndStep) {
                val py = (h/2 + 1) * (animationStep + 1 - newTextApperEndStep) / (newTextApperEndStep - newTextApperBeginStep)
                drawText(nextText, canvas, py.toFloat(), nextIsNegative)
            }
        }
    }

    fun changeStatus(text: String, isNegative: Boolean, withAnimation: Boolean = true, withUserAction: Boolean = true)
    {
        // Compares only with the committed value, so it returns early even while an animation
        // toward a different value is running.
        if (this.text == text && this.isNegative == isNegative) {
            return
        }

        // Only one animation runs at a time. A change that arrives mid-animation, or one without
        // animation, takes the else branch, which cancels pending steps and shows the new value at
        // once, dropping the target in flight.
        if (!isAnimating && withAnimation) {
            nextText = text
            nextIsNegative = isNegative
            animationWithUserAction = withUserAction
            animationStep = 0

            updateHandler.post {
                advanceAnimation()
            }
        }
        else {
            this.text = text
            this.isNegative = isNegative

            updateHandler.removeCallbacksAndMessages(null)
            animationStep = null

            updateHandler.post {
                invalidate()
            }
        }
    }

    private fun advanceAnimation()
    {
        // invalidate only schedules a redraw, so the frame drawn afterwards already sees the step
        // set below, or on the last pass the committed text with a null step.
        invalidate()

        var s = ((animationStep ?: 0) + 1)

        if (s < totalStep) {
            animationStep = s
            updateHandler.postDelayed({ advanceAnimation() }, stepIntervalMsec)
        }
        else {
            text = nextText
            isNegative = nextIsNegative
            animationStep = null
        }
    }

    // Clips to a stadium shape: two circles with a radius of half the box height at the ends,
    // joined by a rectangle, all wound the same way so that their union is kept.
    private fun clipCanvas(canvas: Canvas, boxRect: Rect)
    {
        val p = Path()
        val r = (boxRect.height() / 2).toFloat()

        p.addCircle(boxRect.left + r, boxRect.exactCenterY(), r, Path.Direction.CCW)
        p.addRect(boxRect.left + r, boxRect.top.toFloat(), boxRect.right - r, boxRect.bottom.toFloat(), Path.Direction.CCW)
        p.addCircle(boxRect.right - r, boxRect.exactCenterY(), r, Path.Direction.CCW)

        canvas.clipPath(p)
    }

    private fun drawCurrentBkgrnd(canvas: Canvas, isNegative: Boolean)
    {
        val w = canvas.width
        val h = canvas.height

        paint1.color = bkgrndColor(isNegative)
        paint1.strokeWidth = 5f
        paint1.style = Paint.Style.FILL             // 塗りつぶし

        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint1)
    }

    private fun drawNextBkgrnd(canvas: Canvas, ofsX: Float, isNegative: Boolean)
    {
        val h = canvas.height

        paint2.color = bkgrndColor(isNegative)
        paint2.strokeWidth = 5f
        paint2.style = Paint.Style.FILL             // 塗りつぶし

        // The solid part of the new background runs to ofsX - h; the triangle after it gives the
        // wipe a 45-degree front that leans right at the top.
        canvas.drawRect(0f, 0f, ofsX - h, h.toFloat(), paint2)

        val p = Path()
        p.moveTo(ofsX - h, 0f)
        p.lineTo(ofsX, 0f)
        p.lineTo(ofsX - h, h.toFloat())
        p.close()
        canvas.drawPath(p, paint2)
    }

    private fun drawText(text: String, canvas: Canvas, ofsY: Float, isNegative: Boolean)
    {
        val w = canvas.width
        val h = canvas.height

        paint3.style = Paint.Style.FILL_AND_STROKE
        paint3.strokeWidth = 2f
        paint3.textSize = 50f
        paint3.color = textColor(isNegative)
        // Half of the free width becomes the left edge, which centers the text. The baseline at
        // h/2 minus the mean of ascent (negative) and descent centers the glyphs vertically, and
        // ofsY then shifts them.
        val px = w - paint3.measureText(text)
        val fm = paint3.fontMetrics

        canvas.drawText(text, px / 2f, (h/2 - (fm.ascent + fm.descent)/2) + ofsY, paint3)
    }

    private fun bkgrndColor(isNegative: Boolean): Int
    {
        // Falls back to stdColor when no primary model appearance is set. It is read on each draw,
        // so a changed appearance shows on the next redraw.
        var colors = Application.primaryModelAppearance?.colors ?: stdColor

        return if (isNegative) colors.negativeBkgrndColor else colors.normalBkgrndColor
    }

    private fun textColor(isNegative: Boolean): Int
    {
        var colors = Application.primaryModelAppearance?.colors ?: stdColor

        return if (isNegative) colors.negativeTextColor else colors.normalTextColor
    }
}
