/*
 * Builds or wraps a command with an empty argument and service code 0x10; it keeps the inherited
 * commandID because it does not override it.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

internal class ResetAttitudeCommand : HpepCommand {
    constructor(data: ByteArray) : super(data)
    constructor() : super(argumentSize)

    override val argumentLength get() = argumentSize
    override val serviceCode: Byte get() = 0x10

    companion object {
        const val argumentSize = 0
    }
}
