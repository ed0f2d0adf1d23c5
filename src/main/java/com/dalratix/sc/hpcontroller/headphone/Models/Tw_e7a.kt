/*
 * Assembles this separate-earpiece model's Appearance. A model image is paired with four
 * firmware-update maps keyed by HeadphoneChannel: the model and failed maps split into Right
 * (first stage) and Left (second stage) drawables, while the low-battery and succeeded maps hold
 * only an Unknown entry.
 */
package com.dalratix.sc.hpcontroller.headphone.Models

import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.headphone.Appearance

val tw_e7a_appearance = run {
    val modelImage = R.drawable.model_tw_e7a_bk

    val firstStageChannel = HeadphoneChannel.Right
    val secondStageChannel = HeadphoneChannel.Left

    val fwUpdateModelImage = mapOf(
        firstStageChannel to R.drawable.fwupdate_model_separate_r,
        secondStageChannel to R.drawable.fwupdate_model_separate_l
    )
    // This map uses the Unknown key instead of the stage channels, so it holds no Right or Left
    // entry.
    val fwUpdateLowBattImage = mapOf(
        HeadphoneChannel.Unknown to R.drawable.fwupdate_low_batt_separate
    )
    val fwUpdateFailedImage = mapOf(
        firstStageChannel to R.drawable.fwupdate_failed_separate_r,
        secondStageChannel to R.drawable.fwupdate_failed_separate_l
    )
    // This map likewise has one Unknown-keyed drawable and no per-side images.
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
