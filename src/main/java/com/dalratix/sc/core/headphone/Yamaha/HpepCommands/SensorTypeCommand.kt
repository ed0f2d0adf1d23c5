/*
 * Base for commands whose single argument byte names a HeadphoneSensorType; subclasses supply the
 * service code.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

abstract class SensorTypeCommand : HpepCommand {
    protected constructor(data: ByteArray) : super(data)
    protected constructor(argumentSize: Int) : super(argumentSize)

    /**
     * Falls back to Unknown when the command is invalid, the buffer ends before the argument byte,
     * or no enum value matches.
     */
    val type:HeadphoneSensorType
        get() {
            if (isValid && rawData.size > argumentOffset) {
                return HeadphoneSensorType.values()
                        .filter { it.rawValue == rawData[argumentOffset]}
                        .firstOrNull() ?: HeadphoneSensorType.Unknown
            }
            return HeadphoneSensorType.Unknown
        }
}
