/*
 * Shows a battery percentage as text plus an icon, using child views with the ids batteryLevelText
 * and batteryLevelImage, looked up on each update. Changing remain or isDisplay, or attaching the
 * view, redraws both; a null remain or a false isDisplay hides both.
 */
package com.dalratix.sc.hpcontroller.ui

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.dalratix.sc.hpcontroller.Application
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.headphone.stdColor

class BattLevelIndicator : LinearLayout
{
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)

    // Percentage value; setting the same value again skips the update.
    var remain: Int? = null
    set(value)
    {
        if (field != value) {
            field = value
            updateDisplay()
        }
    }

    var isDisplay = true
    set(value)
    {
        if (field != value) {
            field = value
            updateDisplay()
        }
    }

    override fun onAttachedToWindow()
    {
        super.onAttachedToWindow()

        updateDisplay()
    }

    private fun updateDisplay()
    {
        var r = remain

        // INVISIBLE rather than GONE, so the layout keeps the space.
        if (r == null || !isDisplay) {
            findViewById<TextView>(R.id.batteryLevelText).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.batteryLevelImage).visibility = View.INVISIBLE
        }
        else {
            var colors = Application.primaryModelAppearance?.colors ?: stdColor
            var c = colors.accentColor

            findViewById<TextView>(R.id.batteryLevelText).setTextColor(c)
            findViewById<TextView>(R.id.batteryLevelText).text = "$r%"

            // Below 20 only the icon turns red; the text keeps the accent color.
            if (r < 20) c = Color.argb(255, 255, 0, 0)
            findViewById<ImageView>(R.id.batteryLevelImage).setColorFilter(PorterDuffColorFilter(c, PorterDuff.Mode.SRC_IN))

            // Thresholds: 80 and above shows the full icon, 20-79 the half icon and below 20 the
            // empty one; e.g. 15 gives the red empty icon.
            val i = if (r >= 80) R.drawable.battery_indicator_100
                    else if (r >= 20) R.drawable.battery_indicator_50
                    else R.drawable.battery_indicator_0
            findViewById<ImageView>(R.id.batteryLevelImage).setImageResource(i)

            findViewById<TextView>(R.id.batteryLevelText).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.batteryLevelImage).visibility = View.VISIBLE
        }
    }
}
