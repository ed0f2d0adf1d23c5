package com.dalratix.sc.core.headphone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The model's voltage-to-percent rule: straight lines between the table's rows. */
class BatteryLevelTableTest {
    private val table = BatteryLevelTable(arrayOf(3000 to 0f, 3600 to 10f, 3600 to 20f, 4000 to 100f))

    @Test
    fun voltageBecomesPercentBetweenRows() {
        assertEquals(0f, table.volt2percent(2500)!!, 0f)      // below the first row: its percent
        assertEquals(0f, table.volt2percent(3000)!!, 0f)
        assertEquals(5f, table.volt2percent(3300)!!, 0f)      // half way from 3000/0 to 3600/10
        assertEquals(10f, table.volt2percent(3600)!!, 0f)     // the first of two rows with one voltage
        assertEquals(60f, table.volt2percent(3800)!!, 0f)     // half way from 3600/20 to 4000/100
        assertEquals(100f, table.volt2percent(4000)!!, 0f)
        assertNull(table.volt2percent(4001))                  // above the last row
    }
}
