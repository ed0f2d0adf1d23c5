/*
 * Image button whose image is tinted with the primary model's accent color when enabled and with
 * its negative background color when disabled, falling back to stdColor. The tint is set when the
 * view is attached and on each setEnabled call, so a later appearance change shows only after one
 * of those.
 */
package com.dalratix.sc.hpcontroller.ui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageButton

import com.dalratix.sc.hpcontroller.Application
import com.dalratix.sc.hpcontroller.headphone.stdColor

class AppearanceImageButton : AppCompatImageButton
{
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    private val enableColor: Int get()
    {
        var colors = Application.primaryModelAppearance?.colors ?: stdColor

        return colors.accentColor
    }

    private val disableColor: Int get()
    {
        var colors = Application.primaryModelAppearance?.colors ?: stdColor

        return colors.negativeBkgrndColor
    }

    private fun getImageColor(): Int
    {
        return if (!isEnabled) disableColor else enableColor
    }

    override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()

        // SRC_IN keeps the image's alpha and replaces its color with the tint.
        setColorFilter(PorterDuffColorFilter(getImageColor(), PorterDuff.Mode.SRC_IN))
    }

    override fun setEnabled(enabled: Boolean)
    {
        super.setEnabled(enabled)

        setColorFilter(PorterDuffColorFilter(getImageColor(), PorterDuff.Mode.SRC_IN))
    }
}
