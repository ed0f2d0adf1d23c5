/*
 * Recognises the acknowledgement that answers a set data end point request.
 */
package com.dalratix.sc.core.headphone.Gaia

class SetDataEndPointAck(data: ByteArray) : GaiaAck(data) {
    override val commandID: UShort
        get() = 0x822Eu
}
