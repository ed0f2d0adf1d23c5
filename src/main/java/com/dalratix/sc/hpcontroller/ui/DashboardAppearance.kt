/*
 * Applies the primary model's look to the dashboard: an optional background image and an accent
 * color on the menu icon and titles. When no model appearance is set, colors come from stdColor.
 * It must run only after the fragment's view exists, since every lookup uses view!! and throws
 * otherwise.
 */
package com.dalratix.sc.hpcontroller.ui

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dalratix.sc.hpcontroller.Application
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.headphone.stdColor

internal fun DashboardFragment.setupAppearance()
{
    Application.primaryModelAppearance?.let {appearance->
         appearance.bkgrndImage?.let {
            view!!.findViewById<ConstraintLayout>(R.id.bkgrnd).setBackgroundResource(it)
            // The shadow layer is hidden only when a custom background image is applied.
            view!!.findViewById<ImageView>(R.id.bkgrndShadow).visibility = View.GONE
        }
    }

    val colors = Application.primaryModelAppearance?.colors ?: stdColor
    val accentColor = colors.accentColor
    // SRC_IN keeps the icon's shape from its alpha but paints every visible pixel in the accent
    // color.
    val accentColorFilter: PorterDuffColorFilter = PorterDuffColorFilter(
        accentColor,
        PorterDuff.Mode.SRC_IN
    )
    view!!.findViewById<AppearanceImageButton>(R.id.sideMenuButton).setColorFilter(
        accentColorFilter
    )
    view!!.findViewById<TextView>(R.id.modelName).setTextColor(accentColor)
    view!!.findViewById<TextView>(R.id.controlItem1Title).setTextColor(accentColor)
    view!!.findViewById<TextView>(R.id.controlItem2Title).setTextColor(accentColor)
    view!!.findViewById<TextView>(R.id.controlItem3Title).setTextColor(accentColor)
}
