/*
 * Pairs each gain level with a byte code, 0 to 2 for Small through Large and -1 for Unknown.
 * toString returns the constant name unchanged.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

enum class HeadphoneAmbientSoundGain(
    val rawValue: Byte
) {
    Unknown(-1),
    Small(0),
    Midium(1),
    Large(2);

    override fun toString(): String {
        return when(this) {
            Unknown -> "Unknown"
            Small -> "Small"
            Midium -> "Midium"
            Large -> "Large"
        }
    }

    companion object {

    }
}
