package com.dalratix.sc.core.headphone.Gaia

/**
 * Vendor ID of the GAIA commands (0x000a)
 */
abstract class GaiaCommand : GaiaCommandBase {
    /**
     * 10 is 0x000a, written big-endian as bytes 0x00, 0x0a.
     */
    override val vendorID: UShort get() = 10u

    constructor(data: ByteArray) : super(data)
    protected constructor(payloadSize: Int) : super(payloadSize)
}
