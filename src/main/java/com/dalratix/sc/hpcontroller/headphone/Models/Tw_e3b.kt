/*
 * Defines two Appearance values for this separate-earpiece model. tw_e3b_appearance follows the
 * usual pattern: per-side Right and Left maps for the model and failed images, and single Unknown
 * entries for the low-battery and succeeded images. tw_e3by_appearance reuses those four maps and
 * supplies its own ColorTable, model image and background image.
 */
package com.dalratix.sc.hpcontroller.headphone.Models

import android.graphics.Color
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.headphone.Appearance
import com.dalratix.sc.hpcontroller.headphone.ColorTable

val tw_e3b_appearance = run {
    val modelImage = R.drawable.model_tw_e3b_bk

    val firstStageChannel = HeadphoneChannel.Right
    val secondStageChannel = HeadphoneChannel.Left

    val fwUpdateModelImage = mapOf(
        firstStageChannel to R.drawable.fwupdate_model_separate_r,
        secondStageChannel to R.drawable.fwupdate_model_separate_l
    )
    val fwUpdateLowBattImage = mapOf(
        HeadphoneChannel.Unknown to R.drawable.fwupdate_low_batt_separate
    )
    val fwUpdateFailedImage = mapOf(
        firstStageChannel to R.drawable.fwupdate_failed_separate_r,
        secondStageChannel to R.drawable.fwupdate_failed_separate_l
    )
    val fwUpdateSucceededImage = mapOf(
        HeadphoneChannel.Unknown to R.drawable.fwupdate_succeeded_separate
    )

    // colorTable and bkgrndImage keep their defaults
    Appearance(
        modelImage = modelImage,
        fwUpdateModelImage = fwUpdateModelImage,
        fwUpdateLowBattImage = fwUpdateLowBattImage,
        fwUpdateFailedImage = fwUpdateFailedImage,
        fwUpdateSucceededImage = fwUpdateSucceededImage
    )
}

/**
 * Must stay below tw_e3b_appearance, because top-level properties in one file are initialized in
 * declaration order, and this block reads that property's maps.
 */
val tw_e3by_appearance = run {
    // Color.argb packs alpha, red, green and blue into one Int, for example (0xFF shl 24) or (0x35
    // shl 16) or (0x68 shl 8) or 0x91 gives 0xFF356891. Alpha 0xFF makes every color here fully
    // opaque, and bkColor and blColor get the same value.
    val bkColor = Color.argb(0xFF, 0x35, 0x68, 0x91)
    val blColor = Color.argb(0xFF, 0x35, 0x68, 0x91)
    val textColor = Color.argb(0xFF, 0xFF, 0xFF, 0xFF)
    val subTextColor = Color.argb(0xFF, 0xAE, 0xAE, 0xAF)
    val imageColor = Color.argb(0xFF, 0xFF, 0xFF, 0xFF)

    // The five colors are passed positionally, so they must follow the order of ColorTable's
    // parameters.
    val colorTable =
        ColorTable(bkColor, blColor, textColor, subTextColor, imageColor)
    val modelImage = R.drawable.model_tw_e3by
    val bkgrndImage = R.drawable.bkgrnd_tw_e3by

    // Taken from tw_e3b_appearance, so both variants show the same firmware-update images and
    // differ only in colors, model image and background.
    val fwUpdateModelImage = tw_e3b_appearance.fwUpdateModelImage
    val fwUpdateLowBattImage = tw_e3b_appearance.fwUpdateLowBattImage
    val fwUpdateFailedImage = tw_e3b_appearance.fwUpdateFailedImage
    val fwUpdateSucceededImage = tw_e3b_appearance.fwUpdateSucceededImage

    // This positional call depends on Appearance declaring its parameters in this order:
    // colorTable, modelImage, bkgrndImage, then the four firmware-update maps.
    Appearance(
        colorTable,
        modelImage,
        bkgrndImage,
        fwUpdateModelImage,
        fwUpdateLowBattImage,
        fwUpdateFailedImage,
        fwUpdateSucceededImage
    )
}
