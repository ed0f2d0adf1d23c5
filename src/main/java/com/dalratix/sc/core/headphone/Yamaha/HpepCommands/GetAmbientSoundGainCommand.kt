/*
 * Builds a request for the ambient sound gain with service code 0x21 and no argument bytes, and
 * names SendAmbientSoundGainCommand as the reply; the ByteArray constructor wraps received bytes.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class GetAmbientSoundGainCommand : AmbientSoundGainCommand {
    constructor(): super(argumentSize)
    constructor(data: ByteArray): super(data)

    override val responseCommandType: KType = typeOf<SendAmbientSoundGainCommand>()
    override val serviceCode: Byte get() = 0x21
    override val argumentLength: Int
        get() {
            return argumentSize
        }

    companion object {
        const val argumentSize = 0x0
    }

}
