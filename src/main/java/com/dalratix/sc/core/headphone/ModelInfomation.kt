/*
 * Holds one headphone model's fixed description: audio port names, type, name, channels, battery
 * table, feature flags, the values each setting command accepts, and firmware update and manual
 * data. A data class would compare its array properties by reference, so equals and hashCode are
 * written out by hand to use array contents instead. This keeps two separately built records with
 * the same elements equal and gives them the same hash, which HashMap and HashSet need.
 */
package com.dalratix.sc.core.headphone

import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbientSoundGain
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbientSoundMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAutoPowerOffTime
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneEXOptimizerMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneGamingMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneHeadTrackingMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneKikuVREnable
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneKikuVRMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneSensorType
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneVCareControlMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneWearDetectionMode

/**
 * The flags default to false and each valid-value array defaults to empty, so a model built
 * without them lists no values for those settings. fwIndexFilename, fwUpdateProtocol and manualUrl
 * have no defaults and must always be passed; manualUrl may be null.
 */
data class ModelInfomation(
    val audioPortName: Array<String>,
    val modelType: ModelType,
    val modelName: String,
    val existingChannel: Array<HeadphoneChannel>,
    val battLevelTable: BatteryLevelTable,
    val hasMic: Boolean = false,
    val hasBDAddressNotification: Boolean = false,
    val hasProximityNotification: Boolean = false,
    val hasAdauMemoryOperation: Boolean = false,
    val validVCareControlMode: Array<HeadphoneVCareControlMode> = arrayOf(),
    val validAmbMode: Array<HeadphoneAmbMode> = arrayOf(),
    val validAutoPowerOffTime: Array<HeadphoneAutoPowerOffTime> = arrayOf(),
    val validEXOptimizerMode: Array<HeadphoneEXOptimizerMode> = arrayOf(),
    val validKikuVREnable: Array<HeadphoneKikuVREnable> = arrayOf(),
    val validKikuVRMode: Array<HeadphoneKikuVRMode> = arrayOf(),
    val validSensorType: Array<HeadphoneSensorType> = arrayOf(),
    val validHeadTrackingMode: Array<HeadphoneHeadTrackingMode> = arrayOf(),
    val validAmbientSoundMode: Array<HeadphoneAmbientSoundMode> = arrayOf(),
    val validAmbientSoundGain: Array<HeadphoneAmbientSoundGain> = arrayOf(),
    val validWearDetectionMode: Array<HeadphoneWearDetectionMode> = arrayOf(),
    val validGamingMode: Array<HeadphoneGamingMode> = arrayOf(),
    val fwIndexFilename: String,
    val fwUpdateProtocol: FirmwareUpdateProtocol,
    val manualUrl: String?
) {
    // Arrays are compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        // An identity match returns true at once and skips all the field checks.
        if (this === other) return true
        // A null other gives a null class here, which never matches, so null returns false without
        // a separate check.
        if (javaClass != other?.javaClass) return false

        // The class check above guarantees this cast cannot fail.
        other as ModelInfomation

        // contentEquals checks length and then each element in order, so the same elements in a
        // different order count as unequal.
        if (!audioPortName.contentEquals(other.audioPortName)) return false
        if (modelType != other.modelType) return false
        if (modelName != other.modelName) return false
        if (!existingChannel.contentEquals(other.existingChannel)) return false
        if (battLevelTable != other.battLevelTable) return false
        if (hasMic != other.hasMic) return false
        if (hasBDAddressNotification != other.hasBDAddressNotification) return false
        if (hasProximityNotification != other.hasProximityNotification) return false
        if (hasAdauMemoryOperation != other.hasAdauMemoryOperation) return false
        if (!validVCareControlMode.contentEquals(other.validVCareControlMode)) return false
        if (!validAmbMode.contentEquals(other.validAmbMode)) return false
        if (!validAutoPowerOffTime.contentEquals(other.validAutoPowerOffTime)) return false
        if (!validEXOptimizerMode.contentEquals(other.validEXOptimizerMode)) return false
        if (!validKikuVREnable.contentEquals(other.validKikuVREnable)) return false
        if (!validKikuVRMode.contentEquals(other.validKikuVRMode)) return false
        if (!validSensorType.contentEquals(other.validSensorType)) return false
        if (!validHeadTrackingMode.contentEquals(other.validHeadTrackingMode)) return false
        if (!validAmbientSoundMode.contentEquals(other.validAmbientSoundMode)) return false
        if (!validAmbientSoundGain.contentEquals(other.validAmbientSoundGain)) return false
        if (!validWearDetectionMode.contentEquals(other.validWearDetectionMode)) return false
        if (!validGamingMode.contentEquals(other.validGamingMode)) return false
        if (fwIndexFilename != other.fwIndexFilename) return false
        if (fwUpdateProtocol != other.fwUpdateProtocol) return false
        // Kotlin's == on nullable strings treats two nulls as equal and null against a string as
        // unequal.
        if (manualUrl != other.manualUrl) return false

        return true
    }

    /**
     * The hash must use the same properties in the same content-based way as equals. Otherwise two
     * equal records could hash differently and be missed in hashed collections.
     */
    override fun hashCode(): Int {
        var result = audioPortName.contentHashCode()
        // Each step multiplies the running value by 31 and adds the next hash, so order matters.
        // For example, a running value of 2 followed by a hash of 5 gives 67. Int overflow simply
        // wraps around.
        result = 31 * result + modelType.hashCode()
        result = 31 * result + modelName.hashCode()
        result = 31 * result + existingChannel.contentHashCode()
        result = 31 * result + battLevelTable.hashCode()
        // On the JVM, Boolean hashes to 1231 for true and 1237 for false, so each flag still
        // shifts the result.
        result = 31 * result + hasMic.hashCode()
        result = 31 * result + hasBDAddressNotification.hashCode()
        result = 31 * result + hasProximityNotification.hashCode()
        result = 31 * result + hasAdauMemoryOperation.hashCode()
        // An empty array has a fixed content hash, so two models that both leave a setting empty
        // agree here.
        result = 31 * result + validVCareControlMode.contentHashCode()
        result = 31 * result + validAmbMode.contentHashCode()
        result = 31 * result + validAutoPowerOffTime.contentHashCode()
        result = 31 * result + validEXOptimizerMode.contentHashCode()
        result = 31 * result + validKikuVREnable.contentHashCode()
        result = 31 * result + validKikuVRMode.contentHashCode()
        result = 31 * result + validSensorType.contentHashCode()
        result = 31 * result + validHeadTrackingMode.contentHashCode()
        result = 31 * result + validAmbientSoundMode.contentHashCode()
        result = 31 * result + validAmbientSoundGain.contentHashCode()
        result = 31 * result + validWearDetectionMode.contentHashCode()
        result = 31 * result + validGamingMode.contentHashCode()
        result = 31 * result + fwIndexFilename.hashCode()
        result = 31 * result + fwUpdateProtocol.hashCode()
        // Kotlin's hashCode on a nullable receiver returns 0 for null, so a missing manual URL
        // does not throw.
        result = 31 * result + manualUrl.hashCode()
        return result
    }
}
