/*
 * Builds or parses a command carrying an AdauAddress high and low byte followed by 1, 4 or 5 value
 * bytes. The argument length comes from the buffer size, and the service code, validity, addr and
 * value are all derived from it.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

class SetAdauBytes : HpepCommand {
    // The service code depends on the number of value bytes
    override val serviceCode: Byte get() {
        val length = valueLength
        if (length == 1) {
            return 0x80.toByte()
        } else if (length == 4) {
            return 0x82.toByte()
        } else if (length == 5) {
            return 0x84.toByte()
        }
        // Any other value count, such as 2, yields 0xFF.
        return 0xFF.toByte()
    }

    override val argumentLength: Int get() {
        return rawData.size - argumentOffset
    }

    /**
     * A 3-byte value fails here even when the base length check passes.
     */
    override fun isValidArgumentLength(): Boolean {
        val valueLength = valueLength
        return super.isValidArgumentLength() && (valueLength == 1 || valueLength == 4 || valueLength == 5)
    }

    constructor(data: ByteArray) : super(data)
    constructor(address: AdauAddress, value: UByteArray) : super(AdauAddress.length + value.size) {
        // serviceCode reads valueLength from rawData.size, so it only works after super has sized
        // the buffer; a 4-byte value gives 0x82.
        rawData[serviceCodeOffset] = serviceCode
        rawData[argumentOffset + 0] = address.addrHigh.toByte()
        rawData[argumentOffset + 1] = address.addrLow.toByte()
        for (i in value.indices) {
            rawData[argumentOffset + AdauAddress.length + i] = value[i].toByte()
        }
    }

    val addr: AdauAddress? get() {
        if (rawData.size < argumentOffset + AdauAddress.length) {
            return null
        }
        return AdauAddress.fromValue(
            rawData[argumentOffset + 0].toUByte(),
            rawData[argumentOffset + 1].toUByte()
        )
    }

    val valueLength: Int
        get() = argumentLength - AdauAddress.length

    val value: UByteArray
        get() {
            // Clamped so a buffer shorter than the address yields an empty array instead of a
            // negative size.
            val length = valueLength.coerceAtLeast(0)
            val value = UByteArray(length)
            for (i in value.indices) {
                value[i] = rawData[argumentOffset + AdauAddress.length + i].toUByte()
            }
            return value
        }

    companion object
}
