package com.dalratix.sc.hpcontroller.headphone

import androidx.annotation.DrawableRes
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel

/**
 * Only colors and bkgrndImage have defaults. The four firmware-update image maps are keyed by
 * headphone channel.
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
