/*
 * Command with a fixed service code whose one argument byte carries a HeadphoneAmbientSoundGain;
 * the gain constructor stores its rawValue there.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

class SetAmbientSoundGainCommand : AmbientSoundGainCommand {
    constructor(data: ByteArray) : super(data)
    constructor(gain: HeadphoneAmbientSoundGain) : super(argumentSize) {
        // Leaves the buffer untouched if it ends before the argument byte.
        if (rawData.size > argumentOffset) {
            rawData[argumentOffset] = gain.rawValue
        }
    }

    override val serviceCode: Byte get() = 0x20
    override val argumentLength: Int get() = argumentSize
    companion object {
        const val argumentSize = 1;
    }

}
