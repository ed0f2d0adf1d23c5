/*
 * Base for commands whose first argument byte selects a HeadphoneEXOptimizerMode.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

abstract class EXOptimizerModeCommand : HpepCommand {
    protected constructor(data: ByteArray) : super(data)
    protected constructor(argumentSize: Int) : super(argumentSize)

    /**
     * Scans the enum values for one whose rawValue equals that byte, and returns the first match.
     */
    val mode: HeadphoneEXOptimizerMode get() {
        if (isValid && rawData.size > argumentOffset) {
            HeadphoneEXOptimizerMode.values().forEach {
                if (it.rawValue == rawData[argumentOffset]) return it
            }
        }

        // Returned when isValid is false, the argument byte is missing, or no enum value matches
        // it.
        return HeadphoneEXOptimizerMode.Unknown
    }
}
