/*
 * Wear detection switch: byte 0 is OFF, 1 is ON, and -1 is Unknown.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

enum class HeadphoneWearDetectionMode(val rawValue: Byte) {
    Unknown(-1),
    OFF(0),
    ON(1);

    override fun toString(): String {
        return when(this) {
            Unknown -> "Unknown"
            OFF -> "OFF"
            ON -> "ON"
        }
    }

    companion object {

    }
}
