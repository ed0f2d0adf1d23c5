/*
 * Builds the fixed seven-byte frame that starts an update, with the file size as its three-byte
 * payload.
 */
package com.dalratix.sc.core.headphone.ESPL

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class EsplDfuStartRequest(fileSize: Int) : EsplDfuRequest(7)
{
    companion object
    {
        const val ID = 0x41.toByte()
    }

    init
    {
        rawData[startByteOffset]        = START_BYTE
        rawData[commandByteOffset]      = ID
        // The two-byte length 3 is written high byte first, which matches payloadOffset 4 below,
        // telling EsplCommand that the length field is two bytes.
        rawData[payloadLengthOffset]    = 0.toByte()
        rawData[payloadLengthOffset+1]  = 3.toByte()
        // Only the low 24 bits of fileSize are sent, high byte first, so 0x012345 becomes 01 23
        // 45.
        rawData[payloadLengthOffset+2]  = ((fileSize and 0x00FF0000) shr 16).toByte()
        rawData[payloadLengthOffset+3]  = ((fileSize and 0x0000FF00) shr 8).toByte()
        rawData[payloadLengthOffset+4]  = ((fileSize and 0x000000FF) shr 0).toByte()
    }

    override val payloadOffset: Int?                = payloadLengthOffset + 2
    override val commandId: Byte                    = ID
    override val responseCommandType: KType         = typeOf<EsplDfuStartAck>()
}
