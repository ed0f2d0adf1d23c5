/*
 * On/off switch for head tracking: OFF is byte 0, ON byte 1, Unknown byte -1.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

enum class HeadphoneHeadTrackingMode(val rawValue: Byte) {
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
