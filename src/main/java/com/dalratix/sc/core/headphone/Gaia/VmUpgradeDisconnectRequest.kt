/*
 * Builds or parses a VmUpgrade disconnect request; the built form carries no payload.
 */
package com.dalratix.sc.core.headphone.Gaia

class VmUpgradeDisconnectRequest : GaiaCommand {
    override val commandID: UShort
        get() = 0x0641u

    constructor(data: ByteArray) : super(data)
    constructor() : super(0)
}
