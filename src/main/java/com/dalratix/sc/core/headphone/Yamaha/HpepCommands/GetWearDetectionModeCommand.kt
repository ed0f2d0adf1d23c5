/*
 * Builds a request for the wear detection mode with service code 0x1C and zero argument bytes, and
 * names SendWearDetectionModeCommand as the reply; the ByteArray constructor wraps received bytes.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class GetWearDetectionModeCommand : WearDetectionModeCommand {
    constructor(): super(argumentSize)
    constructor(data: ByteArray): super(data)

    override val responseCommandType: KType = typeOf<SendWearDetectionModeCommand>()

    override val serviceCode: Byte get() = 0x1C
    override val argumentLength: Int
        get() {
            return argumentSize
        }

    companion object {
        const val argumentSize = 0x0
    }

}
