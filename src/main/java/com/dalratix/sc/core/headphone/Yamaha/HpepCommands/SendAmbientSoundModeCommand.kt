/*
 * Fixes a one-byte argument and service code 0x1A on top of AmbientSoundModeCommand.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

internal class SendAmbientSoundModeCommand(data: ByteArray) : AmbientSoundModeCommand(data) {
    override val argumentLength get() = argumentSize
    override val serviceCode: Byte get() = 0x1A

    companion object {
        const val argumentSize = 1
    }
}
