/*
 * Command with a fixed service code whose one argument byte carries a HeadphoneKikuVRMode; the
 * mode constructor stores its rawValue there.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

class SetKikuVRModeCommand : KikuVRModeCommand {
    constructor(data: ByteArray) : super(data)
    constructor(mode: HeadphoneKikuVRMode) : super(argumentSize) {
        // Leaves the buffer untouched if it ends before the argument byte.
        if (rawData.size > argumentOffset) {
            rawData[argumentOffset] = mode.rawValue
        }
    }

    override val serviceCode: Byte get() = 0x0D
    override val argumentLength: Int get() = argumentSize
    companion object {
        const val argumentSize = 1
    }
}
