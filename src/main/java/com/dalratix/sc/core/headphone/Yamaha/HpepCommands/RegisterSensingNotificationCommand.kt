/*
 * Builds or wraps a command with an empty argument, service code 0x13 and command ID 0x4001; the
 * no-argument constructor sizes it from argumentSize.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

internal class RegisterSensingNotificationCommand : HpepCommand {
    constructor(data: ByteArray) : super(data)
    constructor() : super(argumentSize)

    override val commandID: UShort get() = 0x4001u

    override val argumentLength get() = argumentSize
    override val serviceCode: Byte get() = 0x13

    companion object {
        const val argumentSize = 0
    }
}
