/*
 * Open command with no argument bytes and a fixed service code; the empty constructor builds it
 * from a zero argument size, the other parses received bytes.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

open class SetMicOffCommand:HpepCommand {
    constructor(data: ByteArray) : super(data)
    constructor() : super(argumentSize)

    override val serviceCode: Byte get() = 0x01
    override val argumentLength: Int get() = argumentSize

    companion object {
        const val argumentSize = 0
    }
}
