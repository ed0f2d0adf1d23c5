/*
 * Builds a request for the ambient sound mode with service code 0x1A and no argument bytes, and
 * names SendAmbientSoundModeCommand as the reply; the ByteArray constructor wraps received bytes.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class GetAmbientSoundModeCommand : AmbientSoundModeCommand {
    constructor(): super(argumentSize)
    constructor(data: ByteArray): super(data)
    override val responseCommandType: KType = typeOf<SendAmbientSoundModeCommand>()


    override val serviceCode: Byte get() = 0x1A
    override val argumentLength: Int
        get() {
            return argumentSize
        }

    companion object {
        const val argumentSize = 0x0
    }

}
