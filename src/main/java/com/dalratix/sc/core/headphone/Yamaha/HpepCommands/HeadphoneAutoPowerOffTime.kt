/*
 * Codes 0 to 4 run from Disable through Hour3 in order of rising time, with Unknown at -1.
 * toString gives short labels such as 5min or 1h, not constant names.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

enum class HeadphoneAutoPowerOffTime(val rawValue: Byte) {
    Unknown(-1),
    Disable(0),
    Min5(1),
    Min30(2),
    Hour1(3),
    Hour3(4);

    override fun toString(): String {
        return when(this) {
            Unknown -> "Unknown"
            Disable -> "Disable"
            Min5 -> "5min"
            Min30 -> "30min"
            Hour1 -> "1h"
            Hour3 -> "3h"
        }
    }

    companion object {

    }
}
