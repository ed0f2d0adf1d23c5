/*
 * Builds a request for the KikuVR mode with service code 0xE and no argument bytes, and names
 * SendKikuVRModeCommand as the reply; the ByteArray constructor wraps received bytes.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class GetKikuVRModeCommand : KikuVRModeCommand {
    constructor() : super(argumentSize)
    constructor(data: ByteArray): super(data)

    override val responseCommandType: KType = typeOf<SendKikuVRModeCommand>()
    override val serviceCode: Byte get() = 0xE
    override val argumentLength: Int
        get() {
            return argumentSize
        }

    companion object {
        const val argumentSize = 0x0
    }

}
