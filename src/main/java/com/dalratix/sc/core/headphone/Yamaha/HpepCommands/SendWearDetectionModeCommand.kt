package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

/**
 * Only built from received bytes, with a one-byte argument.
 */
class SendWearDetectionModeCommand : WearDetectionModeCommand {
    constructor(data: ByteArray) : super(data)
    override fun getServiceCode(): Byte = 0x1C
    override fun getArgumentLength(): Int = argumentSize
    companion object {
        const val argumentSize = 1
    }
}
