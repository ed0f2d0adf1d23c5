/*
 * Builds a request for the auto power off time with service code 0x05 and no argument bytes, and
 * names SendAutoPowerOffTimeCommand as the reply; the ByteArray constructor wraps received bytes.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class GetAutoPowerOffTimeCommand : AutoPowerOffTimeCommand {
    constructor(): super(argumentSize)
    constructor(data: ByteArray): super(data)

    override val responseCommandType: KType = typeOf<SendAutoPowerOffTimeCommand>()

    override val serviceCode: Byte get() = 0x05
    override val argumentLength: Int
        get() {
            return argumentSize
        }

    companion object {
        const val argumentSize = 0x0
    }

}
