/*
 * Base for frames made of a 0xAA marker, a command byte and, when there is a payload, a length
 * field before it. Subclasses supply commandId and payloadOffset, and the getters use them to
 * check the header, work out the frame size and tell whether the whole frame has arrived.
 */
package com.dalratix.sc.core.headphone.ESPL

import com.dalratix.sc.core.headphone.HeadphoneCommand
import com.dalratix.sc.core.tool.toByte
import com.dalratix.sc.core.tool.toUshort

abstract class EsplCommand protected constructor(data: ByteArray) : HeadphoneCommand(data)
{
    companion object
    {
        const val START_BYTE: Byte      = 0xAA.toByte()
        const val startByteOffset       = 0x00
        const val commandByteOffset     = 0x01
        const val payloadLengthOffset   = 0x02
    }
    protected abstract val commandId: Byte
    protected open val payloadOffset: Int? = null
    /**
     * Offset 3 reads a one-byte length and offset 4 a two-byte one, while any other offset gives
     * null; for example, offset 3 with length byte 5 gives a commandLength of 8.
     */
    protected val payloadLength: Int?
        get()
        {
            return if(isCommand != true)
                null
            else
            {
                when (payloadOffset)
                {
                    null -> 0
                    3    -> this.rawData.toByte(payloadLengthOffset)?.toInt()?.and(0xFF)
                    4    -> this.rawData.toUshort(payloadLengthOffset)?.toInt()
                    else -> null
                }
            }
        }

    /**
     * Null means there are too few bytes to judge the header yet, and false means a header byte
     * differs.
     */
    override val isCommand: Boolean? get()
    {
        if(this.rawData.size <= startByteOffset) return null
        else if(this.rawData.toByte(startByteOffset) != START_BYTE) return false

        if(this.rawData.size <= commandByteOffset) return null
        else if(this.rawData.toByte(commandByteOffset) != commandId) return false

        return true
    }

    override val commandLength: Int? get()
    {
        if(this.isCommand == false)
            return null

        if(payloadOffset == null)
            return 2

        return (payloadOffset ?: return null) + (payloadLength ?: return null)
    }

    /**
     * A null length is compared against Int.MAX_VALUE, so the frame counts as not yet complete.
     */
    override val isValid: Boolean get() = (this.isCommand == true) && (this.rawData.size >= commandLength ?: Int.MAX_VALUE)
}
