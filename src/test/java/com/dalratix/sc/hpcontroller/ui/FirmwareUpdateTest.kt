/*
 * Drives whole firmware updates through MainActivity with a FirmwareServer that serves 0200 and a
 * simulated headphone or pair of earbuds. UpdateFlow.Update presses through the update screens and
 * records the name of each screen shown. start() sets up AppHost and serves the files; serverSetUp
 * may change the server before the headphone connects and the app launches. It then reaches the
 * dashboard and wraps the activity, headphone and server in a StartRun. The tests cover a
 * one-device model and two earbuds updated in turn, an earbud screen left and resumed, download
 * and updater failures with their packed codes, a redirected index, and stops for low battery.
 */
package com.dalratix.sc.hpcontroller.ui

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalratix.sc.core_support.modelInfomationFromDeviceName
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.sim.FirmwareServer
import com.dalratix.sc.sim.SimulatedHeadphone
import com.dalratix.sc.sim.SimulatedUpgrade
import com.dalratix.sc.start.AppHost
import com.dalratix.sc.start.FirmwareFiles
import com.dalratix.sc.start.StartRun
import com.dalratix.sc.start.UpdateFlow
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/**
 * The firmware update from the update note's button on, through the app's screens, with the
 * simulated headphone (firmware 1.00) and the firmware server stand-in offering 2.00.
 */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {
    private lateinit var server: FirmwareServer
    private lateinit var activity: MainActivity
    /**
     * Kept so that tests can pause and resume the activity.
     */
    private lateinit var launched: ActivityController<MainActivity>

    @After
    fun tearDown() {
        // AppHost is cleared first, then the server is closed.
        AppHost.tearDown()
        server.close()
    }

    /** Starts the app with the headphone up to the dashboard; the update's driver, printing nothing. */
    private fun start(model: String, serverSetUp: (FirmwareServer) -> Unit = {}): UpdateFlow.Update {
        AppHost.setUp()
        // serverSetUp runs before the app starts, so the dashboard's first check already sees its
        // changes.
        server = FirmwareFiles.serve(model, "0200").also(serverSetUp)
        val headphone = SimulatedHeadphone(model).connect()
        launched = AppHost.launch()
        activity = launched.get()
        assertTrue(AppHost.connectFromGuide(activity))
        assertTrue(AppHost.screen(activity) is DashboardFragment)
        return UpdateFlow.Update(StartRun(activity, headphone, server), print = false)
    }

    private fun Fragment.message() = requireView().findViewById<TextView>(R.id.messageText).text.toString()
    /**
     * The failure text followed by the code in parentheses, as the update screens show it.
     */
    private fun failed(code: String) = activity.getString(R.string.FWUpdate_Message_Failed) + " ($code)"

    @Test
    fun gaiaModelIsUpdatedThroughItsRebootAndTheDashboardShowsTheNewVersion() {
        val update = start("Yamaha YH-E700A")
        // begin starts the update at the note's button; follow presses on until a screen ends the
        // flow and returns that screen.
        update.begin()
        val last = update.follow()
        assertTrue(last is UpdateSucceededFragment)
        assertEquals(listOf("update-alert", "update-note", "update-processing", "update-writing", "update-headphone-rebooting",
            "update-succeeded"), update.shown)
        // The right unit received the served 0200 image byte for byte.
        assertArrayEquals(FirmwareFiles.defaultImage("0200"), update.right.upgrade.receivedImage)
        update.finishOk(last)
        // After finishOk the dashboard shows the new version.
        assertEquals(":2.00", activity.findViewById<TextView>(R.id.modelVersion).text.toString())
    }

    @Test
    fun esplEarbudsAreUpdatedOneAfterTheOtherThroughTheCaseScreens() {
        val update = start("Yamaha TW-E3B R")
        update.begin()
        val last = update.follow()
        assertTrue(last is UpdateSucceededFragment)
        // One earbud's sequence of screens; the flow shows it once for each earbud.
        val earbud = listOf("put-earphones-in", "earphones-in", "take-earphone-out", "earphone-out",
            "update-processing", "update-writing", "update-headphone-rebooting")
        assertEquals(listOf("update-alert", "update-note") + earbud + earbud + "update-succeeded", update.shown)
        update.earbuds.forEach { assertArrayEquals(FirmwareFiles.defaultImage("0200"), it.upgrade.receivedImage) }
        update.finishOk(last)
        // Both versions are shown, left then right.
        assertEquals(":2.00 / 2.00", activity.findViewById<TextView>(R.id.modelVersion).text.toString())
    }

    @Test
    fun earbudConnectScreenLeftAndResumedConnectsOnlyTheEarbudItAsksFor() {
        val update = start("Yamaha TW-E3B R")
        val right = update.right
        val left = update.left!!
        var seen = listOf<Any>()
        // Called for each earbud the flow asks to be taken out; only the first call for the right
        // one runs the pause case, and every other call just connects the earbud.
        update.takeOut = { earbud ->
            if (earbud === right && seen.isEmpty()) {
                // The person looks at another app and comes back while the screen waits for the earbud.
                launched.pause().resume()
                AppHost.runFor(2500)
                // Both earbuds come out, the other one first; this one is slow to tell its battery.
                right.unanswered = setOf(0x07)
                val asked = right.receivedServiceCodes().count { it == 0x07 }
                left.connect()
                right.connect()
                // Waits until the right earbud has been asked for its battery again after it
                // connected.
                assertTrue(AppHost.runUntil { right.receivedServiceCodes().count { it == 0x07 } > asked })
                // The person leaves again until the question has run out of tries, then comes back.
                launched.pause()
                AppHost.runFor(25_000)
                right.unanswered = setOf()
                launched.resume()
                // Ends once the screen has moved on or its next button is enabled.
                assertTrue(AppHost.runUntil { AppHost.screen(activity) !is UpdateConnectEarphoneFragment ||
                    AppHost.screen(activity)!!.requireView().findViewById<View>(R.id.nextButton).isEnabled })
                // Records the screen shown and whether the left earbud still has an app
                // connection.
                seen = listOf(AppHost.screen(activity)!!.javaClass.simpleName, left.appConnected)
                // The other one goes back into the case.
                left.disconnect()
            } else earbud.connect()
        }
        update.begin()
        assertTrue(update.follow() is UpdateSucceededFragment)
        // The screen asks again after the pause, and no connection is left open to the other earbud.
        assertEquals(listOf<Any>("UpdateConnectEarphoneFragment", false), seen)
    }

    @Test
    fun missingImageFailsAtTheDownloadAndRetryDownloadsAgain() {
        val update = start("Yamaha YH-E700A")
        val image = server.folder.listFiles()!!.single { it.name.endsWith(".bin") }
        // The block runs as the update starts, so the image is gone when the download asks for it.
        update.begin { image.delete() }
        val failed = update.follow()
        // Stage 5 (the update screen), FailedToGetFirmwareImage, load error NotFound (7).
        assertEquals(failed("05-06700000"), failed.message())
        // Putting the image back lets the retried update run to success.
        server.put(image.name, FirmwareFiles.defaultImage("0200"))
        assertTrue(update.retry() is UpdateProcessFragment)
        assertTrue(update.follow() is UpdateSucceededFragment)
    }

    @Test
    fun refusedStepFailsWithTheUpdaterCodeAndRetryGoesBackToTheCaseScreen() {
        val update = start("Yamaha TW-E3B R")
        // The right earbud's upgrade refuses at the ESPL start step.
        update.right.upgrade.refuse = SimulatedUpgrade.ESPL_START
        update.begin()
        val failed = update.follow()
        // FailedToUpdate with the ESPL updater's code for a start the device did not get ready for.
        assertEquals(failed("05-09043005"), failed.message())
        // For earbuds, retry goes back to the screen that asks for an earbud to be taken out.
        assertTrue(update.retry() is UpdateDisconnectEarphoneFragment)
    }

    @Test
    fun redirectedImagePacksTheLoadErrorTypeAndStatusCode() {
        val update = start("Yamaha YH-E700A")
        val image = server.folder.listFiles()!!.single { it.name.endsWith(".bin") }.name
        // moved answers a request for the image with a redirect to another name.
        update.begin { server.moved[image] = "elsewhere.bin" }
        // BadResponse (6) in bits 20-23, the HTTP status 302 (0x12e) in the low bits.
        assertEquals(failed("05-0660012e"), update.follow().message())
    }

    @Test
    fun redirectedReleaseIndexPacksTheStatusCodeIntoTheCheckError() {
        // The index file name comes from the model information found for the device name.
        val index = modelInfomationFromDeviceName("Yamaha YH-E700A")!!.fwIndexFilename
        start("Yamaha YH-E700A") { it.moved[index] = "elsewhere.json" }
        assertTrue(AppHost.runUntil { activity.findViewById<View>(R.id.sideMenuButton).isEnabled })
        activity.findViewById<View>(R.id.sideMenuButton).performClick()
        AppHost.runFor(500)
        activity.findViewById<View>(R.id.menuitem_check_fwUpdate).performClick()
        // The close button becoming visible marks the end of the check.
        assertTrue(AppHost.runUntil { (AppHost.screen(activity) as? UpdateCheckFragment)?.requireView()
            ?.findViewById<View>(R.id.closeButton)?.visibility == View.VISIBLE })
        // Stage 1 (the check): FailedToGetReleaseIndex (8), BadResponse (6), the HTTP status 302 (0x12e).
        assertEquals(activity.getString(R.string.FWUpdate_Message_CheckError) + " (01-0686012e)", AppHost.screen(activity)!!
            .requireView().findViewById<TextView>(R.id.messageTextView).text.toString())
    }

    @Test
    fun lowPhoneBatteryStopsBeforeTheDownload() {
        val update = start("Yamaha YH-E700A")
        // The phone's battery is set to 20 as the update starts.
        update.begin { AppHost.phoneBattery(20) }
        val last = update.follow()
        assertTrue(last is UpdateLowBatteryFragment)
        assertEquals(activity.getString(R.string.FWUpdate_Message_LowBatt_Smartphone_Headphone), last.message())
        // No image was requested and no update command was sent.
        assertTrue(server.requests.none { it.endsWith(".bin") })
        assertEquals(0, update.updateCommands())
    }

    @Test
    fun lowEarbudBatteryStopsBeforeAnyWrite() {
        val update = start("Yamaha TW-E3B R")
        // Sets every channel of the right earbud to 3650 mV.
        update.begin { update.right.voltage.keys.forEach { update.right.voltage[it] = 3650 } }
        val last = update.follow()
        assertTrue(last is UpdateLowBatteryFragment)
        assertEquals(activity.getString(R.string.FWUpdate_Message_LowBatt_Earphone), last.message())
        assertEquals(0, update.updateCommands())
    }
}
