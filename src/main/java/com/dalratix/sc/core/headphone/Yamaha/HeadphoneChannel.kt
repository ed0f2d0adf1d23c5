/*
 * Lists headphone channels, each with a byte code; Unknown uses -1.
 */
package com.dalratix.sc.core.headphone.Yamaha

enum class HeadphoneChannel(val rawValue: Byte) {
    Unknown(-1),
    Left(0),
    Right(1)
    ;

    override fun toString(): String {
        return when (this) {
            Unknown -> "Unknown"
            Left -> "Left"
            Right -> "Right"
        }
    }
}
