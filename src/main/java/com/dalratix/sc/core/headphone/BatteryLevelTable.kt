/*
 * Converts a voltage reading to a battery percentage by linear interpolation over a table of
 * (volt, percent) pairs, and can log sample conversions.
 */
package com.dalratix.sc.core.headphone

import android.util.Log
import com.dalratix.sc.core.tool.CLASS_NAME

class BatteryLevelTable(private val levelTable: Array<Pair<Int, Float>>) {

    /**
     * Needs a non-empty table sorted by rising voltage; returns null when volt is above the last
     * entry.
     */
    fun volt2percent(volt: Int): Float? {
        var beforeVolt = levelTable[0].first
        var beforePercent = levelTable[0].second
        for ((afterVolt, afterPercent) in levelTable) {
            if (afterVolt >= volt) {
                // True on the first entry or on a repeated voltage, which avoids dividing by zero;
                // any volt at or below the first entry gets that entry's percent.
                if (afterVolt == beforeVolt) {
                    return afterPercent
                }
                // With (3600, 20f) then (3800, 40f), volt 3700 gives 20 + 20 * 100 / 200 = 30.
                return beforePercent + (afterPercent - beforePercent) * (volt - beforeVolt) / (afterVolt - beforeVolt)
            }
            beforeVolt = afterVolt
            beforePercent = afterPercent
        }
        return null
    }

    fun selfTest(from: Int = 2800, to: Int = 4500, step: Int = 100) {
        var message = ""
        message += "-- step check\n"
        for ((volt, _) in levelTable) {
            // A voltage above the table's range logs as 0%.
            val perc = volt2percent(volt) ?: 0f
            message += "volt: $volt = $perc%\n"
        }
        message += "-- range check\n"
        for (volt in from..to step step) {
            val perc = volt2percent(volt) ?: 0f
            message += "volt: $volt = $perc%\n"
        }
        message += "-- finish"
        Log.i(CLASS_NAME, message)
    }
}
