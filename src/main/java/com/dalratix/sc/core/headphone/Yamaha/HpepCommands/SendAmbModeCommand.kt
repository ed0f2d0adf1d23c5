/*
 * Fixes a one-byte argument and service code 0x0A on top of AmbModeCommand.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

internal class SendAmbModeCommand(data: ByteArray) : AmbModeCommand(data) {
    override val argumentLength get() = argumentSize
    override val serviceCode: Byte get() = 0x0A

    companion object {
        const val argumentSize = 1
    }
}
