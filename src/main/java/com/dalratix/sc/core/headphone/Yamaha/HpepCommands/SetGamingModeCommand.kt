package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

class SetGamingModeCommand : GamingModeCommand {

    constructor(data: ByteArray) : super(data)
    constructor(mode: HeadphoneGamingMode) : super(argumentSize) {
        // The write is skipped when the base constructor allocated no argument byte.
        if (rawData.size > argumentOffset) {
            rawData[argumentOffset] =mode.rawValue
        }
    }
    override fun getServiceCode(): Byte = 0x1E
    override fun getArgumentLength(): Int = argumentSize

    companion object {
        const val argumentSize = 1
    }
}
