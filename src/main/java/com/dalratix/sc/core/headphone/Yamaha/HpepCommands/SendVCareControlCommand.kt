/*
 * Command with a fixed service code and a one-byte argument, decoded through VCareControlCommand.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

class SendVCareControlCommand :VCareControlCommand {
    constructor(data: ByteArray) : super(data)
    override val serviceCode: Byte get() = 0x03
    override val argumentLength: Int get() = argumentSize
    companion object {
        const val argumentSize = 1
    }
}
