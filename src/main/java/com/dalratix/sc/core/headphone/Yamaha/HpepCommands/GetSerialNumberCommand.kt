/*
 * Builds a request for a serial number with service code 0x6 and one argument byte holding the
 * chosen headphone channel, and names SendSerialNumberCommand as the reply type.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommand
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class GetSerialNumberCommand: HpepCommand {
    constructor(ch: HeadphoneChannel) : super(argumentSize)  {
        // The channel byte is written only when rawData reaches past argumentOffset; otherwise the
        // buffer is left as the super constructor made it.
        if (rawData.size > argumentOffset)
            rawData[argumentOffset] = ch.rawValue
    }

    constructor(data: ByteArray): super(data)

    override val responseCommandType: KType = typeOf<SendSerialNumberCommand>()

    override val serviceCode: Byte get() = 0x6
    override val argumentLength: Int
        get() {
            return argumentSize
        }

    companion object {
        const val argumentSize = 0x1
    }

}
