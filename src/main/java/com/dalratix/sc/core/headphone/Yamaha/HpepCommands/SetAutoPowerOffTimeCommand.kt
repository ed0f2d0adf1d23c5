/*
 * Command with a fixed service code whose one argument byte carries a HeadphoneAutoPowerOffTime;
 * the time constructor stores its rawValue there.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

class SetAutoPowerOffTimeCommand : AutoPowerOffTimeCommand {
    constructor(data: ByteArray) : super(data)
    constructor(time: HeadphoneAutoPowerOffTime) : super(argumentSize) {
        // Leaves the buffer untouched if it ends before the argument byte.
        if (rawData.size > argumentOffset) {
            rawData[argumentOffset] = time.rawValue
        }
    }

    override val serviceCode: Byte get() = 0x04
    override val argumentLength: Int get() = argumentSize
    companion object {
        const val argumentSize = 1
    }
}
