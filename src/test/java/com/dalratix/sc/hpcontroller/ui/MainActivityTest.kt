/*
 * Drives MainActivity under Robolectric through its start-up screens: the title, the Bluetooth
 * permission and adapter checks, the connect guide, connecting, and then the dashboard or the
 * no-connection screen. Each test first calls AppHost.setUp with the adapter and permission state
 * it needs, then launches. It advances the main looper with AppHost.runUntil or runFor and reads
 * the current screen from the main container through AppHost.screen. A SimulatedHeadphone
 * connected before launch decides whether connecting ends on DashboardFragment or on
 * NoConnectionFragment.
 */
package com.dalratix.sc.hpcontroller.ui

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.sim.SimulatedHeadphone
import com.dalratix.sc.start.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun tearDown() = AppHost.tearDown()

    private fun toGuide(activity: MainActivity) {
        // The assert fails the test if the guide has not appeared within runUntil's default 20000
        // ms.
        assertTrue(AppHost.runUntil { AppHost.screen(activity) is ConnectGuideFragment })
    }

    /** Launches with the permission not yet granted and gives the user's answer to its request. */
    private fun answerPermissionRequest(answer: Int): MainActivity {
        // With grantPermissions false, AppHost denies BLUETOOTH_CONNECT and BLUETOOTH_SCAN, so the
        // activity has to ask for them.
        AppHost.setUp(grantPermissions = false)
        val activity = AppHost.launch().get()
        // The request is made while the looper runs after launch, so the test waits until the
        // shadow has recorded it.
        assertTrue(AppHost.runUntil { shadowOf(activity).lastRequestedPermission != null })
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.BLUETOOTH_CONNECT))
        // The shadow only records the request, so the result is delivered by hand with the same
        // request code. Every slot gets the same answer; for example, two permissions with
        // PERMISSION_DENIED give [-1, -1].
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { answer })
        return activity
    }

    @Test
    fun startShowsTitleScreen() {
        AppHost.setUp()
        val activity = AppHost.launch().get()
        // 100 ms is two 50 ms looper steps.
        AppHost.runFor(100)
        assertTrue(AppHost.screen(activity) is TitleFragment)
        assertNotNull(activity.findViewById<ImageView>(R.id.top_working))
        assertNotNull(activity.findViewById<TextView>(R.id.fwServerModeText))
    }

    @Test
    fun splashChecksPermissionAndBluetoothThenShowsGuideAfterSplashTime() {
        val activity = answerPermissionRequest(PackageManager.PERMISSION_GRANTED)
        // 900 ms (18 steps of 50 ms) after the grant, the title must still be showing; the guide
        // only comes after that.
        AppHost.runFor(900)
        assertTrue(AppHost.screen(activity) is TitleFragment)
        toGuide(activity)
    }

    @Test
    fun refusedPermissionShowsDialogThatOpensSettingsAndExits() {
        val activity = answerPermissionRequest(PackageManager.PERMISSION_DENIED)
        // The dialog appears while the looper runs, so the test polls until it is showing.
        assertTrue(AppHost.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.NoAuthority_Message), dialog.findViewById<TextView>(android.R.id.message)?.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.runFor(100)
        // nextStartedActivity takes started intents in order. The permission request itself is
        // recorded with the REQUEST_PERMISSIONS action, so those intents are skipped. If no other
        // intent follows, the sequence ends at null and first throws.
        val settings = generateSequence { shadowOf(activity).nextStartedActivity }
            .first { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${activity.packageName}", settings.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bluetoothOffAsksToEnableItAndExitsWhenRefused() {
        AppHost.setUp(bluetoothOn = false)
        val activity = AppHost.launch().get()
        // peek leaves the intent in place, so the next line can still take it.
        assertTrue(AppHost.runUntil { shadowOf(activity).peekNextStartedActivityForResult() != null })
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        // The result is answered for the same intent, as a user refusing would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertTrue(AppHost.runUntil { activity.isFinishing })
    }

    @Test
    fun bluetoothOffGoesOnWhenTheUserEnablesIt() {
        AppHost.setUp(bluetoothOn = false)
        val activity = AppHost.launch().get()
        assertTrue(AppHost.runUntil { shadowOf(activity).peekNextStartedActivityForResult() != null })
        val request = shadowOf(activity).nextStartedActivityForResult
        // The adapter is switched on before RESULT_OK arrives, so the adapter state matches the
        // answer the app receives.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        toGuide(activity)
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun guideLeadsToConnectingAndOpensTheUserGuide() {
        AppHost.setUp()
        val activity = AppHost.launch().get()
        toGuide(activity)
        activity.findViewById<Button>(R.id.manButton).performClick()
        // The browser intent is read from the application's shadow, not the activity's.
        val browser = shadowOf(AppHost.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(activity.getString(R.string.URL_UserGuide), browser.dataString)
        activity.findViewById<Button>(R.id.next3Button).performClick()
        assertTrue(AppHost.runUntil { AppHost.screen(activity) is ConnectingFragment })
    }

    @Test
    fun connectedHeadphoneOpensTheDashboardWithItsModelName() {
        AppHost.setUp()
        // The headphone is connected before launch, so it is already there when connecting starts.
        val headphone = SimulatedHeadphone("Yamaha TW-E3B R").connect()
        val activity = AppHost.launch().get()
        assertTrue(AppHost.connectFromGuide(activity))
        assertTrue(AppHost.screen(activity) is DashboardFragment)
        // The Bluetooth name "Yamaha TW-E3B R" must show as "TW-E3B".
        assertEquals("TW-E3B", activity.findViewById<TextView>(R.id.modelName).text.toString())
        // The dashboard enables its side menu once its own firmware check has ended.
        assertTrue(AppHost.runUntil { activity.findViewById<View>(R.id.sideMenuButton).isEnabled })
        // The controller asked the device for its firmware version while initialising.
        assertTrue(headphone.receivedServiceCodes().contains(0x08))
    }

    @Test
    fun noHeadphoneShowsNoConnectionWhoseRetryReturnsToTheGuide() {
        // No headphone is connected, so connecting ends on NoConnectionFragment.
        AppHost.setUp()
        val activity = AppHost.launch().get()
        assertTrue(AppHost.connectFromGuide(activity))
        assertTrue(AppHost.screen(activity) is NoConnectionFragment)
        activity.findViewById<Button>(R.id.manFailButton).performClick()
        assertEquals(activity.getString(R.string.URL_UserGuide), shadowOf(AppHost.app).nextStartedActivity.dataString)
        // Retry must lead back to the connect guide, which toGuide waits for.
        activity.findViewById<Button>(R.id.retFailButton).performClick()
        toGuide(activity)
    }
}
