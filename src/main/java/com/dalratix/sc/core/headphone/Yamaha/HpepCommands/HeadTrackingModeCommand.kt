/*
 * Shared base for head tracking mode commands that decodes the mode byte from rawData.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

abstract class HeadTrackingModeCommand : HpepCommand {
    protected constructor(argumentSize: Int) : super(argumentSize)
    protected constructor(data: ByteArray): super(data)

    /**
     * Returns the first HeadphoneHeadTrackingMode whose rawValue equals the byte at
     * argumentOffset. It yields Unknown when the command is invalid, when rawData is too short, or
     * when no value matches.
     */
    val mode : HeadphoneHeadTrackingMode
        get() {
           val idx = if (isValid && rawData.size > argumentOffset)
               HeadphoneHeadTrackingMode.values().indexOfFirst { it.rawValue == rawData[argumentOffset] }
           else -1
           return if (idx != -1) HeadphoneHeadTrackingMode.values()[idx] else HeadphoneHeadTrackingMode.Unknown
        }
}
