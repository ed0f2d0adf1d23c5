/*
 * Command with a fixed service code whose one argument byte carries a HeadphoneAmbMode; the mode
 * constructor writes its rawValue into that byte.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

class SetAmbModeCommand : AmbModeCommand {
    constructor(data: ByteArray) : super(data)
    constructor(mode: HeadphoneAmbMode) : super(argumentSize) {
        // Skips the write when the buffer has no argument byte.
        if (rawData.size > argumentOffset) {
            rawData[argumentOffset] =mode.rawValue
        }
    }

    override val serviceCode: Byte get() = 0x09
    override val argumentLength: Int get() = argumentSize
    companion object {
        const val argumentSize = 1
    }
}
