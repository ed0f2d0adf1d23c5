package com.dalratix.sc.start

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core_support.modelInfomationFromDeviceName
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.ui.DashboardFragment
import com.dalratix.sc.hpcontroller.ui.MainActivity
import com.dalratix.sc.hpcontroller.ui.UpdateConnectEarphoneFragment
import com.dalratix.sc.hpcontroller.ui.UpdateDisconnectEarphoneFragment
import com.dalratix.sc.hpcontroller.ui.UpdateFailedFragment
import com.dalratix.sc.hpcontroller.ui.UpdateLowBatteryFragment
import com.dalratix.sc.hpcontroller.ui.UpdateNoteFragment
import com.dalratix.sc.hpcontroller.ui.UpdateProcessFragment
import com.dalratix.sc.hpcontroller.ui.UpdateSucceededFragment
import com.dalratix.sc.sim.SimulatedHeadphone
import com.dalratix.sc.sim.SimulatedUpgrade
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/**
 * The start's firmware update flows: from the dashboard's update alert ("update now") to the update
 * note, its update button, and on through the screens the app shows until the update ends; a
 * two-earbud model goes through both earbuds, the person putting them in and taking them out of
 * their case as the screens ask. Needs -Dstart.firmware newer than the headphone's 0100.
 *  - update: the update runs through; closing returns to the dashboard, whose side menu shows the
 *    new version.
 *  - update-missing-image: the server lacks the image; after the failed screen the file is put back
 *    and retry runs the update again.
 *  - update-refused: the headphone refuses one step (-Dstart.refuse, one of SimulatedUpgrade.STEPS;
 *    by default the start of the transfer); after the failed screen it gives in and retry runs again.
 *  - update-low-battery: -Dstart.lowBattery=phone (default) or earphone runs low before the update.
 */
object UpdateFlow {
    val flows: Array<Pair<String, (StartRun) -> Unit>> = arrayOf(
        "update" to { run -> Update(run).apply { begin(); finishOk(follow()) } },
        "update-missing-image" to { run -> Update(run).missingImage() },
        "update-refused" to { run -> Update(run).refused(System.getProperty("start.refuse")) },
        "update-low-battery" to { run -> Update(run).lowBattery(System.getProperty("start.lowBattery", "phone")) },
    )

    /** One run of an update flow; screens are numbered on from the start's "4-dashboard". */
    class Update(private val run: StartRun, private val print: Boolean = true) {
        private val activity: MainActivity = run.activity
        val right = checkNotNull(run.headphone) { "the update flows need a headphone (-Dstart.model)" }
        private val model = checkNotNull(modelInfomationFromDeviceName(right.name))
        /** A two-earbud model's other earbud, a Bluetooth device of its own, waiting in its case. */
        val left: SimulatedHeadphone? = if (model.existingChannel.size > 1)
            SimulatedHeadphone(right.name.dropLast(1) + "L").also { l ->
                l.firmware.putAll(right.firmware)
                l.upgrade.partner = right.upgrade
                right.upgrade.partner = l.upgrade
            } else null
        val earbuds = listOfNotNull(right, left)
        /** How the person takes the earbud the connect screen asks for out of its case. */
        var takeOut: (SimulatedHeadphone) -> Unit = { it.connect() }
        private var step = 5
        /** The screens passed, by the names they are printed under. */
        val shown = mutableListOf<String>()

        fun show(name: String) {
            shown.add(name)
            if (print) AppHost.show(activity, "${step++}-$name")
        }

        private fun say(text: String) {
            if (print) println("  ($text)")
        }

        fun top(): Fragment? = AppHost.screen(activity)
        private fun <T : View> view(id: Int): T = top()!!.requireView().findViewById(id)
        private fun wait(what: String, timeoutMs: Long = 60000, condition: () -> Boolean) =
            check(AppHost.runUntil(timeoutMs, condition)) { "timed out waiting for $what (screen ${top()?.javaClass?.simpleName})" }

        /** From the dashboard to the update note's "update" button. */
        fun begin(beforeUpdate: () -> Unit = {}) {
            // Frames come with the clock: an unpaused Choreographer moves the clock on by itself for
            // every frame an animation asks for, so the update screens' spinners would run the app's
            // time away between two looks at the screen (and a spinner that never stops, for ever).
            ShadowChoreographer.setPaused(true)
            wait("the update alert") { updateAlert() != null }
            show("update-alert")
            updateAlert()!!.findViewById<Button>(R.id.updateNowButton).performClick()
            wait("the update note") { top() is UpdateNoteFragment }
            AppHost.runFor(500)
            show("update-note")
            beforeUpdate()
            view<Button>(R.id.updateButton).performClick()
        }

        /** Goes through the screens the update shows, as the person would, until it ends; returns the last screen. */
        fun follow(): Fragment {
            while (true) {
                wait("the next update screen") { top() !is UpdateNoteFragment && top() !is DashboardFragment }
                when (val screen = top()!!) {
                    is UpdateDisconnectEarphoneFragment -> {
                        AppHost.runFor(300)
                        if (top() !== screen) continue
                        show("put-earphones-in")
                        // The person puts the earbuds in the case: they drop their connections.
                        earbuds.filter { it.isLinked }.forEach { it.disconnect() }
                        wait("the next button") { top() !== screen || view<Button>(R.id.nextButton).isEnabled }
                        if (top() !== screen) continue
                        show("earphones-in")
                        view<Button>(R.id.nextButton).performClick()
                        wait("the connect screen") { top() !== screen }
                    }
                    is UpdateConnectEarphoneFragment -> {
                        AppHost.runFor(300)
                        show("take-earphone-out")
                        val leftOut = view<TextView>(R.id.messageText).text == activity.getString(R.string.FWUpdate_Guide_Put_L_Out)
                        takeOut(if (leftOut) left!! else right)
                        wait("the next button") { top() !== screen || view<Button>(R.id.nextButton).isEnabled }
                        if (top() !== screen) continue
                        show("earphone-out")
                        view<Button>(R.id.nextButton).performClick()
                        wait("the update screen") { top() !== screen }
                    }
                    is UpdateProcessFragment -> process(screen)
                    is UpdateSucceededFragment, is UpdateFailedFragment, is UpdateLowBatteryFragment -> {
                        AppHost.runFor(300)
                        show(when (screen) {
                            is UpdateSucceededFragment -> "update-succeeded"
                            is UpdateFailedFragment -> "update-failed"
                            else -> "update-low-battery"
                        })
                        return screen
                    }
                    else -> error("unexpected screen ${screen.javaClass.simpleName}")
                }
            }
        }

        /** The update screen: downloading, writing with its progress, the headphone's reboot. */
        private fun process(screen: UpdateProcessFragment) {
            AppHost.runFor(100)
            show("update-processing")
            var writingShown = false
            var rebootShown = false
            wait("the update to end", 180000) {
                if (!writingShown && top() === screen && percent(screen) in 1..99) {
                    writingShown = true
                    show("update-writing")
                }
                if (!rebootShown && top() === screen && earbuds.any { it.upgrade.events.lastOrNull() == "rebooting" && !it.isLinked }) {
                    rebootShown = true
                    show("update-headphone-rebooting")
                }
                top() !== screen
            }
        }

        private fun percent(screen: Fragment): Int? {
            val text = screen.requireView().findViewById<TextView>(R.id.transferText)
            return if (text.visibility == View.VISIBLE) text.text.toString().removeSuffix("%").toIntOrNull() else null
        }

        /** Closes the success screen and shows the dashboard's side menu with the version now installed. */
        fun finishOk(last: Fragment) {
            check(last is UpdateSucceededFragment) { "the update did not succeed" }
            // Back to the dashboard, whose screens the start shows with frames as usual.
            ShadowChoreographer.setPaused(false)
            view<Button>(R.id.closeButton).performClick()
            wait("the dashboard") { top() is DashboardFragment }
            AppHost.runFor(1500)
            show("dashboard")
            view<View>(R.id.sideMenuButton).performClick()
            AppHost.runFor(1500)
            show("dashboard-menu")
            say("the side menu tells the version: " + view<TextView>(R.id.modelVersion).text)
            earbuds.forEach { say("${it.name}: ${it.upgrade.events}") }
        }

        fun missingImage() {
            val server = checkNotNull(run.server) { "needs -Dstart.firmware" }
            val file = server.folder.listFiles()!!.single { it.name.endsWith(".bin") }
            val image = file.readBytes()
            begin { file.delete(); say("the firmware server has lost ${file.name}") }
            val failed = follow()
            check(failed is UpdateFailedFragment)
            server.put(file.name, image)
            say("${file.name} is back on the firmware server")
            retry()
            finishOk(follow())
        }

        fun refused(step: String?) {
            val refusal = step ?: if (left != null) SimulatedUpgrade.ESPL_START else SimulatedUpgrade.GAIA_START
            require(refusal in SimulatedUpgrade.STEPS) { "-Dstart.refuse must be one of ${SimulatedUpgrade.STEPS}" }
            earbuds.forEach { it.upgrade.refuse = refusal }
            say("the headphone refuses: $refusal")
            begin()
            check(follow() is UpdateFailedFragment)
            earbuds.forEach { it.upgrade.refuse = null }
            say("the headphone no longer refuses")
            retry()
            finishOk(follow())
        }

        /** The failed screen's retry; returns the screen it goes back to. */
        fun retry(): Fragment {
            view<Button>(R.id.retryButton).performClick()
            wait("the retry") { top() !is UpdateFailedFragment }
            return top()!!
        }

        fun lowBattery(which: String) {
            begin {
                if (which == "phone") {
                    AppHost.phoneBattery(20)
                    say("the phone's battery is at 20%")
                } else {
                    earbuds.forEach { e -> e.voltage.keys.forEach { e.voltage[it] = 3650 } }
                    say("the headphone's battery is low: 3650 mV")
                }
            }
            check(follow() is UpdateLowBatteryFragment)
            say("update commands the headphone received: ${updateCommands()}, image received: " +
                earbuds.any { it.upgrade.receivedImage != null })
        }

        /** GAIA or ESPL commands the headphone received (none but HPEP ones before an update starts). */
        fun updateCommands(): Int = earbuds.sumOf { e ->
            e.received.count { it[0] == 0xaa.toByte() || (it.size > 7 && it[4] == 0.toByte() && it[5] == 0x0a.toByte()) }
        }

        private fun updateAlert(): Dialog? =
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<Button>(R.id.updateNowButton) != null }
    }
}
