/*
 * Builds a request for the BD address with service code 0x18 and no argument bytes, and names
 * SendBDAddressCommand as the reply; the ByteArray constructor wraps received bytes.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class GetBDAddressCommand : BDAddressCommand {
    constructor(): super(argumentSize)
    constructor(data: ByteArray): super(data)

    override val responseCommandType: KType = typeOf<SendBDAddressCommand>()

    override val serviceCode: Byte get() = 0x18
    override val argumentLength: Int
        get() {
            return argumentSize
        }

    companion object {
        const val argumentSize = 0x0
    }

}
