/*
 * Checks FWUpdateChecker's results against the files a FirmwareServer serves, and checks that
 * marker files in the app's external files folder switch where firmware is read from and show a
 * mode label on the dashboard. dashboard() launches the app with the simulated headphone and waits
 * until the dashboard's own check has ended, shown by a dialog or an enabled side menu. check()
 * then runs the checker again and waits for its callback. The server is kept in a field so
 * tearDown can close it. tearDown also clears FirmwareServerInfo's _instance by reflection.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import android.view.View
import android.widget.TextView
import com.dalratix.sc.hpcontroller.Application
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.ui.DashboardFragment
import com.dalratix.sc.hpcontroller.ui.MainActivity
import com.dalratix.sc.sim.FirmwareServer
import com.dalratix.sc.sim.SimulatedHeadphone
import com.dalratix.sc.start.AppHost
import com.dalratix.sc.start.FirmwareFiles
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** FWUpdateChecker's answers for the files on the server, and the marker files that choose another server. */
@RunWith(RobolectricTestRunner::class)
class FWUpdateCheckerTest {
    private val model = "Yamaha EP-E70A"
    /**
     * Null when a test starts no server; tearDown closes it only when it is set.
     */
    private var server: FirmwareServer? = null

    @After
    fun tearDown() {
        server?.close()
        // Leaves no marker-file mode chosen for the next test.
        FirmwareServerInfo::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /** Launches the app with the headphone (firmware 1.00) and waits for the dashboard's own check to end. */
    private fun dashboard(marker: String? = null, prepare: () -> Unit = {}): MainActivity {
        AppHost.setUp()
        // The file is named by the marker and holds the same text; it is written before launch, so
        // the app's first check already finds it.
        marker?.let { File(AppHost.app.getExternalFilesDir(null), it).writeText(it) }
        // Runs after the marker is written and before the headphone connects; local mode uses it
        // to put firmware files into the same folder.
        prepare()
        SimulatedHeadphone(model).connect()
        val activity = AppHost.launch().get()
        assertTrue(AppHost.connectFromGuide(activity))
        assertTrue(AppHost.screen(activity) is DashboardFragment)
        // Either condition ends the wait, because a dialog appears when the dashboard's check
        // finds something to report.
        assertTrue(AppHost.runUntil { AppHost.dialog() != null || activity.findViewById<View>(R.id.sideMenuButton).isEnabled })
        return activity
    }

    private fun check(activity: MainActivity): Pair<FWUpdateChecker.Result, FileLoadError?> {
        var answer: Pair<FWUpdateChecker.Result, FileLoadError?>? = null
        // The last two callback arguments are not used; only the result and the error are kept.
        FWUpdateChecker.check(activity, Application.primaryDevice) { result, error, _, _ -> answer = result to error }
        assertTrue(AppHost.runUntil { answer != null })
        // Cannot be null here, because runUntil above returned true only once the callback had set
        // it.
        return answer!!
    }

    @Test
    fun checkerAnswersForTheServersFiles() {
        // The served version 0100 matches the headphone's 1.00, so the first check finds nothing
        // newer.
        val server = FirmwareFiles.serve(model, "0100").also { server = it }
        val activity = dashboard()
        assertEquals(FWUpdateChecker.Result.UpToDate, check(activity).first)

        // Writing 0200 into the served folder makes the next check see a newer version while the
        // same server keeps running.
        FirmwareFiles.write(server.folder, model, "0200")
        assertEquals(FWUpdateChecker.Result.UpdateAvailable, check(activity).first)
        // Each spoil call changes the served files so that the check fails at a different step,
        // which the expected Result names.
        FirmwareFiles.spoil(server, model, "other-note")
        assertEquals(FWUpdateChecker.Result.UnmatchReleaseNote, check(activity).first)
        FirmwareFiles.spoil(server, model, "other-model")
        assertEquals(FWUpdateChecker.Result.UnmatchIndexModel, check(activity).first)
        FirmwareFiles.spoil(server, model, "no-index")
        // A missing index gives both a Result and a FileLoadError, and the error's type is
        // NotFound.
        val (missing, error) = check(activity)
        assertEquals(FWUpdateChecker.Result.FailedToGetReleaseIndex, missing)
        assertEquals(FileLoadError.ErrorType.NotFound, error!!.type)
    }

    private fun assertModeLabel(activity: MainActivity, label: String) {
        // Read from the dashboard fragment's own view, then checked both for its text and for
        // being visible.
        val text = (AppHost.screen(activity) as DashboardFragment).requireView().findViewById<TextView>(R.id.fwServerModeText)
        assertEquals(label, text.text.toString())
        assertEquals(View.VISIBLE, text.visibility)
    }

    @Test
    fun localModeReadsTheAppsExternalFilesFolder() {
        val marker = "hpep-local2b4615a1e7fcf19210bbff3fda80950c"
        // Local mode reads from the external files folder, so 0200 is written there and no server
        // is started.
        val activity = dashboard(marker) { FirmwareFiles.write(AppHost.app.getExternalFilesDir(null)!!, model, "0200") }
        // A dialog shows that the check found the newer local firmware.
        assertNotNull(AppHost.dialog())
        assertModeLabel(activity, "LOCAL MODE")
    }

    @Test
    fun testModeAsksTheTestServer() {
        val marker = "hpep-test67d0a94818abbbf884f8c3ff2644e985"
        // The server is reached under a path that contains the marker name.
        val server = FirmwareServer("firmware.example", "/hpep/$marker/").also { server = it }
        FirmwareFiles.write(server.folder, model, "0200")
        val activity = dashboard(marker)
        assertNotNull(AppHost.dialog())
        assertModeLabel(activity, "TEST MODE")
        // The checker fetched the release index and then the 0200 release note, and nothing else.
        assertEquals(listOf("Relidx_Yamaha_EP-E70A.json", "Relnote_Yamaha_EP-E70A_0200.json"), server.requests)
    }
}
