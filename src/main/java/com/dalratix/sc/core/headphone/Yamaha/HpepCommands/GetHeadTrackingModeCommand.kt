/*
 * Builds a request for the head tracking mode with service code 0x17 and no argument bytes, and
 * names SendHeadTrackingModeCommand as the reply; the ByteArray constructor wraps received bytes.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class GetHeadTrackingModeCommand : HeadTrackingModeCommand {
    constructor(): super(argumentSize)
    constructor(data: ByteArray): super(data)

    override val responseCommandType: KType = typeOf<SendHeadTrackingModeCommand>()

    override val serviceCode: Byte get() = 0x17
    override val argumentLength: Int
        get() {
            return argumentSize
        }

    companion object {
        const val argumentSize = 0x0
    }

}
