/*
 * Fixes a one-byte argument and service code 0x17 on top of HeadTrackingModeCommand.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

internal class SendHeadTrackingModeCommand(data: ByteArray) : HeadTrackingModeCommand(data) {
    override val argumentLength get() = argumentSize
    override val serviceCode: Byte get() = 0x17

    companion object {
        const val argumentSize = 1
    }
}
