/*
 * Builds or parses a VmUpgrade connect request; the built form carries no payload.
 */
package com.dalratix.sc.core.headphone.Gaia

class VmUpgradeConnectRequest : GaiaCommand {
    override val commandID: UShort
        get() = 0x0640u

    constructor(data: ByteArray) : super(data)
    constructor() : super(0)
}
