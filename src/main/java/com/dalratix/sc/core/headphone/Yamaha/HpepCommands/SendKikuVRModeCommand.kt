/*
 * Fixes a one-byte argument and service code 0x0E on top of KikuVRModeCommand.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

internal class SendKikuVRModeCommand(data: ByteArray) : KikuVRModeCommand(data) {
    override val argumentLength get() = argumentSize
    override val serviceCode: Byte get() = 0x0E

    companion object {
        const val argumentSize = 1
    }
}
