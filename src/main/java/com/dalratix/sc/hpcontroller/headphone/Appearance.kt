/*
 * Defines how each supported headphone model looks in the UI: a colour table, drawable resources
 * for the model picture and an optional background, and per-channel images for the firmware-update
 * screens. modelAppearances resolves a model name string to one of the appearance values from
 * Models. The YH- and HP- names of one product share one entry, and so do the R and L earbuds of
 * each true-wireless model. stdColor is the colour table used when none is given.
 */
package com.dalratix.sc.hpcontroller.headphone

import android.graphics.Color
import androidx.annotation.DrawableRes
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.hpcontroller.headphone.Models.ep_e30a_appearance
import com.dalratix.sc.hpcontroller.headphone.Models.ep_e50a_appearance
import com.dalratix.sc.hpcontroller.headphone.Models.ep_e70a_appearance
import com.dalratix.sc.hpcontroller.headphone.Models.ep_es50a_appearance
import com.dalratix.sc.hpcontroller.headphone.Models.tw_e3a_appearance
import com.dalratix.sc.hpcontroller.headphone.Models.tw_e3b_appearance
import com.dalratix.sc.hpcontroller.headphone.Models.tw_e3by_appearance
import com.dalratix.sc.hpcontroller.headphone.Models.tw_e5a_appearance
import com.dalratix.sc.hpcontroller.headphone.Models.tw_e7a_appearance
import com.dalratix.sc.hpcontroller.headphone.Models.tw_es5a_appearance
import com.dalratix.sc.hpcontroller.headphone.Models.yh_e500a_appearance
import com.dalratix.sc.hpcontroller.headphone.Models.yh_e700a_appearance
import com.dalratix.sc.hpcontroller.headphone.Models.yh_l700a_appearance

/**
 * Image maps are keyed by HeadphoneChannel, so a channel absent from a map has no image for that
 * screen.
 */
data class Appearance(
    val colors : ColorTable = stdColor,
    @DrawableRes val modelImage: Int,
    @DrawableRes val bkgrndImage: Int? = null,

    val fwUpdateModelImage : Map<HeadphoneChannel, Int>,
    val fwUpdateLowBattImage : Map<HeadphoneChannel, Int>,
    val fwUpdateFailedImage : Map<HeadphoneChannel, Int>,
    val fwUpdateSucceededImage : Map<HeadphoneChannel, Int>
)

/**
 * Arguments follow ColorTable order: white accent, white normal background, normal text at RGB
 * 135,139,255, grey 128 negative background and white negative text, all fully opaque.
 */
val stdColor = ColorTable(Color.argb(255,255,255,255),Color.argb(255,255,255,255),Color.argb(255,135,139,255),Color.argb(255,128,128,128),Color.argb(255,255,255,255))

/**
 * Keys must match the model name exactly, and get on an unlisted name returns null.
 */
val modelAppearances = mapOf(
    "Yamaha EP-E30A" to ep_e30a_appearance,
    "Yamaha EP-E50A" to   ep_e50a_appearance,
    "Yamaha EP-E70A" to ep_e70a_appearance,
    "Yamaha EP-ES50A" to ep_es50a_appearance,
    "Yamaha YH-E500A" to yh_e500a_appearance,
    "Yamaha HP-E500A" to yh_e500a_appearance,
    "Yamaha YH-E700A" to yh_e700a_appearance,
    "Yamaha HP-E700A" to yh_e700a_appearance,
    "Yamaha YH-L700A" to yh_l700a_appearance,
    "Yamaha HP-L700A" to yh_l700a_appearance,
    "Yamaha TW-E3A R" to tw_e3a_appearance,
    "Yamaha TW-E3A L" to tw_e3a_appearance,
    "Yamaha TW-E3B R" to tw_e3b_appearance,
    "Yamaha TW-E3B L" to tw_e3b_appearance,
    "Yamaha TW-E3BY R" to tw_e3by_appearance,
    "Yamaha TW-E3BY L" to tw_e3by_appearance,
    "Yamaha TW-E5A R" to tw_e5a_appearance,
    "Yamaha TW-E5A L" to tw_e5a_appearance,
    "Yamaha TW-ES5A R" to tw_es5a_appearance,
    "Yamaha TW-ES5A L" to tw_es5a_appearance,
    "Yamaha TW-E7A R" to tw_e7a_appearance,
    "Yamaha TW-E7A L" to tw_e7a_appearance
)
