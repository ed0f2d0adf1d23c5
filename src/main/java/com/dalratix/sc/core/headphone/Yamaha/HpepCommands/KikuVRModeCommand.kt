/*
 * Base for commands whose argument byte is a KikuVR mode.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

abstract class KikuVRModeCommand : HpepCommand {
    protected constructor(data: ByteArray) : super(data)
    protected constructor(argumentSize: Int) : super(argumentSize)

    /**
     * Falls back to Unknown when the command is invalid, when the data ends before argumentOffset,
     * or when the byte matches no code. For example, a byte of 3 at argumentOffset gives
     * MusicVideo.
     */
    val mode: HeadphoneKikuVRMode get() {
        return (if(isValid && rawData.size > argumentOffset) HeadphoneKikuVRMode
            .values()
            .firstOrNull { it.rawValue == rawData[argumentOffset] }

            else
                null)
        ?: HeadphoneKikuVRMode.Unknown
    }
}
