/*
 * Builds the two-byte ESPL version request, the start byte then ID 0x00, and names
 * GetEsplVersionAck as the type of its reply.
 */
package com.dalratix.sc.core.headphone.ESPL

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class GetEsplVersionRequest : EsplCommand(byteArrayOf(START_BYTE, ID)) {
    companion object {
        const val ID : Byte = 0x00
    }

    override val commandId: Byte
        get() = ID

    override val payloadOffset: Int?
        get() = null

    override val responseCommandType: KType = typeOf<GetEsplVersionAck>()


}
