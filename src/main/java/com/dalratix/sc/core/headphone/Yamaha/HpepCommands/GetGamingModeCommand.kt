/*
 * Builds a request for the gaming mode with service code 0x1F and no argument bytes, and names
 * SendGamingModeCommand as the reply; the ByteArray constructor wraps received bytes.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class GetGamingModeCommand : GamingModeCommand {
    constructor(): super(argumentSize)
    constructor(data: ByteArray): super(data)

    override val responseCommandType: KType = typeOf<SendGamingModeCommand>()

    override val serviceCode: Byte get() = 0x1F
    override val argumentLength: Int
        get() {
            return argumentSize
        }

    companion object {
        const val argumentSize = 0x0
    }

}
