/*
 * Enumerates the ambient setting's byte codes 0 to 2 plus Unknown at -1; toString returns each
 * constant's own name.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

enum class HeadphoneAmbMode(
    val rawValue: Byte
) {
    Unknown(-1),
    OFF(0),
    ANC(1),
    HearThrough(2);

    override fun toString(): String {
        return when(this) {
            Unknown -> "Unknown"
            OFF -> "OFF"
            ANC -> "ANC"
            HearThrough -> "HearThrough"
        }
    }

    companion object {

    }
}
