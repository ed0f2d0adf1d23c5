/*
 * Builds the ESPL DFU info request with command ID 0x40 and no payload offset, and names
 * GetEsplDfuInfoAck as the type its reply is parsed into.
 */
package com.dalratix.sc.core.headphone.ESPL

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class GetEsplDfuInfoRequest : EsplDfuRequest(ID) {
    companion object {
        const val ID : Byte = 0x40
    }

    override val commandId: Byte
        get() = ID

    override val payloadOffset: Int?
        get() = null

    override val responseCommandType: KType = typeOf<GetEsplDfuInfoAck>()


}
