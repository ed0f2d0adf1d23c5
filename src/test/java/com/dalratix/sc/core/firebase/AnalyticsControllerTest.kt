/*
 * Checks through Robolectric that AnalyticsController turns command, connect and firmware update
 * calls into named events with string parameters, and that opting out switches collection off. The
 * @Before step grants the permission and opts in before each test, because both tests take the
 * singleton with getInstance()!! and need it to exist. The first test compares only events logged
 * after its own starting count, so events left by earlier tests in the same process are ignored.
 */
package com.dalratix.sc.core.firebase

import android.bluetooth.BluetoothManager
import com.dalratix.sc.core.headphone.HeadphoneController
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.FirmwareVersion
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetAmbModeCommand
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val INSTALL_REFERRER_PERMISSION = "com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE"

@RunWith(RobolectricTestRunner::class)
class AnalyticsControllerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun grantAndOptIn() {
        // As the host grants it; AnalyticsController checks it once per process.
        shadowOf(app).grantPermissions(INSTALL_REFERRER_PERMISSION)
        // optingOutSwitchesCollectionOff leaves this false, so it is set back to true before every
        // test.
        AnalyticsController.optedIn = true
    }

    @Test
    fun commandConnectAndFirmwareUpdateEventsReachAnalytics() {
        val device = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Unknown headset")
        // cleanup sits in finally, so the controller is released even when one of the put calls
        // throws.
        val headphone = HeadphoneController(device, null)
        val analytics = AnalyticsController.getInstance()!!
        // Events from earlier tests stay in the list, so only entries past this count are checked.
        val before = analytics.loggedEvents.size
        try {
            AnalyticsController.putCommandSendEvent(SetAmbModeCommand(HeadphoneAmbMode.ANC), headphone)
            AnalyticsController.putStartConnectEvent()
            AnalyticsController.putFinishConnectEvent(setOf(headphone))
            AnalyticsController.putStartFwUpdateEvent(headphone, FirmwareVersion.versionFromDecimalString("2.01"))
            // The code 255 is expected in the result as hex "ff", after "NG/".
            AnalyticsController.putFinishFwUpdateEvent(headphone, 255)
        } finally {
            headphone.cleanup()
        }
        // Each event becomes its name paired with its parameters read as strings, and params!!
        // requires every event to carry a bundle, even when it is empty.
        val logged = analytics.loggedEvents.drop(before).map { event ->
            event.name to event.params!!.keySet().associateWith { event.params!!.getString(it) }
        }
        // A list comparison, so both the order of the events and their exact parameter maps must
        // match.
        assertEquals(listOf(
            "hp_cmd_amb_set_anc" to emptyMap(),
            "hp_connect_start" to emptyMap(),
            "hp_connect_finish" to mapOf("hp_action_result" to "-/OK"),
            "hp_fw_update_start" to mapOf("hp_action_value" to "2.01"),
            "hp_fw_update_finish" to mapOf("hp_action_result" to "NG/ff"),
        ), logged)
    }

    @Test
    fun optingOutSwitchesCollectionOff() {
        val analytics = AnalyticsController.getInstance()!!
        assertTrue(analytics.isCollectionEnabled)
        AnalyticsController.optedIn = false
        assertFalse(analytics.isCollectionEnabled)
    }
}
