/*
 * Decodes a 4-byte battery reply into one voltage per channel. The first two argument bytes hold
 * the right channel and the next two hold the left, each read with toUshort. The result always
 * holds both channels, and a channel is null when the command is invalid or its reading is
 * unavailable.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommand
import com.dalratix.sc.core.tool.toUshort

internal class SendBatteryLevelCommand(data: ByteArray) : HpepCommand(data) {
    override val argumentLength get() = argumentSize
    override val serviceCode: Byte get() = 0x07

    // 0xFFFF marks a missing voltage reading
    private fun getVolt(command: SendBatteryLevelCommand, index: Int): UShort? {
        // A null from toUshort is passed on as a missing reading.
        val batteryVolt = command.rawData.toUshort(index) ?: return null
        if (batteryVolt == UShort.MAX_VALUE)
            return null

        return batteryVolt
    }

    val batteryVoltage: Map<HeadphoneChannel, UShort?>
        get() {
            // Both keys are set to null up front, so callers can look up either channel without a
            // missing-key case.
            val out = mutableMapOf<HeadphoneChannel, UShort?>(
                HeadphoneChannel.Left to null,
                HeadphoneChannel.Right to null
            )

            if (isValid) {
                // The right channel is read first, at argument bytes 0–1, and the left at bytes
                // 2–3.
                val right = getVolt(this, 0 + argumentOffset)
                out[HeadphoneChannel.Right] = right

                val left = getVolt(this, 2 + argumentOffset)
                out[HeadphoneChannel.Left] = left
            }

            return out
        }

    companion object {
        const val argumentSize = 4
    }
}
