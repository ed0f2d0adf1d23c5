/*
 * Recognises the acknowledgement that answers a VmUpgrade control request.
 */
package com.dalratix.sc.core.headphone.Gaia

class VmUpgradeControlAck(data: ByteArray) : GaiaAck(data) {
    override val commandID: UShort
        get() = 0x8642u
}
