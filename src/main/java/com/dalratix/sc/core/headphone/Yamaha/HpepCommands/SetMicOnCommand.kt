package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

/**
 * This command has no argument bytes; only its service code differs from SetMicOffCommand.
 */
open class SetMicOnCommand:HpepCommand {
    constructor(data: ByteArray) : super(data)
    constructor() : super(argumentSize)
    override fun getServiceCode(): Byte = 0x00
    override fun getArgumentLength(): Int = argumentSize

    companion object {
        const val argumentSize = 0
    }
}
