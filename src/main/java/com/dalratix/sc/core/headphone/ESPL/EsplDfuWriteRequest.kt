/*
 * Wraps one chunk of the update file in a frame of four header bytes followed by the chunk.
 */
package com.dalratix.sc.core.headphone.ESPL

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class EsplDfuWriteRequest(filePiece: ByteArray) : EsplDfuRequest(4 + filePiece.size)
{
    companion object
    {
        const val ID = 0x42.toByte()
    }

    init
    {
        rawData[startByteOffset]        = START_BYTE
        rawData[commandByteOffset]      = ID
        // The chunk length goes into two bytes, high byte first, so a 300-byte chunk gives 01 2C
        // and a 304-byte frame.
        rawData[payloadLengthOffset]    = ((filePiece.size and 0xFF00) shr 8).toByte()
        rawData[payloadLengthOffset+1]  = ((filePiece.size and 0x00FF) shr 0).toByte()
        filePiece.copyInto(rawData, payloadLengthOffset+2)
    }

    override val payloadOffset: Int?                = payloadLengthOffset + 2
    override val commandId: Byte                    = ID
    override val responseCommandType: KType         = typeOf<EsplDfuWriteAck>()
}
