/*
 * Base for commands whose first argument byte selects a HeadphoneAutoPowerOffTime.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

abstract class AutoPowerOffTimeCommand : HpepCommand {
    protected constructor(data: ByteArray) : super(data)
    protected constructor(argumentSize: Int) : super(argumentSize)

    /**
     * Scans the enum values for one whose rawValue equals that byte, and returns the first match.
     */
    val time: HeadphoneAutoPowerOffTime get() {
        if (isValid && rawData.size > argumentOffset) {
            HeadphoneAutoPowerOffTime.values().forEach {
                if (it.rawValue == rawData[argumentOffset]) return it
            }
        }

        // Returned when isValid is false, the argument byte is missing, or no enum value matches
        // it.
        return HeadphoneAutoPowerOffTime.Unknown
    }
}
