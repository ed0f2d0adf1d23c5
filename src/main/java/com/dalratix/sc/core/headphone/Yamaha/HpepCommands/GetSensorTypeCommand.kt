/*
 * Builds a request for the sensor type with service code 0x12 and no argument bytes, and names
 * SendSensorTypeCommand as the reply; the ByteArray constructor wraps received bytes.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class GetSensorTypeCommand : SensorTypeCommand {
    constructor() : super(argumentSize)
    constructor(data: ByteArray): super(data)

    override val responseCommandType: KType = typeOf<SendSensorTypeCommand>()
    override val serviceCode: Byte get() = 0x12
    override val argumentLength: Int
        get() {
            return argumentSize
        }

    companion object {
        const val argumentSize = 0x0
    }

}
