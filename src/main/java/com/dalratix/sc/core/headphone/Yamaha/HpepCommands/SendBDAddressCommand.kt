/*
 * Decodes an address reply into up to two 6-byte addresses keyed by channel. The first argument
 * byte is matched against HeadphoneTwsCondition raw values. NoTws, TwsR and TwsLR take the right
 * address from argument bytes 1–6, and TwsL and TwsLR take the left address from bytes 7–12, which
 * gives the 13-byte argument size. An invalid command or an unmatched condition byte yields an
 * empty map.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneTwsCondition
import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

internal class SendBDAddressCommand : BDAddressCommand {
    constructor(data: ByteArray) : super(data)
    constructor() : super(argumentSize)

    override val argumentLength get() = argumentSize
    override val serviceCode: Byte get() = 0x18

    val address: Map<HeadphoneChannel, ByteArray>
        get() {
            val out = mutableMapOf<HeadphoneChannel, ByteArray>()

            if (isValid) {
                if (rawData.count() >= argumentOffset) {
                    // firstOrNull gives null for a byte that matches no condition, so neither
                    // branch below adds an entry.
                    val twsConditionValue = HeadphoneTwsCondition.values().firstOrNull { it.rawValue == rawData[argumentOffset] }
                    if (
                        twsConditionValue == HeadphoneTwsCondition.NoTws ||
                        twsConditionValue == HeadphoneTwsCondition.TwsR ||
                        twsConditionValue == HeadphoneTwsCondition.TwsLR
                    ) {
                        // The right address always starts one byte after the condition byte.
                        val rightAddress = addressFromBytes(1 + argumentOffset)
                        if (rightAddress != null)
                            out[HeadphoneChannel.Right] = rightAddress
                    }

                    if (twsConditionValue == HeadphoneTwsCondition.TwsL || twsConditionValue == HeadphoneTwsCondition.TwsLR) {
                        // The left address follows the right one, at 1 + 6 = 7 bytes past
                        // argumentOffset.
                        val leftAddress = addressFromBytes(7 + argumentOffset)
                        if (leftAddress != null)
                            out[HeadphoneChannel.Left] = leftAddress
                    }
                }
            }

            return out
        }

    private fun addressFromBytes(offset: Int): ByteArray? {
        // Returns null when fewer than six bytes remain from offset, so a short frame drops that
        // channel instead of throwing; for example, a start of 7 needs at least 13 bytes.
        if (this.rawData.count() < offset + 6)
            return null

        // copyOfRange returns a new array, so callers cannot change rawData through the map.
        return this.rawData.copyOfRange(offset, offset + 6)
    }

    companion object {
        const val argumentSize = 13
    }
}
