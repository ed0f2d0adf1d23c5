/*
 * Enable flag whose byte is 0 for OFF and 1 for ON, with Unknown at -1.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

enum class HeadphoneKikuVREnable(val rawValue: Byte) {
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
