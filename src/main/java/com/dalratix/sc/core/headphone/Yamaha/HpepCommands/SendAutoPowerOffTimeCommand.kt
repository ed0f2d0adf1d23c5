/*
 * Fixes a one-byte argument and service code 0x05 on top of AutoPowerOffTimeCommand.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

internal class SendAutoPowerOffTimeCommand(data: ByteArray) : AutoPowerOffTimeCommand(data) {
    override val argumentLength get() = argumentSize
    override val serviceCode: Byte get() = 0x05

    companion object {
        const val argumentSize = 1
    }
}
