/*
 * Command with a fixed service code whose one argument byte carries a HeadphoneSensorType, read
 * back through the inherited type getter.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

class SetSensorTypeCommand: SensorTypeCommand{
    constructor(data: ByteArray) :super(data)
    constructor(type: HeadphoneSensorType):super(argumentSize) {
        // Leaves the buffer untouched if it ends before the argument byte.
        if (rawData.size > argumentOffset) {
            rawData[argumentOffset] = type.rawValue
        }
    }

    override val serviceCode: Byte get() = 0x11
    override val argumentLength: Int get() = argumentSize
    companion object {
        const val argumentSize = 1
    }
}
