/*
 * Builds or parses a request whose single payload byte is 1 to enable the data end point and 0 to
 * disable it.
 */
package com.dalratix.sc.core.headphone.Gaia

class SetDataEndPointRequest : GaiaCommand {
    override val commandID: UShort
        get() = 0x022Eu

    constructor(data: ByteArray) : super(data)
    constructor(endPointEnable: Boolean) : super(1) {
        if (rawData.size <= payloadOffset) return
        rawData[payloadOffset] = if (endPointEnable) 1 else 0
    }
}
