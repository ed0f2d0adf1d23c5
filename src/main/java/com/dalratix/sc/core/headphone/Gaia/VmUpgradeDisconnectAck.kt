/*
 * Recognises the acknowledgement that answers a VmUpgrade disconnect request.
 */
package com.dalratix.sc.core.headphone.Gaia

class VmUpgradeDisconnectAck(data: ByteArray) : GaiaAck(data) {
    override val commandID: UShort
        get() = 0x8641u
}
