/*
 * Two-byte abort frame with no payload, so its commandLength is 2; the device answers with
 * EsplDfuAbortAck.
 */
package com.dalratix.sc.core.headphone.ESPL

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class EsplDfuAbortRequest : EsplDfuRequest(ID)
{
    companion object
    {
        const val ID = 0x43.toByte()
    }

    override val payloadOffset: Int?                = null
    override val commandId: Byte                    = ID
    override val responseCommandType: KType         = typeOf<EsplDfuAbortAck>()
}
