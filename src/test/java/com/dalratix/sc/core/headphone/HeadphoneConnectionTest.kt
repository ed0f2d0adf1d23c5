/*
 * Tests opening a link to a simulated headphone at two layers: a BREDRConnection that is stopped
 * while the headphone still holds its connect, and a ConnectionBuilder whose delegate declines the
 * only device it is offered. Each test starts AppHost and moves it on with runUntil and runFor.
 * Each test then runs a further stretch after its wait condition holds, so a late callback would
 * still reach the recorded lists before the equality checks.
 */
package com.dalratix.sc.core.headphone

import android.bluetooth.BluetoothDevice
import com.dalratix.sc.core.comm.BREDRConnection
import com.dalratix.sc.core.headphone.Gaia.GaiaService
import com.dalratix.sc.sim.SimulatedHeadphone
import com.dalratix.sc.start.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opening the headphone's connection, with the simulated headphone on the other end. */
@RunWith(RobolectricTestRunner::class)
class HeadphoneConnectionTest {
    /**
     * Runs after every test, so state from AppHost.setUp doesn't carry into the next one.
     */
    @After
    fun tearDown() = AppHost.tearDown()

    @Test
    fun stopWhileTheConnectIsPendingLeavesNoConnection() {
        AppHost.setUp()
        val headphone = SimulatedHeadphone("Yamaha YH-E700A").connect()
        // Keeps the connect pending, so the stop below happens before any link exists.
        headphone.holdConnect = true
        val events = mutableListOf<String>()
        // The delegate records callbacks in order; the test expects "terminated" alone and never
        // "initialized".
        val connection = BREDRConnection(headphone.device, GaiaService().profileUUID, object : BREDRConnection.ConnectionDelegate {
            override fun onConnectionInitialized(conn: BREDRConnection) { events.add("initialized") }
            override fun onConnectionTerminated(conn: BREDRConnection, e: Exception?) { events.add("terminated") }
        })
        // True only shows that the connect was begun; the headphone hasn't answered yet.
        assertTrue(connection.start())
        connection.stop()
        // The headphone answers the connect only after the stop.
        headphone.holdConnect = false
        // Ends on the first recorded callback once the connection has also stopped running.
        assertTrue(AppHost.runUntil(5000) { events.isNotEmpty() && !connection.isRunning })
        // The extra time lets a late "initialized" arrive, which the exact list check below would
        // then catch.
        AppHost.runFor(500)
        assertEquals(listOf("terminated"), events)
        assertFalse(connection.isConnected)
    }

    @Test
    fun aDeviceTheDelegateDeclinesIsNotConnected() {
        AppHost.setUp()
        val headphone = SimulatedHeadphone("Yamaha EP-E70A").connect()
        val asked = mutableListOf<String>()
        var connected: Set<HeadphoneController>? = null
        ConnectionBuilder(object : ConnectionBuilder.ConnectionBuilderDelegate {
            // Returning false declines the device; its name is recorded to show it was asked
            // exactly once.
            override fun askForConnectToDevice(device: BluetoothDevice): Boolean { asked.add(device.name); return false }
            override fun connectedDevices(headphones: Set<HeadphoneController>) { connected = headphones.toSet() }
        })
        // A call to connectedDevices ends the wait, even with an empty set.
        assertTrue(AppHost.runUntil(5000) { connected != null })
        AppHost.runFor(500)
        assertEquals(listOf("Yamaha EP-E70A"), asked)
        assertEquals(setOf<HeadphoneController>(), connected)
        // The headphone side shows no link, so declining opened nothing.
        assertFalse(headphone.isLinked)
    }
}
