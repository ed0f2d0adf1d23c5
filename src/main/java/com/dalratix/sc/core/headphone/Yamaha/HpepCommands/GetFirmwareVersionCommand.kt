/*
 * Builds a request for the firmware version, extending HpepCommand directly, with service code
 * 0x08 and no argument bytes. It names SendFirmwareVersionCommand as the reply; the ByteArray
 * constructor wraps received bytes.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class GetFirmwareVersionCommand : HpepCommand {
    constructor(): super(argumentSize)
    constructor(data: ByteArray): super(data)

    override val responseCommandType: KType = typeOf<SendFirmwareVersionCommand>()


    override val serviceCode: Byte get() = 0x08
    override val argumentLength: Int
        get() {
            return argumentSize
        }

    companion object {
        const val argumentSize = 0x0
    }

}
