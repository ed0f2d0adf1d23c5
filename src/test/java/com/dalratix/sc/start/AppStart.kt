package com.dalratix.sc.start

import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.ui.ConnectGuideFragment
import com.dalratix.sc.hpcontroller.ui.ConnectingFragment
import com.dalratix.sc.hpcontroller.ui.DashboardFragment
import com.dalratix.sc.hpcontroller.ui.MainActivity
import com.dalratix.sc.hpcontroller.ui.NoConnectionFragment
import com.dalratix.sc.hpcontroller.ui.TitleFragment
import com.dalratix.sc.sim.SimulatedHeadphone
import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a phone does, from MainActivity, and walks through its screens as a person
 * would, printing each screen and writing it to target/screens/. Run it with the README's start
 * command; -Dstart.model chooses the simulated headphone by its Bluetooth name ("none" for none),
 * -Dstart.flow what the person does once the app has connected (one of flows' names),
 * -Dstart.firmware the last firmware version on the firmware server, four digits ("0200" is 2.00).
 * -Dstart.image a file the server gives as that version's image (else one made by FirmwareFiles).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    /** What a person does after the connecting screen, by name; each prints the screens it passes. */
    private val flows = mapOf<String, (StartRun) -> Unit>(
        "connect" to { _ -> },
        "dashboard" to DashboardFlow::run,
        *UpdateFlow.flows,
        *UpdateCheckFlow.flows,
    )

    @Test
    fun start() {
        val model = System.getProperty("start.model", "Yamaha TW-E3B R")
        val flow = flows.getValue(System.getProperty("start.flow", "connect"))
        AppHost.setUp()
        val server = System.getProperty("start.firmware")?.let { FirmwareFiles.serve(model, it,
            System.getProperty("start.image")?.let { f -> java.io.File(f).readBytes() } ?: FirmwareFiles.defaultImage(it)) }
        val headphone = if (model != "none") SimulatedHeadphone(model).connect() else null
        val activity = AppHost.launch().get()

        AppHost.runUntil { AppHost.screen(activity) is TitleFragment }
        AppHost.show(activity, "1-title")

        AppHost.runUntil { AppHost.screen(activity) is ConnectGuideFragment }
        AppHost.runFor(500)
        AppHost.show(activity, "2-connect-guide")
        activity.findViewById<Button>(R.id.next3Button).performClick()

        AppHost.runUntil { AppHost.screen(activity) is ConnectingFragment }
        AppHost.show(activity, "3-connecting")

        AppHost.runUntil { AppHost.screen(activity).let { it is DashboardFragment || it is NoConnectionFragment } }
        AppHost.runFor(1000)
        AppHost.show(activity, "4-" + if (AppHost.screen(activity) is DashboardFragment) "dashboard" else "no-connection")
        flow(StartRun(activity, headphone, server))
        AppHost.tearDown()
        server?.close()
    }
}

/** What a flow of the start works with: the running activity and the simulated headphone, if any. */
class StartRun(val activity: MainActivity, val headphone: SimulatedHeadphone?, val server: com.dalratix.sc.sim.FirmwareServer? = null)
