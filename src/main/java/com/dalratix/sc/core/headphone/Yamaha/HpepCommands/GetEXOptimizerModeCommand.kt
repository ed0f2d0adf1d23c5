/*
 * Builds a request for the EX optimizer mode with service code 0xC and no argument bytes, and
 * names SendEXOptimizerModeCommand as the reply; the ByteArray constructor wraps received bytes.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class GetEXOptimizerModeCommand : EXOptimizerModeCommand {
    constructor(): super(argumentSize)
    constructor(data: ByteArray): super(data)

    override val responseCommandType: KType = typeOf<SendEXOptimizerModeCommand>()


    override val serviceCode: Byte get() = 0xC
    override val argumentLength: Int
        get() {
            return argumentSize
        }

    companion object {
        const val argumentSize = 0x0
    }

}
