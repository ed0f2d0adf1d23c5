/*
 * Turns headphone setting enums into user-facing text: a title per setting, a display string per
 * value, and a flag for whether a value counts as off or unset. Each setting gets a trio of
 * extension functions (getTitleText, getDisplayText and isNegative), and every string is resolved
 * through the application's resources. For two settings the wording and the negative rule depend
 * on the primary device's model information, which is looked up again on every call. The functions
 * at the end take a KType, match its classifier to one of the ten enum classes, and route to that
 * enum's extension. When no value of that enum is passed, they fall back to the primary device's
 * current setting.
 */
package com.dalratix.sc.hpcontroller

import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbientSoundMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAutoPowerOffTime
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneEXOptimizerMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneHeadTrackingMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneKikuVREnable
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneKikuVRMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneSensorType
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneVCareControlMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneWearDetectionMode
import kotlin.reflect.KType

/**
 * Placeholder text returned by every getDisplayText when the receiver is null or is a constant
 * that the branch does not list.
 */
val nodataString = "---"

/**
 * Every title and value string in this file passes through here, so the application instance must
 * exist before any of these functions run.
 */
private fun getString(id: Int):String
{
    return Application.getInstance().getString(id)
}

//== VCareControlMode
fun HeadphoneVCareControlMode.Companion.getTitleText():String
{
    return getString(R.string.ListeningCare_Title)
}

/**
 * The receiver is nullable so that an unknown or not-yet-read setting still gets text; null falls
 * through to nodataString.
 */
fun HeadphoneVCareControlMode?.getDisplayText():String
{
    return when(this)
    {
        HeadphoneVCareControlMode.OFF -> getString(R.string.ListeningCare_Value_Off)
        HeadphoneVCareControlMode.ON -> getString(R.string.ListeningCare_Value_On)
        else -> nodataString
    }
}

/**
 * Only ON is non-negative; OFF, null and any other constant all count as negative.
 */
fun HeadphoneVCareControlMode?.isNegative():Boolean
{
    return when(this)
    {
        HeadphoneVCareControlMode.ON -> false
        else -> true
    }
}

//== AutoPowerOffTime
fun HeadphoneAutoPowerOffTime.Companion.getTitleText():String
{
    return getString(R.string.AutoPowerOff_Title)
}

/**
 * Disable gets its own Off text, while any constant not listed here shows "---".
 */
fun HeadphoneAutoPowerOffTime?.getDisplayText():String
{
    return when(this)
    {
        HeadphoneAutoPowerOffTime.Disable -> getString(R.string.AutoPowerOff_Value_Off)
        HeadphoneAutoPowerOffTime.Min5 -> getString(R.string.AutoPowerOff_Value_5min)
        HeadphoneAutoPowerOffTime.Min30 -> getString(R.string.AutoPowerOff_Value_30min)
        HeadphoneAutoPowerOffTime.Hour1 -> getString(R.string.AutoPowerOff_Value_1h)
        HeadphoneAutoPowerOffTime.Hour3 -> getString(R.string.AutoPowerOff_Value_3h)
        else -> nodataString
    }
}

/**
 * Each of the four timed values is non-negative; Disable and null are negative.
 */
fun HeadphoneAutoPowerOffTime?.isNegative():Boolean
{
    return when(this)
    {
        HeadphoneAutoPowerOffTime.Min5,
        HeadphoneAutoPowerOffTime.Min30,
        HeadphoneAutoPowerOffTime.Hour1,
        HeadphoneAutoPowerOffTime.Hour3 -> false
        else -> true
    }
}

//== AmbMode
fun HeadphoneAmbMode.Companion.isAmbientSoundType():Boolean
{
    // The device name falls back to an empty string when there is no primary device. The result is
    // true only when the model lists exactly two AmbMode values and HearThrough is one of them.
    // For example, [OFF, HearThrough] gives true, while [OFF, HearThrough, ANC] gives false
    // because its size is 3. No model info or no list gives false.
    val device = Application.primaryDevice
    val info = com.dalratix.sc.core_support.modelInfomationFromDeviceName(device?.deviceName ?: "")
    val patterns = info?.validAmbMode
    if (patterns != null && patterns.size == 2)
    {
        return patterns.contains(HeadphoneAmbMode.HearThrough)
    }
    return false
}

fun HeadphoneAmbMode.Companion.getTitleText():String
{
    // For a two-value ambient model the setting is titled as ambient sound; otherwise it is titled
    // as noise cancelling.
    return if (HeadphoneAmbMode.Companion.isAmbientSoundType()) getString(R.string.AmbientSound_Title) else getString(R.string.NoiseCancelling_Title)
}

/**
 * The same constant gets different text per model family: HearThrough reads as ambient "on" on
 * two-value models but as the ambient option of noise cancelling otherwise. On a two-value model,
 * ANC is unlisted and shows "---".
 */
fun HeadphoneAmbMode?.getDisplayText():String
{
    return if (HeadphoneAmbMode.Companion.isAmbientSoundType())
    {
        when(this)
        {
            HeadphoneAmbMode.OFF -> getString(R.string.AmbientSound_Value_Off)
            HeadphoneAmbMode.HearThrough -> getString(R.string.AmbientSound_Value_On)
            else -> nodataString
        }
    }
    else
    {
        when(this)
        {
            HeadphoneAmbMode.OFF -> getString(R.string.NoiseCancelling_Value_Off)
            HeadphoneAmbMode.HearThrough -> getString(R.string.NoiseCancelling_Value_AmbientSound)
            HeadphoneAmbMode.ANC -> getString(R.string.NoiseCancelling_Value_NoiseCancel)
            else -> nodataString
        }
    }
}

/**
 * On two-value ambient models only HearThrough is non-negative, so ANC counts as negative there.
 * On other models both HearThrough and ANC are non-negative, and only OFF or null are negative.
 */
fun HeadphoneAmbMode?.isNegative():Boolean
{
    return if (HeadphoneAmbMode.Companion.isAmbientSoundType())
    {
        when(this)
        {
            HeadphoneAmbMode.HearThrough -> false
            else -> true
        }
    }
    else
    {
        when(this)
        {
            HeadphoneAmbMode.HearThrough,
            HeadphoneAmbMode.ANC -> false
            else -> true
        }
    }
}

//== EXOptimizerMode
fun HeadphoneEXOptimizerMode.Companion.getTitleText():String
{
    return getString(R.string.ListeningOptimizer_Title)
}

/**
 * Plain ON/OFF mapping; null or unlisted constants show "---".
 */
fun HeadphoneEXOptimizerMode?.getDisplayText():String
{
    return when(this)
    {
        HeadphoneEXOptimizerMode.OFF -> getString(R.string.ListeningOptimizer_Value_Off)
        HeadphoneEXOptimizerMode.ON -> getString(R.string.ListeningOptimizer_Value_On)
        else -> nodataString
    }
}

/**
 * Only ON is non-negative.
 */
fun HeadphoneEXOptimizerMode?.isNegative():Boolean
{
    return when(this)
    {
        HeadphoneEXOptimizerMode.ON -> false
        else -> true
    }
}

//== KikuVREnable
fun HeadphoneKikuVREnable.Companion.getTitleText():String
{
    return getString(R.string.KikuVR_Enable_Title)
}

/**
 * ON and OFF map to their own strings; null shows "---".
 */
fun HeadphoneKikuVREnable?.getDisplayText():String
{
    return when(this)
    {
        HeadphoneKikuVREnable.OFF -> getString(R.string.KikuVR_Enable_Value_Off)
        HeadphoneKikuVREnable.ON -> getString(R.string.KikuVR_Enable_Value_On)
        else -> nodataString
    }
}

/**
 * Only ON is non-negative; this enable flag also gates the KikuVR mode and head tracking commands
 * in getHeadphoneCommandEnable.
 */
fun HeadphoneKikuVREnable?.isNegative():Boolean
{
    return when(this)
    {
        HeadphoneKikuVREnable.ON -> false
        else -> true
    }
}

//== KikuVRMode
fun HeadphoneKikuVRMode.Companion.getTitleText():String
{
    return getString(R.string.KikuVR_Mode_Title)
}

/**
 * Each of the seven effect modes plus OFF has its own string; null or unlisted constants show
 * "---".
 */
fun HeadphoneKikuVRMode?.getDisplayText():String
{
    return when(this)
    {
        HeadphoneKikuVRMode.OFF -> getString(R.string.KikuVR_Mode_Value_Off)
        HeadphoneKikuVRMode.Cinema -> getString(R.string.KikuVR_Mode_Value_Cinema)
        HeadphoneKikuVRMode.Drama -> getString(R.string.KikuVR_Mode_Value_Drama)
        HeadphoneKikuVRMode.MusicVideo -> getString(R.string.KikuVR_Mode_Value_MusicVideo)
        HeadphoneKikuVRMode.ConcertHall -> getString(R.string.KikuVR_Mode_Value_ConcertHall)
        HeadphoneKikuVRMode.OutdoorLive -> getString(R.string.KikuVR_Mode_Value_OutdoorLive)
        HeadphoneKikuVRMode.AudioRoom -> getString(R.string.KikuVR_Mode_Value_AudioROOM)
        HeadphoneKikuVRMode.BGM -> getString(R.string.KikuVR_Mode_Value_BackGroundMusic)
        else -> nodataString
    }
}

/**
 * Any of the seven named effect modes is non-negative; OFF and null are negative.
 */
fun HeadphoneKikuVRMode?.isNegative():Boolean
{
    return when(this)
    {
        HeadphoneKikuVRMode.Cinema,
        HeadphoneKikuVRMode.Drama,
        HeadphoneKikuVRMode.MusicVideo,
        HeadphoneKikuVRMode.ConcertHall,
        HeadphoneKikuVRMode.OutdoorLive,
        HeadphoneKikuVRMode.AudioRoom,
        HeadphoneKikuVRMode.BGM -> false
        else -> true
    }
}

//== SensorType
fun HeadphoneSensorType.Companion.getTitleText():String
{
    return getString(R.string.SensorType_Title)
}

/**
 * The three sensor kinds each have their own string, and no OFF constant is listed, so only null
 * or unlisted constants show "---".
 */
fun HeadphoneSensorType?.getDisplayText():String
{
    return when(this)
    {
        HeadphoneSensorType.Quaternion -> getString(R.string.SensorType_Value_Quaternion)
        HeadphoneSensorType.Accelerator -> getString(R.string.SensorType_Value_Accelerator)
        HeadphoneSensorType.Gyro -> getString(R.string.SensorType_Value_Gyro)
        else -> nodataString
    }
}

/**
 * Negative only for null or a constant outside the three listed sensor kinds.
 */
fun HeadphoneSensorType?.isNegative():Boolean
{
    return when(this)
    {
        HeadphoneSensorType.Quaternion,
        HeadphoneSensorType.Accelerator,
        HeadphoneSensorType.Gyro -> false
        else -> true
    }
}

//== HeadTrackingMode
fun HeadphoneHeadTrackingMode.Companion.getTitleText():String
{
    return getString(R.string.HeadTracking_Title)
}

/**
 * ON and OFF map to their own strings; null shows "---".
 */
fun HeadphoneHeadTrackingMode?.getDisplayText():String
{
    return when(this)
    {
        HeadphoneHeadTrackingMode.OFF -> getString(R.string.HeadTracking_Value_Off)
        HeadphoneHeadTrackingMode.ON -> getString(R.string.HeadTracking_Value_On)
        else -> nodataString
    }
}

/**
 * Only ON is non-negative.
 */
fun HeadphoneHeadTrackingMode?.isNegative():Boolean
{
    return when(this)
    {
        HeadphoneHeadTrackingMode.ON -> false
        else -> true
    }
}

//== AmbientSoundMode
fun HeadphoneAmbientSoundMode.Companion.isOnOffType():Boolean
{
    // Unlike isAmbientSoundType, this checks only that the model's validAmbientSoundMode list has
    // exactly two entries, whatever they are. For example, [OFF, AmbientSound] gives true, and
    // [OFF, AmbientSound, TalkThrough] gives false. No model info gives false.
    val device = Application.primaryDevice
    val info = com.dalratix.sc.core_support.modelInfomationFromDeviceName(device?.deviceName ?: "")
    val patterns = info?.validAmbientSoundMode
    if (patterns != null && patterns.size == 2)
    {
        return true
    }
    return false
}

fun HeadphoneAmbientSoundMode.Companion.getTitleText():String
{
    return getString(R.string.AmbientSoundMode_Title)
}

/**
 * Two-entry models reuse the AmbientSound_Value strings shared with AmbMode, and on them
 * TalkThrough is unlisted and shows "---". Other models use this setting's own three strings.
 */
fun HeadphoneAmbientSoundMode?.getDisplayText():String
{
    return if (HeadphoneAmbientSoundMode.Companion.isOnOffType())
    {
        when(this)
        {
            HeadphoneAmbientSoundMode.OFF -> getString(R.string.AmbientSound_Value_Off)
            HeadphoneAmbientSoundMode.AmbientSound -> getString(R.string.AmbientSound_Value_On)
            else -> nodataString
        }
    }
    else
    {
        when (this) {
            HeadphoneAmbientSoundMode.OFF -> getString(R.string.AmbientSoundMode_Value_Off)
            HeadphoneAmbientSoundMode.AmbientSound -> getString(R.string.AmbientSoundMode_Value_On)
            HeadphoneAmbientSoundMode.TalkThrough -> getString(R.string.AmbientSoundMode_Value_TalkThrough)
            else -> nodataString
        }
    }
}

/**
 * On two-entry models only AmbientSound is non-negative, so TalkThrough counts as negative.
 * Otherwise both AmbientSound and TalkThrough are non-negative.
 */
fun HeadphoneAmbientSoundMode?.isNegative():Boolean
{
    return if (HeadphoneAmbientSoundMode.Companion.isOnOffType())
    {
        when(this)
        {
            HeadphoneAmbientSoundMode.AmbientSound -> false
            else -> true
        }
    }
    else
    {
        when(this)
        {
            HeadphoneAmbientSoundMode.AmbientSound,
            HeadphoneAmbientSoundMode.TalkThrough -> false
            else -> true
        }
    }
}

//== WearDetectionMode
fun HeadphoneWearDetectionMode.Companion.getTitleText():String
{
    return getString(R.string.WearDetection_Title)
}

/**
 * ON and OFF map to their own strings; null shows "---".
 */
fun HeadphoneWearDetectionMode?.getDisplayText():String
{
    return when(this)
    {
        HeadphoneWearDetectionMode.OFF -> getString(R.string.WearDetection_Value_Off)
        HeadphoneWearDetectionMode.ON -> getString(R.string.WearDetection_Value_On)
        else -> nodataString
    }
}

/**
 * Only ON is non-negative.
 */
fun HeadphoneWearDetectionMode?.isNegative():Boolean
{
    return when(this)
    {
        HeadphoneWearDetectionMode.ON -> false
        else -> true
    }
}

/**
 * Matching uses the classifier, so a nullable and a non-null type of the same enum resolve alike.
 * A null type or a class not listed here yields an empty string rather than nodataString.
 */
fun getHeadphonePropertyName(type: KType?): String
{
    return when(type?.classifier)
    {
        HeadphoneVCareControlMode::class  -> HeadphoneVCareControlMode.getTitleText()
        HeadphoneAmbMode::class -> HeadphoneAmbMode.getTitleText()
        HeadphoneAutoPowerOffTime::class -> HeadphoneAutoPowerOffTime.getTitleText()
        HeadphoneEXOptimizerMode::class -> HeadphoneEXOptimizerMode.getTitleText()
        HeadphoneKikuVREnable::class -> HeadphoneKikuVREnable.getTitleText()
        HeadphoneKikuVRMode::class -> HeadphoneKikuVRMode.getTitleText()
        HeadphoneSensorType::class -> HeadphoneSensorType.getTitleText()
        HeadphoneHeadTrackingMode::class -> HeadphoneHeadTrackingMode.getTitleText()
        HeadphoneAmbientSoundMode::class -> HeadphoneAmbientSoundMode.getTitleText()
        HeadphoneWearDetectionMode::class -> HeadphoneWearDetectionMode.getTitleText()
        else -> ""
    }
}

/**
 * The value is cast with as?, so null or a value of another type is replaced by the primary
 * device's stored setting. For example, passing null with the AmbMode type shows the device's
 * ambMode. If that is also null, the extension returns "---". An unmatched type returns an empty
 * string.
 */
fun getHeadphonePropertyValueText(type: KType?, value: Any?): String
{
    val device = Application.primaryDevice
    return when(type?.classifier)
    {
        HeadphoneVCareControlMode::class  -> (value as? HeadphoneVCareControlMode ?: device?.vcareControlMode).getDisplayText()
        HeadphoneAmbMode::class -> (value as? HeadphoneAmbMode ?: device?.ambMode).getDisplayText()
        HeadphoneAutoPowerOffTime::class -> (value as? HeadphoneAutoPowerOffTime ?: device?.autoPowerOffTime).getDisplayText()
        HeadphoneEXOptimizerMode::class -> (value as? HeadphoneEXOptimizerMode ?: device?.exOptimizerMode).getDisplayText()
        HeadphoneKikuVREnable::class -> (value as? HeadphoneKikuVREnable ?: device?.kikuVREnable).getDisplayText()
        HeadphoneKikuVRMode::class -> (value as? HeadphoneKikuVRMode ?: device?.kikuVRMode).getDisplayText()
        HeadphoneSensorType::class -> (value as? HeadphoneSensorType ?: device?.sensorType).getDisplayText()
        HeadphoneHeadTrackingMode::class -> (value as? HeadphoneHeadTrackingMode ?: device?.headTrackingMode).getDisplayText()
        HeadphoneAmbientSoundMode::class -> (value as? HeadphoneAmbientSoundMode ?: device?.ambientSoundMode).getDisplayText()
        HeadphoneWearDetectionMode::class -> (value as? HeadphoneWearDetectionMode ?: device?.wearDetectionMode).getDisplayText()
        else -> ""
    }
}

/**
 * Uses the same fallback as getHeadphonePropertyValueText. An unmatched or null type returns true,
 * so anything unrecognised is treated as negative.
 */
fun getHeadphonePropertyValueNegative(type: KType?, value: Any?): Boolean
{
    val device = Application.primaryDevice
    return when(type?.classifier)
    {
        HeadphoneVCareControlMode::class  -> (value as? HeadphoneVCareControlMode ?: device?.vcareControlMode).isNegative()
        HeadphoneAmbMode::class -> (value as? HeadphoneAmbMode ?: device?.ambMode).isNegative()
        HeadphoneAutoPowerOffTime::class -> (value as? HeadphoneAutoPowerOffTime ?: device?.autoPowerOffTime).isNegative()
        HeadphoneEXOptimizerMode::class -> (value as? HeadphoneEXOptimizerMode ?: device?.exOptimizerMode).isNegative()
        HeadphoneKikuVREnable::class -> (value as? HeadphoneKikuVREnable ?: device?.kikuVREnable).isNegative()
        HeadphoneKikuVRMode::class -> (value as? HeadphoneKikuVRMode ?: device?.kikuVRMode).isNegative()
        HeadphoneSensorType::class -> (value as? HeadphoneSensorType ?: device?.sensorType).isNegative()
        HeadphoneHeadTrackingMode::class -> (value as? HeadphoneHeadTrackingMode ?: device?.headTrackingMode).isNegative()
        HeadphoneAmbientSoundMode::class -> (value as? HeadphoneAmbientSoundMode ?: device?.ambientSoundMode).isNegative()
        HeadphoneWearDetectionMode::class -> (value as? HeadphoneWearDetectionMode ?: device?.wearDetectionMode).isNegative()
        else -> true
    }
}

/**
 * KikuVR mode and head tracking are enabled only while the primary device reports KikuVR enable as
 * ON, which is false when there is no device. Every other type, including a null type, is always
 * enabled.
 */
fun getHeadphoneCommandEnable(type: KType?): Boolean
{
    return when(type?.classifier)
    {
        HeadphoneKikuVRMode::class,
        HeadphoneHeadTrackingMode::class -> Application.primaryDevice?.kikuVREnable == HeadphoneKikuVREnable.ON
        else -> true
    }
}
