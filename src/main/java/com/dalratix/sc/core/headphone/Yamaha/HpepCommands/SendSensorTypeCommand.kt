/*
 * Command with a fixed service code and a one-byte argument, decoded through SensorTypeCommand's
 * type getter.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

class SendSensorTypeCommand :SensorTypeCommand {
    constructor(data: ByteArray) : super(data)
    override val serviceCode: Byte get() = 0x12
    override val argumentLength: Int get() = argumentSize
    companion object {
        const val argumentSize = 1
    }
}
