package com.dalratix.sc.start

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.dalratix.sc.core_support.modelInfomationFromDeviceName
import com.dalratix.sc.hpcontroller.Preferences
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.ui.ConnectGuideFragment
import com.dalratix.sc.hpcontroller.ui.DashboardFragment
import com.dalratix.sc.hpcontroller.ui.NoConnectionFragment
import com.dalratix.sc.hpcontroller.ui.UpdateCheckFragment
import com.dalratix.sc.hpcontroller.ui.UpdateLowBatteryFragment
import com.dalratix.sc.hpcontroller.ui.UpdateNoteFragment

/**
 * The start's flows around the firmware update check (they need -Dstart.firmware; the headphone has
 * 0100, so -Dstart.firmware=0100 makes it up to date):
 *  - update-alert: the dashboard's first check. Its update alert is answered with -Dstart.answer=
 *    later (default), never or now. "never" is followed by the headphone going off and on again, so
 *    that a new dashboard checks again. Without an update no alert shows; the side menu is opened.
 *  - update-check: side menu, "check for firmware update". -Dstart.lowBattery=phone or earphone runs
 *    that battery low first; -Dstart.serverFault=no-index, other-model or other-note breaks the
 *    server's files first (FirmwareFiles.spoil). An alert from the dashboard's own check is answered
 *    "later" before.
 */
object UpdateCheckFlow {
    val flows: Array<Pair<String, (StartRun) -> Unit>> = arrayOf(
        "update-alert" to { run -> Check(run).alert(System.getProperty("start.answer", "later")) },
        "update-check" to { run ->
            Check(run).menuCheck(System.getProperty("start.lowBattery"), System.getProperty("start.serverFault"))
        },
    )

    class Check(private val run: StartRun) {
        private val activity = run.activity
        private val headphone = checkNotNull(run.headphone) { "the update check flows need a headphone" }
        private var step = 5

        private fun show(name: String) = AppHost.show(activity, "${step++}-$name")
        private fun top() = AppHost.screen(activity)
        private fun <T : View> view(id: Int): T = top()!!.requireView().findViewById(id)
        private fun wait(what: String, timeoutMs: Long = 30000, condition: () -> Boolean) =
            check(AppHost.runUntil(timeoutMs, condition)) { "timed out waiting for $what (screen ${top()?.javaClass?.simpleName})" }

        private fun alert(): View? = AppHost.dialog()?.takeIf { it.findViewById<Button>(R.id.updateNowButton) != null }

        /** Waits for the dashboard's check; true when it opened the update alert. */
        private fun dashboardCheck(): Boolean {
            wait("the dashboard's update check") { alert() != null || view<View>(R.id.sideMenuButton).isEnabled }
            AppHost.runFor(300)
            return alert() != null
        }

        private fun answer(button: Int) {
            alert()!!.findViewById<Button>(button).performClick()
            wait("the alert to close") { alert() == null }
            AppHost.runFor(300)
        }

        private fun sideMenu() {
            view<View>(R.id.sideMenuButton).performClick()
            // The menu asks the headphone for its version again, then sets the badge.
            val badge = view<View>(R.id.menuitem_check_fwUpdate).findViewById<ImageView>(R.id.menuitem_badge)
            val shown = AppHost.runUntil(3000) { badge.visibility == View.VISIBLE }
            AppHost.runFor(500)
            show("side-menu")
            println("  (the side menu's update badge is ${if (shown) "shown" else "hidden"})")
        }

        fun alert(answer: String) {
            require(answer in listOf("later", "never", "now")) { "-Dstart.answer must be later, never or now" }
            if (!dashboardCheck()) {
                show("no-update-alert")
                sideMenu()
                return
            }
            show("update-alert")
            when (answer) {
                "later" -> {
                    answer(R.id.updateLaterButton)
                    show("dashboard")
                    sideMenu()
                }
                "never" -> {
                    answer(R.id.updateNeverNotifyButton)
                    val model = modelInfomationFromDeviceName(headphone.name)!!.modelName
                    println("  (never notify, stored for $model: ${Preferences.getDeclineFwVersion(model)})")
                    show("dashboard")
                    againFromTheStart()
                    check(!dashboardCheck()) { "the alert came again" }
                    show("dashboard-no-alert")
                    println("  (files asked of the firmware server: ${run.server?.requests})")
                }
                "now" -> {
                    answer(R.id.updateNowButton)
                    wait("the update note") { top() is UpdateNoteFragment }
                    AppHost.runFor(500)
                    show("update-note")
                }
            }
        }

        /** The headphone goes off and on again; the person connects it again from the guide. */
        private fun againFromTheStart() {
            headphone.disconnect()
            println("  (the headphone is switched off)")
            wait("the no-connection screen") { top() is NoConnectionFragment }
            AppHost.runFor(300)
            show("no-connection")
            headphone.connect()
            println("  (the headphone is switched on)")
            view<Button>(R.id.retFailButton).performClick()
            wait("the connect guide") { top() is ConnectGuideFragment }
            AppHost.runFor(500)
            view<Button>(R.id.next3Button).performClick()
            wait("the dashboard") { top() is DashboardFragment }
            AppHost.runFor(1000)
        }

        fun menuCheck(lowBattery: String?, fault: String?) {
            if (dashboardCheck()) {
                show("update-alert")
                answer(R.id.updateLaterButton)
            }
            when (lowBattery) {
                null -> {}
                "phone" -> {
                    AppHost.phoneBattery(20)
                    println("  (the phone's battery is at 20%)")
                }
                "earphone" -> {
                    headphone.voltage.keys.forEach { headphone.voltage[it] = 3650 }
                    println("  (the headphone's battery is low: 3650 mV)")
                }
                else -> throw IllegalArgumentException("-Dstart.lowBattery must be phone or earphone")
            }
            fault?.let {
                FirmwareFiles.spoil(checkNotNull(run.server) { "needs -Dstart.firmware" }, headphone.name, it)
                println("  (the firmware server's files are broken: $it; it has ${run.server.folder.list()!!.sorted()})")
            }
            sideMenu()
            view<View>(R.id.menuitem_check_fwUpdate).performClick()
            wait("the check screen") { top() !is DashboardFragment }
            AppHost.runFor(200)
            if (top() is UpdateCheckFragment && view<Button>(R.id.closeButton).visibility != View.VISIBLE) show("update-checking")
            wait("the check's result") { top() !is UpdateCheckFragment || view<Button>(R.id.closeButton).visibility == View.VISIBLE }
            AppHost.runFor(500)
            when (top()) {
                is UpdateNoteFragment -> show("update-note")
                is UpdateLowBatteryFragment -> show("update-low-battery")
                else -> show("update-check-result")
            }
            if (top() !is UpdateNoteFragment) {
                view<Button>(R.id.closeButton).performClick()
                wait("the dashboard") { top() is DashboardFragment }
                AppHost.runFor(500)
                show("dashboard")
            }
        }
    }
}
