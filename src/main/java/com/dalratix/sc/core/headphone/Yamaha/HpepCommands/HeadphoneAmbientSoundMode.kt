/*
 * Maps the ambient sound setting to byte codes: 0 OFF, 1 AmbientSound, 2 TalkThrough, and -1
 * Unknown. toString echoes each name.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

enum class HeadphoneAmbientSoundMode(
    val rawValue: Byte
) {
    Unknown(-1),
    OFF(0),
    AmbientSound(1),
    TalkThrough(2);

    override fun toString(): String {
        return when(this) {
            Unknown -> "Unknown"
            OFF -> "OFF"
            AmbientSound -> "AmbientSound"
            TalkThrough -> "TalkThrough"
        }
    }

    companion object {

    }
}
