/*
 * Tests the update alert that the dashboard raises after connecting, and the side menu's firmware
 * check, against a FirmwareServer filled by FirmwareFiles. start sets up AppHost, serves a model's
 * files for a last version, connects a SimulatedHeadphone and launches. toDashboard then waits
 * until the dashboard's check has ended, shown either by the alert or by an enabled side menu
 * button. The lateinit fields are assigned only in start, so every test calls start first.
 * tearDown also relies on server being set. A version declined through "never notify" is kept in
 * Preferences until tearDown clears it.
 */
package com.dalratix.sc.hpcontroller.ui

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dalratix.sc.hpcontroller.Preferences
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.sim.FirmwareServer
import com.dalratix.sc.sim.SimulatedHeadphone
import com.dalratix.sc.start.AppHost
import com.dalratix.sc.start.FirmwareFiles
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** The dashboard's update alert and the side menu's update check, against the firmware server stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {
    private lateinit var server: FirmwareServer
    private lateinit var headphone: SimulatedHeadphone
    private lateinit var activity: MainActivity
    /**
     * The controller is kept so that a test can stop and restart this same activity.
     */
    private lateinit var launched: ActivityController<MainActivity>

    @After
    fun tearDown() {
        server.close()
        // The declined version outlives the activity in Preferences; left in place, it would
        // suppress the alert in a later test.
        Preferences.clearDeclineFwVersion()
    }

    /** Connects the headphone (firmware 1.00) with the server's last version, and waits for the dashboard's check. */
    private fun start(model: String, lastVersion: String): View? {
        // setUp clears the app's chosen firmware server, and serve runs before launch, so the app
        // finds this server when it first picks one.
        AppHost.setUp()
        // Versions have four digits: "0200" is 2.00, newer than the headphone's 1.00, while "0100"
        // is the same.
        server = FirmwareFiles.serve(model, lastVersion)
        headphone = SimulatedHeadphone(model).connect()
        launched = AppHost.launch()
        activity = launched.get()
        return toDashboard()
    }

    private fun toDashboard(): View? {
        assertTrue(AppHost.connectFromGuide(activity))
        assertTrue(AppHost.screen(activity) is DashboardFragment)
        // The dashboard enables its side menu button once its check has ended without an alert.
        assertTrue(AppHost.runUntil { alert() != null || activity.findViewById<View>(R.id.sideMenuButton).isEnabled })
        // null means the check ended without an alert.
        return alert()
    }

    /**
     * The alert is told apart from other dialogs by its updateNowButton; any other dialog, or
     * none, gives null.
     */
    private fun alert(): View? = AppHost.dialog()?.takeIf { it.findViewById<View>(R.id.updateNowButton) != null }

    private fun answer(alert: View?, button: Int) {
        // The !! fails the test when no alert was shown.
        alert!!.findViewById<Button>(button).performClick()
        assertTrue(AppHost.runUntil { alert() == null })
    }

    private fun reconnect(): View? {
        // Dropping the headphone sends the app to NoConnectionFragment. Retry goes back through
        // the guide, where toDashboard taps next again.
        headphone.disconnect()
        assertTrue(AppHost.runUntil { AppHost.screen(activity) is NoConnectionFragment })
        headphone.connect()
        activity.findViewById<Button>(R.id.retFailButton).performClick()
        return toDashboard()
    }

    /** Opens the side menu, which asks the headphone for its version again and then sets the badge. */
    private fun badgeShows(): Boolean {
        activity.findViewById<View>(R.id.sideMenuButton).performClick()
        val badge = activity.findViewById<View>(R.id.menuitem_check_fwUpdate).findViewById<View>(R.id.menuitem_badge)
        // Returns false if the badge is not visible within 3000 ms; a false result is how "no
        // badge" is asserted.
        return AppHost.runUntil(3000) { badge.visibility == View.VISIBLE }
    }

    /** Side menu, "check for firmware update"; returns the screen it ends on. */
    private fun menuCheck(whileChecking: () -> Unit = {}): UpdateFragment {
        activity.findViewById<View>(R.id.sideMenuButton).performClick()
        // Ten 50 ms steps pass before the item is tapped.
        AppHost.runFor(500)
        activity.findViewById<View>(R.id.menuitem_check_fwUpdate).performClick()
        // The check starts on a screen other than the dashboard.
        assertTrue(AppHost.runUntil { AppHost.screen(activity) !is DashboardFragment })
        whileChecking()
        val check = AppHost.screen(activity)
        // Ends when the checking screen is replaced, or when it shows its close button with a
        // result message. The cast then fails if the final screen is not an UpdateFragment.
        assertTrue(AppHost.runUntil { AppHost.screen(activity) !== check || check!!.requireView().findViewById<View>(R.id.closeButton).visibility == View.VISIBLE })
        return AppHost.screen(activity) as UpdateFragment
    }

    private fun close(screen: UpdateFragment) {
        screen.requireView().findViewById<Button>(R.id.closeButton).performClick()
        assertTrue(AppHost.runUntil { AppHost.screen(activity) is DashboardFragment })
    }

    private fun UpdateFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    @Test
    fun updateNowOnTheAlertOpensTheReleaseNote() {
        // Server version 2.00 against the headphone's 1.00 raises the alert, and "update now"
        // leads to the release note for 2.00.
        answer(start("Yamaha EP-E70A", "0200"), R.id.updateNowButton)
        assertTrue(AppHost.runUntil { AppHost.screen(activity) is UpdateNoteFragment })
        val note = AppHost.screen(activity) as UpdateNoteFragment
        assertEquals("2.00", note.text(R.id.fwVersionView))
        assertEquals("Version 2.00: improves the connection.", note.text(R.id.releaseNoteView))
    }

    @Test
    fun laterClosesTheAlertAndNeverNotifyStopsThatVersionPrompting() {
        answer(start("Yamaha EP-E70A", "0200"), R.id.updateLaterButton)
        assertTrue(AppHost.screen(activity) is DashboardFragment)
        // "Later" stores no declined version, so the badge still shows.
        assertNull(Preferences.getDeclineFwVersion("EP-E70A"))
        assertTrue(badgeShows())

        answer(reconnect(), R.id.updateNeverNotifyButton)
        // The version is stored under "EP-E70A", the name without the maker and without anything
        // after the model.
        assertEquals("2.00", Preferences.getDeclineFwVersion("EP-E70A").toString())

        // The third connection shows no alert, yet the server was asked for the release note three
        // times: the check still runs, and the declined version only keeps the alert away.
        assertNull(reconnect())
        // The third check did read the same release note.
        assertEquals(3, server.requests.count { it == "Relnote_Yamaha_EP-E70A_0200.json" })
    }

    @Test
    fun upToDateHeadphoneGetsNoAlertAndNoBadge() {
        // Same version on both sides: no alert, though the release index was still fetched.
        assertNull(start("Yamaha TW-E3B R", "0100"))
        assertTrue(server.requests.contains("Relidx_Yamaha_TW-E3B.json"))
        assertFalse(badgeShows())
    }

    @Test
    fun menuCheckGoesOnToTheReleaseNote() {
        answer(start("Yamaha EP-E70A", "0200"), R.id.updateLaterButton)
        val note = menuCheck()
        assertTrue(note is UpdateNoteFragment)
        assertEquals("Version 2.00: improves the connection.", note.text(R.id.releaseNoteView))
    }

    @Test
    fun menuCheckShowsUpToDateOrTheFailureWithItsCode() {
        assertNull(start("Yamaha EP-E70A", "0100"))
        val upToDate = menuCheck()
        assertEquals(activity.getString(R.string.FWUpdate_Message_Latest), upToDate.text(R.id.messageTextView))
        close(upToDate)

        FirmwareFiles.spoil(server, "Yamaha EP-E70A", "no-index")
        // Stage 01, failed to get update info (06), release index (8) not found (7).
        val noIndex = menuCheck()
        // The failure message ends with its code in parentheses.
        assertEquals(activity.getString(R.string.FWUpdate_Message_CheckError) + " (01-06870000)", noIndex.text(R.id.messageTextView))
        close(noIndex)

        // Files for version 0200 are written into the server's folder before it is spoiled with
        // "other-note".
        FirmwareFiles.write(server.folder, "Yamaha EP-E70A", "0200")
        FirmwareFiles.spoil(server, "Yamaha EP-E70A", "other-note")
        // Release note unmatched (C).
        assertEquals(activity.getString(R.string.FWUpdate_Message_CheckError) + " (01-06c00000)",
            menuCheck().text(R.id.messageTextView))
    }

    @Test
    fun menuCheckLeftWhileRunningRunsAgainOnReturn() {
        assertNull(start("Yamaha EP-E70A", "0100"))
        // The headphone stops answering service 0x07. asked counts the requests so far, so a new
        // request can be detected.
        headphone.unanswered = setOf(0x07)
        val asked = headphone.receivedServiceCodes().count { it == 0x07 }
        val result = menuCheck {
            // The person switches to another app while the headphone is still asked for its battery.
            assertTrue(AppHost.runUntil { headphone.receivedServiceCodes().count { it == 0x07 } > asked })
            // The activity goes to the background for 1000 ms while the request is unanswered, and
            // answers are back on before it resumes. The check must still end with "latest".
            launched.pause().stop()
            AppHost.runFor(1000)
            headphone.unanswered = setOf()
            launched.start().resume()
        }
        assertEquals(activity.getString(R.string.FWUpdate_Message_Latest), result.text(R.id.messageTextView))
    }

    @Test
    fun lowBatteryOnEitherSideStopsTheCheck() {
        answer(start("Yamaha TW-E3B R", "0200"), R.id.updateLaterButton)
        // The request count is kept to show that neither low-battery check contacts the server.
        val asked = server.requests.size
        // At 20% phone battery, the message names both the phone and the earphone.
        AppHost.phoneBattery(20)
        val phoneLow = menuCheck()
        assertTrue(phoneLow is UpdateLowBatteryFragment)
        assertEquals(activity.getString(R.string.FWUpdate_Message_LowBatt_Smartphone_Earphone), phoneLow.text(R.id.messageText))
        close(phoneLow)

        AppHost.phoneBattery(80)
        // The phone is back at 80%, and every earbud channel is set to 3650, so only the earphone
        // message remains.
        headphone.voltage.keys.forEach { headphone.voltage[it] = 3650 }
        val earphoneLow = menuCheck()
        assertTrue(earphoneLow is UpdateLowBatteryFragment)
        assertEquals(activity.getString(R.string.FWUpdate_Message_LowBatt_Earphone), earphoneLow.text(R.id.messageText))
        assertEquals(asked, server.requests.size)
    }
}
