/*
 * Builds a request for the battery level, extending HpepCommand directly rather than a mode base
 * class, with service code 0x07 and no argument bytes. It names SendBatteryLevelCommand as the
 * reply type.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class GetBatteryLevelCommand : HpepCommand {
    constructor(): super(argumentSize)
    constructor(data: ByteArray): super(data)

    override val responseCommandType: KType = typeOf<SendBatteryLevelCommand>()


    override val serviceCode: Byte get() = 0x07
    override val argumentLength: Int
        get() {
            return argumentSize
        }

    companion object {
        const val argumentSize = 0x0
    }

}
