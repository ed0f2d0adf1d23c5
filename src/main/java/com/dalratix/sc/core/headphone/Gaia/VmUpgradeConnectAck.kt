/*
 * Recognises the acknowledgement that answers a VmUpgrade connect request.
 */
package com.dalratix.sc.core.headphone.Gaia

class VmUpgradeConnectAck(data: ByteArray) : GaiaAck(data) {
    override val commandID: UShort
        get() = 0x8640u
}
