package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

/**
 * Only built from received bytes, with a one-byte argument.
 */
class SendVCareControlCommand :VCareControlCommand {
    constructor(data: ByteArray) : super(data)
    override fun getServiceCode(): Byte = 0x03
    override fun getArgumentLength(): Int = argumentSize
    companion object {
        const val argumentSize = 1
    }
}
