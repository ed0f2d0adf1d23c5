/*
 * Runs the GAIA and ESPL firmware updaters against a simulated headphone on AppHost, making the
 * simulator refuse one upgrade step at a time and checking the code each update ends with. connect
 * sets up the host, connects the simulated headphone and waits until connectWithDevice hands back
 * a controller. update starts one update and drives the host until the completion callback fires.
 * The same controller is reused for several updates in a row, so each refused update must leave it
 * usable for the next one. AppHost is torn down after every test.
 */
package com.dalratix.sc.core.firmwareUpdate

import com.dalratix.sc.core.headphone.HeadphoneController
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.FirmwareVersion
import com.dalratix.sc.core.headphone.connectWithDevice
import com.dalratix.sc.sim.SimulatedHeadphone
import com.dalratix.sc.sim.SimulatedUpgrade
import com.dalratix.sc.start.AppHost
import com.dalratix.sc.start.FirmwareFiles
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How the GAIA and ESPL updaters end when the headphone refuses a step, by the code they report. */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpdaterTest {
    /**
     * One image serves every test; by default, update offers version 2.00 with it.
     */
    private val image = FirmwareFiles.defaultImage("0200")

    @After
    fun tearDown() = AppHost.tearDown()

    private fun connect(name: String): Pair<SimulatedHeadphone, HeadphoneController> {
        // The host must be set up before the simulated headphone connects.
        AppHost.setUp()
        val headphone = SimulatedHeadphone(name).connect()
        var controller: HeadphoneController? = null
        connectWithDevice(headphone.device, 3000) { controller = it }
        // runUntil reports whether the condition came true, so a controller that never arrives
        // fails the test here, before the !! below.
        assertTrue(AppHost.runUntil { controller != null })
        return headphone to controller!!
    }

    /** Runs one update to its end: the code it ends with (null for success). */
    private fun update(updater: FirmwareUpdater, controller: HeadphoneController, version: String = "2.00"): Int? {
        // Stays null until the callback fires; only the code, the pair's second half, is returned.
        var result: Pair<HeadphoneController?, Int?>? = null
        updater.startUpdate(controller, image, FirmwareVersion.versionFromDecimalString(version)) { c, code -> result = c to code }
        // Allows 60000 of host time, far more than the connect wait, because a whole upgrade runs
        // inside it.
        assertTrue(AppHost.runUntil(60000) { result != null })
        return result!!.second
    }

    @Test
    fun gaiaUpdaterPacksTheControllersErrorIntoItsCode() {
        val (headphone, controller) = connect("Yamaha YH-E700A")
        val delegate = object : FirmwareUpdater.FwUpdaterDelegate {}
        // 0x63000, the controller's error code in bits 8-11, the device's own code in the low byte.
        for ((step, code) in listOf(SimulatedUpgrade.GAIA_CONNECT to 0x63A00, SimulatedUpgrade.GAIA_START to 0x63100,
                SimulatedUpgrade.GAIA_VALIDATION to 0x63300 + SimulatedUpgrade.ERROR_IMAGE_INVALID)) {
            // Set again on each pass, so every update is refused at exactly one step.
            headphone.upgrade.refuse = step
            // The step is the assertion message, so a failure names it. For example, a refusal at
            // GAIA_START expects 0x63000 + 0x100, which is 0x63100.
            assertEquals(step, code, update(GaiaFirmwareUpdater(delegate), controller))
        }
        // Cleared so that the next update runs with no refusal.
        headphone.upgrade.refuse = null
        // The headphone already has the version offered: nothing to do, code 0.
        assertEquals(0, update(GaiaFirmwareUpdater(delegate), controller, "1.00"))
        // Ending with code 0 must not send the image to the headphone.
        assertEquals(null, headphone.upgrade.receivedImage)
    }

    @Test
    fun esplUpdaterEndsEachRefusedStepWithItsCode() {
        val (headphone, controller) = connect("Yamaha TW-E3B R")
        val delegate = object : FirmwareUpdater.FwUpdaterDelegate {}
        for ((step, code) in listOf(SimulatedUpgrade.ESPL_INFO to 0x42003, SimulatedUpgrade.ESPL_START to 0x43005,
                SimulatedUpgrade.ESPL_WRITE to 0x44003, SimulatedUpgrade.ESPL_DONE to 0x45005)) {
            headphone.upgrade.refuse = step
            assertEquals(step, code, update(EsplFirmwareUpdater(delegate), controller))
        }
        // The simulator holds a received image after the loop, even though every run in it ended
        // with a refusal code.
        assertNotNull(headphone.upgrade.receivedImage)
    }

    @Test
    fun esplUpdaterGivesUpOnAHeadphoneThatDoesNotAnswerEspl() {
        // Uses the same model name as the GAIA test, and the ESPL updater ends with 0x41002
        // without any refusal being set.
        val (_, controller) = connect("Yamaha YH-E700A")
        assertEquals(0x41002, update(EsplFirmwareUpdater(object : FirmwareUpdater.FwUpdaterDelegate {}), controller))
    }

    @Test
    fun esplUpdaterEndsWhenTheHeadphoneStaysConnectedAfterTheUpgrade() {
        val (headphone, controller) = connect("Yamaha TW-E3B R")
        val messages = mutableListOf<String>()
        val updater = EsplFirmwareUpdater(object : FirmwareUpdater.FwUpdaterDelegate {
            override fun fwUpdaterUpdateMessage(updater: FirmwareUpdater, message: String) { messages.add(message) }
        })
        var code: Int? = null
        updater.startUpdate(controller, image, FirmwareVersion.versionFromDecimalString("2.00")) { _, c -> code = c }
        // The headphone is back on A2DP every time the app looks, for longer than the 30 s wait.
        assertTrue(AppHost.runUntil(60000) { headphone.connect(); code != null })
        // The code and the last message are asserted only after the host has run well past the
        // wait.
        AppHost.runFor(40_000)
        assertEquals(73730, code)
        assertEquals("Disconnecting...", messages.last())
    }
}
