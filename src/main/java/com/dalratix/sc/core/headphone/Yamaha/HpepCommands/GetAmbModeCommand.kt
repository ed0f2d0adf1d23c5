/*
 * Builds a request for the ambient mode with service code 0xA and zero argument bytes, and names
 * SendAmbModeCommand as the reply type; the ByteArray constructor wraps bytes already received.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class GetAmbModeCommand : AmbModeCommand {
    constructor(): super(argumentSize)
    constructor(data: ByteArray): super(data)
    override val responseCommandType: KType = typeOf<SendAmbModeCommand>()


    override val serviceCode: Byte get() = 0xA
    override val argumentLength: Int
        get() {
            return argumentSize
        }

    companion object {
        const val argumentSize = 0x0
    }

}
