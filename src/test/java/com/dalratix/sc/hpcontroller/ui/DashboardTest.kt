/*
 * Drives MainActivity's dashboard against SimulatedHeadphone models and checks what it shows,
 * which requests reach the headphone and how it follows values the headphone reports. open() sets
 * up AppHost and prepares the headphone before it connects. It then launches the activity, goes
 * through the connection guide and waits until the side menu button is enabled. After that it runs
 * a further second so the opening reads settle. The small helpers read the joined texts under a
 * view, tap a view and let time run, or open the side drawer by drawing frames. The headphone's
 * receivedServiceCodes and settings record the requests and values that reached it, so tests check
 * both sides.
 */
package com.dalratix.sc.hpcontroller.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.dalratix.sc.core.headphone.ConnectionManager
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetBatteryLevelCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAutoPowerOffTime
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.headphone.Models.tw_e3by_appearance
import com.dalratix.sc.sim.SimulatedHeadphone
import com.dalratix.sc.start.AppHost
import com.dalratix.sc.start.DashboardFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The dashboard with the simulated headphone, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    /**
     * Set by open; every test calls open first.
     */
    private lateinit var headphone: SimulatedHeadphone
    private lateinit var activity: MainActivity

    @After
    fun tearDown() = AppHost.tearDown()

    /** Connects the headphone (prepared before it connects) and waits until the dashboard has synced. */
    private fun open(model: String, beforeDashboard: (MainActivity) -> Unit = {}, prepare: SimulatedHeadphone.() -> Unit = {}) {
        AppHost.setUp()
        // prepare runs on the headphone before it connects, so the dashboard's first sync already
        // sees the changed firmware or settings.
        headphone = SimulatedHeadphone(model).apply(prepare).connect()
        activity = AppHost.launch().get()
        // Runs before the guide connects, so a lifecycle callback registered here sees the
        // dashboard's view when it is first created.
        beforeDashboard(activity)
        assertTrue(AppHost.connectFromGuide(activity))
        assertTrue(AppHost.screen(activity) is DashboardFragment)
        // An enabled side menu button marks the end of the dashboard's opening sync.
        assertTrue(AppHost.runUntil { activity.findViewById<View>(R.id.sideMenuButton).isEnabled })
        AppHost.runFor(1000)
    }

    /**
     * Joins every text found under the view with spaces, so a label made of several text parts
     * compares as one string.
     */
    private fun text(id: Int): String = AppHost.texts(activity.findViewById(id)).joinToString(" ")

    private fun tap(id: Int) {
        activity.findViewById<View>(id).performClick()
        // Runs AppHost for 800 after the click, so the change has settled before the next read.
        AppHost.runFor(800)
    }

    private fun openMenu(): View {
        activity.findViewById<View>(R.id.sideMenuButton).performClick()
        // Drawing frames lets the drawer's opening animation finish before isDrawerOpen is
        // checked.
        DashboardFlow.drawFrames(activity, 500)
        assertTrue(activity.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.START))
        // Returning the side menu lets callers find its items and its version text.
        return activity.findViewById(R.id.sideMenu)
    }

    @Test
    fun showsTheModelsAppearanceAfterItsOpeningAnimation() {
        // Filled once, when the dashboard's view is created: the two visibilities, then 1 if
        // modelImage has an animation set and 0 if not.
        val atOpening = mutableListOf<Int>()
        open("Yamaha TW-E3BY R", beforeDashboard = {
            it.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, state: Bundle?) {
                    if (f is DashboardFragment) atOpening += listOf(R.id.batteryLevelIndicator, R.id.controlContainer)
                        .map { id -> v.findViewById<View>(id).visibility } + (if (v.findViewById<View>(R.id.modelImage).animation != null) 1 else 0)
                }
            }, false)
        })
        // The battery and the settings fade in after the model image has risen.
        assertEquals(listOf(View.INVISIBLE, View.INVISIBLE, 1), atOpening)
        // After open has waited, both views have become visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.batteryLevelIndicator).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.controlContainer).visibility)
        val name = activity.findViewById<TextView>(R.id.modelName)
        // The shown name leaves out the device name's first word and its trailing channel letter.
        assertEquals("TW-E3BY", name.text.toString())
        // The name's color comes from the model's appearance entry.
        assertEquals(tw_e3by_appearance.colors.accentColor, name.currentTextColor)
        assertEquals(R.drawable.model_tw_e3by,
            shadowOf(activity.findViewById<ImageView>(R.id.modelImage).drawable).createdFromResId)
        assertEquals(R.drawable.bkgrnd_tw_e3by, shadowOf(activity.findViewById<View>(R.id.bkgrnd).background).createdFromResId)
        // This model shows no background shadow.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bkgrndShadow).visibility)
    }

    @Test
    fun readsTheBatteryOnOpenAndEveryMinute() {
        open("Yamaha EP-E70A")
        // Counts the battery requests, service code 0x07, that the headphone has received so far.
        fun reads() = headphone.receivedServiceCodes().count { it == 0x07 }
        assertEquals(1, reads())
        assertEquals("92%", text(R.id.batteryLevelIndicator))     // 4000 mV
        headphone.voltage[HeadphoneChannel.Right] = 3900               // 74 %
        // No second read after 30 000; one more after a further 31 000, so reads come about a
        // minute apart rather than every half minute.
        AppHost.runFor(30_000)
        assertEquals(1, reads())
        AppHost.runFor(31_000)
        assertEquals(2, reads())
        // 89 rather than 74: the shown value falls by 3 at most from the previous one, and 92 - 3
        // = 89.
        assertEquals("89%", text(R.id.batteryLevelIndicator))
    }

    @Test
    fun batteryShowsTheLowestChannelAndFallsByThreeAtMost() {
        open("Yamaha TW-E3B R")
        val dashboard = AppHost.screen(activity) as DashboardFragment
        val indicator = activity.findViewById<BattLevelIndicator>(R.id.batteryLevelIndicator)
        // Sets both channel voltages, asks for the battery and waits until the left value has come
        // back. It then gives the indicator its previous value, updates it and returns what is now
        // shown.
        fun shown(left: Int, right: Int, previous: Int?): Int? {
            headphone.voltage[HeadphoneChannel.Left] = left
            headphone.voltage[HeadphoneChannel.Right] = right
            val device = ConnectionManager.primaryDevice!!
            device.sendHeadphoneCommand(GetBatteryLevelCommand())
            assertTrue(AppHost.runUntil { device.batteryVoltage[HeadphoneChannel.Left]?.toInt() == left })
            // The value that the fall limit is measured from; null means there is none, so the
            // value read is shown as it is.
            indicator.remain = previous
            dashboard.updateBatteryRemain()
            return indicator.remain
        }
        assertEquals(20, shown(3700, 4030, null))   // 20 % and 100 %: the lower one, as read
        assertEquals(77, shown(3870, 4030, 80))     // 70 % after 80: down by 3
        assertEquals(79, shown(3906, 4030, 80))     // 79 % after 80: as read
        assertEquals(80, shown(3960, 4030, 80))     // 90 % after 80: never up
        // The indicator's text follows the last shown value, 80, not the 90 % that was read.
        assertEquals("80%", text(R.id.batteryLevelIndicator))
    }

    @Test
    fun sideMenuShowsEachChannelsVersion() {
        // Left gets firmware "0123" and right gets none, before the headphone connects.
        open("Yamaha TW-E3B R") { firmware[HeadphoneChannel.Left] = "0123"; firmware.remove(HeadphoneChannel.Right) }
        val version = openMenu().findViewById<TextView>(R.id.modelVersion)
        // "0123" is shown as 1.23, and a channel with no firmware as ---.
        assertEquals(":1.23 / ---", version.text.toString())   // left, then right
        // Changed after open; the new version appears only after the drawer has been closed and
        // opened again.
        headphone.firmware[HeadphoneChannel.Right] = "0105"
        activity.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
        DashboardFlow.drawFrames(activity, 500)
        openMenu()
        assertEquals(":1.23 / 1.05", version.text.toString())
    }

    @Test
    fun settingsSyncChangeOnTapAndFollowTheHeadphone() {
        open("Yamaha TW-ES5A R")
        // The settings the model has are asked for; the noise cancelling it hasn't is not.
        assertTrue(headphone.receivedServiceCodes().containsAll(listOf(0x03, 0x05, 0x1A, 0x1C)))
        assertFalse(headphone.receivedServiceCodes().contains(0x0A))
        // The first page's three items, as title and label pairs.
        assertEquals(listOf("Listening Care", "Off", "Ambient Sound Mode", "Off", "Auto Power Off", "5 min"),
            listOf(R.id.controlItem1Title, R.id.controlItem1Label, R.id.controlItem2Title, R.id.controlItem2Label,
                R.id.controlItem3Title, R.id.controlItem3Label).map { text(it) })
        // Ambient Sound goes from Off to On and the Set is recorded under 0x1A on the headphone.
        tap(R.id.controlItem2Button)
        assertEquals("On", text(R.id.controlItem2Label))
        assertEquals(1.toByte(), headphone.settings[0x1A])      // the Set reached the headphone
        // The headphone reports listening care, 0x03, on its own, and the dashboard shows it
        // without a tap.
        headphone.report(0x03, 1)
        AppHost.runFor(800)
        assertEquals("On", text(R.id.controlItem1Label))
        // The next page starts with Wear Detection; on the last page next is disabled and prev is
        // enabled.
        tap(R.id.next_controls_button)
        assertEquals("Wear Detection Off", text(R.id.controlItem1Title) + " " + text(R.id.controlItem1Label))
        assertEquals(listOf(true, false), listOf(R.id.prev_controls_button, R.id.next_controls_button)
            .map { activity.findViewById<View>(it).isEnabled })
        tap(R.id.prev_controls_button)
        assertEquals("Listening Care", text(R.id.controlItem1Title))
    }

    @Test
    fun yhL700aFirstPageShowsAndChangesItsSoundFieldAndHeadTracking() {
        open("Yamaha YH-L700A")
        val items = listOf(R.id.controlItem1Label, R.id.controlItem2Label, R.id.controlItem3Label)
        // Sound field On, mode Cinema, head tracking Off.
        assertEquals(listOf("On", "Cinema", "Off"), items.map { text(it) })
        tap(R.id.controlItem3Button)
        tap(R.id.controlItem2Button)
        assertEquals(listOf("On", "Drama", "On"), items.map { text(it) })
        // After the taps, the mode Drama is stored as 2 under 0x0E and head tracking On as 1 under
        // 0x17.
        assertEquals(listOf(2, 1).map { it.toByte() }, listOf(headphone.settings[0x0E], headphone.settings[0x17]))
        // Switching the sound field off sends the OFF mode, keeps the mode shown and disables the others.
        tap(R.id.controlItem1Button)
        // The OFF mode is sent as 0 under 0x0E.
        assertEquals(0.toByte(), headphone.settings[0x0E])
        assertEquals(listOf("Off", "Drama"), items.take(2).map { text(it) })
        assertFalse(activity.findViewById<View>(R.id.controlItem2Button).isEnabled)
        // The headphone choosing a mode itself switches it on again.
        headphone.report(0x0E, 5)
        AppHost.runFor(800)
        // A report of 5 under 0x0E shows Outdoor Live and turns the sound field On.
        assertEquals(listOf("On", "Outdoor Live"), items.take(2).map { text(it) })
    }

    @Test
    fun tapsCycleThroughTheModelsValuesAndAnUnknownValueStays() {
        // The headphone doesn't answer for listening care, so the app doesn't know it.
        open("Yamaha EP-E70A") { settings.remove(0x03) }
        AppHost.runFor(25_000)     // four tries of 5 s
        // With no known value, the tap leaves "---" shown and sends nothing with service code
        // 0x02.
        tap(R.id.controlItem1Button)
        assertEquals("---", text(R.id.controlItem1Label))
        assertFalse(headphone.receivedServiceCodes().contains(0x02))
        tap(R.id.next_controls_button)
        // Five taps on Auto Power Off, recording the label and the stored raw value after each;
        // the fifth goes back to 5 min, so the values cycle.
        val seen = (1..5).map { tap(R.id.controlItem1Button); text(R.id.controlItem1Label) to headphone.settings[0x05] }
        assertEquals(listOf(HeadphoneAutoPowerOffTime.Min30, HeadphoneAutoPowerOffTime.Hour1, HeadphoneAutoPowerOffTime.Hour3,
            HeadphoneAutoPowerOffTime.Disable, HeadphoneAutoPowerOffTime.Min5).map { it.rawValue }, seen.map { it.second })
        assertEquals(listOf("30 min", "1 hour", "3 hours", "Off", "5 min"), seen.map { it.first })
    }

    @Test
    fun sideMenuOpensLinksAndTheUpdateCheck() {
        open("Yamaha YH-L700A")        // a model without its own manual
        // The menu is opened again for each item.
        val urls = listOf(R.id.menuitem_show_userManual, R.id.menuitem_show_privacyPolicy, R.id.menuitem_show_licenseAgreement).map {
            openMenu().findViewById<View>(it).performClick()
            DashboardFlow.drawFrames(activity, 500)
            // nextStartedActivity takes the next started intent off Robolectric's queue, so each
            // click's URL is read only once.
            shadowOf(AppHost.app).nextStartedActivity.dataString
        }
        // A model without its own manual gets the general user guide URL.
        assertEquals(listOf(R.string.URL_UserGuide, R.string.URL_PrivacyPolicy, R.string.URL_LicenseAgreement)
            .map { activity.getString(it) }, urls)
        openMenu().findViewById<View>(R.id.menuitem_check_fwUpdate).performClick()
        // The update check item leads to UpdateCheckFragment.
        assertTrue(AppHost.runUntil { AppHost.screen(activity) is UpdateCheckFragment })
    }

    @Test
    fun closesToNoConnectionWhenTheHeadphoneGoesAwayAndAnotherModelOpensOnItsPage() {
        open("Yamaha EP-E70A")
        // Leaves the first model on its second page before it goes away.
        tap(R.id.next_controls_button)
        headphone.disconnect()
        assertTrue(AppHost.runUntil { AppHost.screen(activity) is NoConnectionFragment })
        // A one-page model connected next shows its page, not the second page left from before.
        SimulatedHeadphone("Yamaha TW-E3B R").connect()
        // Goes back from the no-connection screen to connecting through the guide.
        activity.findViewById<View>(R.id.retFailButton).performClick()
        assertTrue(AppHost.connectFromGuide(activity))
        assertTrue(AppHost.runUntil { activity.findViewById<View>(R.id.sideMenuButton).isEnabled })
        AppHost.runFor(1000)
        // Listening care at the first item shows that the page was reset to the first one.
        assertEquals("Listening Care Off", text(R.id.controlItem1Title) + " " + text(R.id.controlItem1Label))
    }

    @Test
    fun aFrameSplitAcrossReadsIsJoined() {
        open("Yamaha TW-E3B R")
        // Split inside the GAIA header, then inside the payload, each half read on its own.
        for ((value, split) in listOf(1 to 5, 0 to 11)) {
            // Builds a frame that carries service code 0x03 and the one-byte value.
            val frame = SimulatedHeadphone.hpepFrame(0x03, byteArrayOf(value.toByte()))
            headphone.push(frame.copyOfRange(0, split))
            // A real 300 ms pause between the two halves; AppHost.runUntil then waits for the
            // joined frame to change the label.
            Thread.sleep(300)
            headphone.push(frame.copyOfRange(split, frame.size))
            // Value 1 must show On and 0 must show Off; the message names the split point if the
            // check fails.
            assertTrue("split at $split", AppHost.runUntil(3000) { text(R.id.controlItem1Label) == if (value == 1) "On" else "Off" })
        }
    }

    @Test
    fun aLabelTakenOffTheWindowMidChangeFinishesItOnReturn() {
        open("Yamaha TW-E3B R")
        val label = activity.findViewById<View>(R.id.controlItem1Label)
        headphone.report(0x03, 1)
        // The report starts the label's change animation; the wait lasts until it is running.
        assertTrue(AppHost.runUntil(3000) { (label as AnimationLabel).isAnimating })
        val parent = label.parent as ViewGroup
        val index = parent.indexOfChild(label)
        // Removing the label and adding it back at the same index takes it off the window in the
        // middle of its animation and keeps the child order.
        parent.removeView(label)
        parent.addView(label, index)
        AppHost.runFor(800)
        // After return the label ends on the reported value.
        assertEquals("On", text(R.id.controlItem1Label))
    }
}
