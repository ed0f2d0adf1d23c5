/*
 * Fixes a one-byte argument and service code 0x1F on top of GamingModeCommand.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

internal class SendGamingModeCommand(data: ByteArray) : GamingModeCommand(data) {
    override val argumentLength get() = argumentSize
    override val serviceCode: Byte get() = 0x1F

    companion object {
        const val argumentSize = 1
    }
}
