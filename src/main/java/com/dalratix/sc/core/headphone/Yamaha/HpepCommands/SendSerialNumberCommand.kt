/*
 * Parses a received command whose arguments hold a channel byte followed by serial-number bytes,
 * and exposes them as a map keyed by channel.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

class SendSerialNumberCommand(data:ByteArray)
    : HpepCommand(data) {

    override val serviceCode: Byte get() = 0x06
    override val argumentLength: Int get() = argumentSize
    /**
     * Empty when the command is invalid or the first argument byte matches no HeadphoneChannel,
     * otherwise one entry; the serial runs from the byte after the channel to the first 0xFF or
     * the buffer end, so 0x41 0x42 0xFF gives a two-byte array.
     */
    val serialNumber: Map<HeadphoneChannel, ByteArray> get() {
        val result = mutableMapOf<HeadphoneChannel, ByteArray>()
        if (this.isValid) {
            val channel = HeadphoneChannel.values()
                    .filter { it.rawValue == this.rawData[argumentOffset] }
                    .firstOrNull()
            if (channel != null) {
                val bytes = mutableListOf<Byte>()
                for (i in argumentOffset+1 until rawData.size) {
                    val b = rawData[i]
                    // 0xFF marks the end of the serial number
                    if (b == 0xFF.toByte()) {
                        break
                    }
                    bytes.add(b)
                }
                result[channel] = bytes.toByteArray()
            }
        }
        return result
    }
    companion object {
        const val argumentSize = 13
    }
}
