/*
 * Fixes a one-byte argument and service code 0x21 on top of AmbientSoundGainCommand.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

internal class SendAmbientSoundGainCommand(data: ByteArray) : AmbientSoundGainCommand(data) {
    override val argumentLength get() = argumentSize
    override val serviceCode: Byte get() = 0x21

    companion object {
        const val argumentSize = 1
    }

}
