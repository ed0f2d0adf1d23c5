/*
 * Produces the Appearance for this overhead model from its own model image and four single-entry
 * firmware-update maps. Each map is keyed by HeadphoneChannel.Unknown and points at a shared
 * overhead drawable, and the other Appearance fields are left at their defaults.
 */
package com.dalratix.sc.hpcontroller.headphone.Models

import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.headphone.Appearance

val yh_l700a_appearance = run {
    val modelImage = R.drawable.model_yh_l700a_bk

    // The maps below are keyed only by Unknown, so there are no Right or Left images for any
    // firmware-update stage.
    val firstStageChannel = HeadphoneChannel.Unknown

    val fwUpdateModelImage = mapOf(
        firstStageChannel to R.drawable.fwupdate_model_overhead
    )
    val fwUpdateLowBattImage = mapOf(
        firstStageChannel to R.drawable.fwupdate_low_batt_overhead
    )
    val fwUpdateFailedImage = mapOf(
        firstStageChannel to R.drawable.fwupdate_failed_overhead
    )
    val fwUpdateSucceededImage = mapOf(
        firstStageChannel to R.drawable.fwupdate_succeeded_overhead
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
