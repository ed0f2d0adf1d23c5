package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

/**
 * Only built from received bytes; the single argument byte holds the sensor type.
 */
class SendSensorTypeCommand :SensorTypeCommand {
    constructor(data: ByteArray) : super(data)
    override fun getServiceCode(): Byte = 0x12
    override fun getArgumentLength(): Int = argumentSize
    companion object {
        const val argumentSize = 1
    }
}
