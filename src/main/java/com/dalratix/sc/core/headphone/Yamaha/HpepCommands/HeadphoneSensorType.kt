/*
 * Names the sensor kind read from a sample's first byte: 0 Quaternion, 1 Accelerator, 2 Gyro, and
 * -1 Unknown.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

enum class HeadphoneSensorType(val rawValue: Byte) {
    Unknown(-1),
    Quaternion(0),
    Accelerator(1),
    Gyro(2);

    override fun toString(): String {
        return when (this) {
            Unknown -> "Unknown"
            Quaternion -> "Quaternion"
            Accelerator -> "Accelerator"
            Gyro -> "Gyro"
        }
    }

    companion object {

    }
}
