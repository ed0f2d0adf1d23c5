/*
 * Wraps a received byte array whose argument is every byte after argumentOffset, and exposes those
 * bytes as unsigned values. The service code depends on that length: one byte gives 0x81, four
 * bytes give 0x83, and any other length gives 0xFF. Validity adds this one-or-four length check to
 * the base rule.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

internal class SendAdauBytes(data: ByteArray) : HpepCommand(data) {
    override val serviceCode: Byte
        get() {
            return when (valueLength) {
                1 -> {
                    0x81.toByte()
                }
                4 -> {
                    0x83.toByte()
                }
                else -> {
                    0xFF.toByte()
                }
            }
        }

    override val argumentLength: Int
        get() = rawData.count() - argumentOffset

    override fun isValidArgumentLength(): Boolean {
            val length = valueLength
            return super.isValidArgumentLength() && (length == 0x01 || length == 0x04)
        }

    val valueLength
        get() = argumentLength

    @OptIn(ExperimentalUnsignedTypes::class)
    val value: UByteArray get() {
        // maxOf turns a negative length into 0 when rawData is shorter than argumentOffset; for
        // example, 3 bytes with offset 5 gives -2, so the result is an empty array.
        val length = maxOf(valueLength, 0)
        val value = ByteArray(length)
        for (i in 0 until length) {
            value[i] = rawData[argumentOffset + i]
        }
        return value.toUByteArray()
    }

    companion object
}
