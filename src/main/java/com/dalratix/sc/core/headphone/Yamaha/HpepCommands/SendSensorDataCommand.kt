/*
 * Decodes a 13-byte sensor reply into a single HeadphoneSensorData. It passes the whole argument
 * to HeadphoneSensorData.dataFromByteArray and returns null when the base-class validity check
 * fails.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

internal class SendSensorDataCommand(data: ByteArray) : HpepCommand(data) {
    override val argumentLength get() = argumentSize
    override val serviceCode: Byte get() = 0x0F

    val data: HeadphoneSensorData?
        get() {
            if (!super.isValid)
                return null

            return HeadphoneSensorData.dataFromByteArray(rawData.copyOfRange(fromIndex = 0 + argumentOffset, toIndex = argumentSize + argumentOffset))
        }

    companion object {
        const val argumentSize = 13
    }
}
