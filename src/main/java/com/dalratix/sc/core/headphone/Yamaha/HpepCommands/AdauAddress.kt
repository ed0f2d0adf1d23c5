/*
 * Holds a two-byte address as a high byte and a low byte, and only the companion factories can
 * create it. bytes returns the high byte first, the same order fromBytes reads.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

class AdauAddress {
    companion object {
        const val length: Int = 2

        fun fromValue(addrHigh: UByte, addrLow: UByte): AdauAddress {
            return AdauAddress(addrHigh, addrLow)
        }

        fun fromBytes(bytes: UByteArray): AdauAddress? {
            // An array of any length other than exactly two bytes yields null.
            return bytes.takeIf { it.size == length }?.let {
                AdauAddress(it[0], it[1])
            }
        }
    }

    val bytes: UByteArray get() = ubyteArrayOf(addrHigh, addrLow)

    private constructor(addrHigh: UByte, addrLow: UByte) {
        this.addrHigh = addrHigh
        this.addrLow = addrLow
    }

    val addrHigh: UByte
    val addrLow: UByte
}
