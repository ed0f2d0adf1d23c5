/*
 * Reads the acknowledgement payload at fixed offsets: the status at byte 3, a two-byte request
 * size at byte 4 and a request offset in bytes 6 to 8.
 */
package com.dalratix.sc.core.headphone.ESPL

import com.dalratix.sc.core.tool.toByte
import com.dalratix.sc.core.tool.toUshort

abstract class EsplDfuAck(override val commandId: Byte, data: ByteArray) : EsplCommand(data)
{
    override val payloadOffset = 0x03
    val status: EsplDfuStatus? get()
    {
        payloadOffset ?: return null
        return rawData.toByte(payloadOffset)?.let { raw -> EsplDfuStatus.values().firstOrNull { it.rawValue == raw } }
    }
    val requestSize: Int? get()
    {
        payloadOffset?.let{ return rawData.toUshort(it + 1)?.toInt() }
        return null
    }
    /**
     * Builds the offset high byte first, so bytes 01 02 03 give 66051; a missing byte gives null.
     */
    val requestOffset: Int? get()
    {
        payloadOffset?.let()
        { off ->
            return 3.until(6).fold(0)
            { current, next ->
                val nextByte = rawData.toByte(next + off) ?: return null
                (current shl 8) or (nextByte.toInt() and 0xFF)
            }
        }

        return null
    }
}
