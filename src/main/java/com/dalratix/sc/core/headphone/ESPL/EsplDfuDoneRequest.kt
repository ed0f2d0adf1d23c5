/*
 * Two-byte done frame with no payload, so its commandLength is 2; the device answers with
 * EsplDfuDoneAck.
 */
package com.dalratix.sc.core.headphone.ESPL

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class EsplDfuDoneRequest : EsplDfuRequest(ID)
{
    companion object
    {
        const val ID = 0x44.toByte()
    }

    override val payloadOffset: Int?                = null
    override val commandId: Byte                    = ID
    override val responseCommandType: KType         = typeOf<EsplDfuDoneAck>()
}
