/*
 * Builds a VmUpgrade control request by copying the given bytes unchanged into the payload; a null
 * argument gives an empty payload.
 */
package com.dalratix.sc.core.headphone.Gaia

class VmUpgradeControlRequest : GaiaCommand {
    override val commandID: UShort
        get() = 0x0642u

    constructor(payloadData: ByteArray? = null) : super(payloadData?.size ?: 0) {
        if (rawData.size < payloadOffset + (payloadData?.size ?: 0)) return
        if (payloadData == null) return
        for (i in payloadData.indices) rawData[payloadOffset + i] = payloadData[i]
    }
}
