/*
 * Builds a request for sensor data, extending HpepCommand directly, with service code 0xF and no
 * argument bytes. It names SendSensorDataCommand as the reply; the ByteArray constructor wraps
 * received bytes.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class GetSensorDataCommand : HpepCommand {
    constructor(): super(argumentSize)
    constructor(data: ByteArray): super(data)

    override val responseCommandType: KType = typeOf<SendSensorDataCommand>()


    override val serviceCode: Byte get() = 0xF
    override val argumentLength: Int
        get() {
            return argumentSize
        }

    companion object {
        const val argumentSize = 0x0
    }

}
