/*
 * Decodes a 7-byte proximity reply into ProximityData per channel. The first argument byte is
 * matched against HeadphoneTwsCondition raw values. NoTws, TwsR and TwsLR decode the right channel
 * from argument bytes 1–3, and TwsL and TwsLR decode the left channel from bytes 4–6. A channel is
 * left out when its condition does not apply or its data parses to null, so the map may be empty.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneTwsCondition
import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

internal class SendProximityDataCommand : ProximityDataCommand {
    constructor(data: ByteArray) : super(data)
    constructor() : super(argumentSize)

    override val argumentLength get() = argumentSize
    override val serviceCode: Byte get() = 0x1D

    val data: Map<HeadphoneChannel, ProximityData>
        get() {
            val out = mutableMapOf<HeadphoneChannel, ProximityData>()

            if (isValid) {
                if (rawData.count() >= argumentOffset) {
                    // An unmatched byte gives null here, which selects neither branch.
                    val twsConditionValue = HeadphoneTwsCondition.values().firstOrNull { it.rawValue == rawData[argumentOffset] }
                    if (
                        twsConditionValue == HeadphoneTwsCondition.NoTws ||
                        twsConditionValue == HeadphoneTwsCondition.TwsR ||
                        twsConditionValue == HeadphoneTwsCondition.TwsLR
                    ) {
                        // Each channel gets three bytes; for example, with argumentOffset 4 the
                        // right slice is indices 5 to 7, because toIndex 8 is excluded.
                        val right = ProximityData.dataFromByteArray(rawData.copyOfRange(fromIndex = 1 + argumentOffset, toIndex = 4 + argumentOffset))
                        if (right != null)
                            out[HeadphoneChannel.Right] = right
                    }

                    if (twsConditionValue == HeadphoneTwsCondition.TwsL || twsConditionValue == HeadphoneTwsCondition.TwsLR) {
                        // With the same argumentOffset of 4, the left slice is indices 8 to 10.
                        val left = ProximityData.dataFromByteArray(rawData.copyOfRange(fromIndex = 4 + argumentOffset, toIndex = 7 + argumentOffset))
                        if (left != null)
                            out[HeadphoneChannel.Left] = left
                    }
                }
            }
            return out
        }

    companion object {
        const val argumentSize = 7
    }
}
