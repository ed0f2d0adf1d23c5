/*
 * Builds a request for proximity data with service code 0x1D and no argument bytes, and names
 * SendProximityDataCommand as the reply; the ByteArray constructor wraps received bytes.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class GetProximityDataCommand : ProximityDataCommand {
    constructor() : super(argumentSize)
    constructor(data: ByteArray): super(data)

    override val responseCommandType: KType = typeOf<SendProximityDataCommand>()
    override val serviceCode: Byte get() = 0x1D
    override val argumentLength: Int
        get() {
            return argumentSize
        }

    companion object {
        const val argumentSize = 0x0
    }

}
