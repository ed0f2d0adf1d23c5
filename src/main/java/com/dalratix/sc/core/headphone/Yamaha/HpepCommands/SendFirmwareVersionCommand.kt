/*
 * Decodes a 4-byte firmware reply into one version per channel. Argument bytes 0–1 go to the right
 * channel and bytes 2–3 go to the left, each parsed by FirmwareVersion.versionFromByteArray. Each
 * read builds a fresh mutable map with both keys, and both stay null when the command is invalid.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

internal class SendFirmwareVersionCommand(data: ByteArray) : HpepCommand(data) {
    override val argumentLength get() = argumentSize
    override val serviceCode: Byte get() = 0x08

    val firmwareVersion: MutableMap<HeadphoneChannel, FirmwareVersion?>
        get() {
            val map = mutableMapOf<HeadphoneChannel, FirmwareVersion?>()

            map[HeadphoneChannel.Left] = null
            map[HeadphoneChannel.Right] = null

            if (!this.isValid)
                return map

            // copyOfRange excludes toIndex, so 0 + argumentOffset to 2 + argumentOffset takes
            // exactly two bytes.
            val r = rawData.copyOfRange(fromIndex = 0 + argumentOffset, toIndex = 2 + argumentOffset)
            val right = FirmwareVersion.versionFromByteArray(r)
            map[HeadphoneChannel.Right] = right

            val l = rawData.copyOfRange(fromIndex = 2 + argumentOffset, toIndex = 4 + argumentOffset)
            val left = FirmwareVersion.versionFromByteArray(l)
            map[HeadphoneChannel.Left] = left

            return map
        }

    companion object {
        const val argumentSize = 4
    }
}
