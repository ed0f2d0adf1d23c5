package com.dalratix.sc.start

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import org.robolectric.RuntimeEnvironment
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.firmwareDownload.FirmwareServerInfo
import com.dalratix.sc.hpcontroller.bluetooth.BluetoothPermission
import com.dalratix.sc.hpcontroller.ui.AnimationLabel
import com.dalratix.sc.hpcontroller.ui.ConnectGuideFragment
import com.dalratix.sc.hpcontroller.ui.DashboardFragment
import com.dalratix.sc.hpcontroller.ui.NoConnectionFragment
import com.dalratix.sc.hpcontroller.ui.MainActivity
import com.dalratix.sc.sim.SimulatedHeadphone
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The host's part of a run under Robolectric: Bluetooth on or off, the app's runtime permissions,
 * launching MainActivity, letting the main looper and the app's worker threads run, and showing a
 * screen as text and as a PNG.
 */
object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun setUp(bluetoothOn: Boolean = true, grantPermissions: Boolean = true) {
        // A phone starts the app in a new process; Robolectric keeps statics between tests, so the
        // last run's activity is closed and the permission result is made unset again.
        launched?.let { try { it.pause().stop().destroy() } catch (e: Exception) { } }
        launched = null
        SimulatedHeadphone.reset()
        LiveData::class.java.getDeclaredField("mData").apply { isAccessible = true }
            .set(BluetoothPermission._granted, LiveData::class.java.getDeclaredField("NOT_SET").apply { isAccessible = true }.get(null))
        LiveData::class.java.getDeclaredField("mVersion").apply { isAccessible = true }.setInt(BluetoothPermission._granted, -1)
        // The app picks its firmware server (by the marker files) once per process.
        FirmwareServerInfo::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn)
        // Normal permissions come with the install; the Bluetooth ones are the user's answer.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val bluetooth = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        if (grantPermissions) shadowOf(app).grantPermissions(*bluetooth) else shadowOf(app).denyPermissions(*bluetooth)
        phoneBattery(80)
    }

    /** The phone's battery as Android reports it: the sticky ACTION_BATTERY_CHANGED broadcast. */
    fun phoneBattery(percent: Int, charging: Boolean = false) {
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS,
                if (charging) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING))
    }

    private var launched: ActivityController<MainActivity>? = null

    /**
     * Ends a run as the user leaving the app would: lets the app's worker threads finish their
     * work on the main looper, then closes the activity and the simulated devices. Tests call it
     * after each test, so nothing of one test runs in the next.
     */
    fun tearDown() {
        runUntil(15000) { !appThreadsBusy() }
        launched?.let { try { it.pause().stop().destroy() } catch (e: Exception) { } }
        launched = null
        SimulatedHeadphone.reset()
        runUntil(5000) { !appThreadsBusy() }
    }

    private fun appThreadsBusy(): Boolean = Thread.getAllStackTraces().any { (thread, stack) ->
        thread != Thread.currentThread() && !thread.name.startsWith("sim-") && !thread.name.contains("commThread") &&
            stack.any { it.className.startsWith("com.dalratix.sc.") && !it.className.startsWith("com.dalratix.sc.sim.") &&
                !it.className.startsWith("com.dalratix.sc.start.") }
    }

    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { launched = it }

    /** Runs the main looper, advancing its clock in small steps, until the condition holds. */
    fun runUntil(timeoutMs: Long = 20000, condition: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(50))
            if (condition()) return true
            Thread.sleep(5)
        }
        return condition()
    }

    /** Lets the app run for the given time of its clock. */
    fun runFor(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        for (i in 0 until ms / 50) {
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(2)
        }
    }

    /**
     * Waits for the connect guide and taps its next button as a person would; true once connecting
     * has ended, on the dashboard or on the no-connection screen.
     */
    fun connectFromGuide(activity: MainActivity): Boolean {
        if (!runUntil { screen(activity) is ConnectGuideFragment }) return false
        activity.findViewById<Button>(R.id.next3Button).performClick()
        return runUntil { screen(activity).let { it is DashboardFragment || it is NoConnectionFragment } }
    }

    fun screen(activity: MainActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.main_container)

    /** The visible texts of a view tree, buttons marked with whether they are enabled. */
    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return listOf()
        return when (view) {
            is Button -> listOf("[${view.text}]" + if (view.isEnabled) "" else " (disabled)")
            is TextView -> if (view.text.isNullOrBlank()) listOf() else listOf(view.text.toString())
            is ImageButton -> listOf("[${view.contentDescription ?: "button"}]" + if (view.isEnabled) "" else " (disabled)")
            // Draws its text itself: the text it shows once its change animation has run.
            is AnimationLabel -> AnimationLabel::class.java.getDeclaredField("text")
                .apply { isAccessible = true }.get(view).toString().let { if (it.isBlank()) listOf() else listOf(it) }
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> listOf()
        }
    }

    /** An open dialog's window, which lies over the activity's window. */
    fun dialog(): View? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

    /** Prints the screen's texts and writes it as a PNG under target/screens; an open dialog is printed and drawn over it. */
    fun show(activity: MainActivity, label: String): List<String> {
        val root = activity.window.decorView
        val dialog = dialog()
        // Update screens lie over the dashboard in the same container: only the top one is read.
        val texts = texts(screen(activity)?.view ?: root) + (dialog?.let { listOf("--- dialog ---") + texts(it) } ?: listOf())
        println("=== $label (${screen(activity)?.javaClass?.simpleName}) ===")
        texts.forEach { println("  $it") }
        val dir = File("target/screens").apply { mkdirs() }
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Drawn as the phone's hardware renderer does, where each view's canvas is its own size.
            // It reports on a thread of its own, so that taking the picture doesn't run the app's main looper.
            val copied = LinkedBlockingQueue<Int>()
            val reports = HandlerThread("screen-copy").apply { start() }
            try { PixelCopy.request(activity.window, bitmap, { copied.add(it) }, Handler(reports.looper)) } catch (e: IllegalArgumentException) { }
            val done = copied.poll(2, TimeUnit.SECONDS) == PixelCopy.SUCCESS
            reports.quitSafely()
            if (!done) root.draw(canvas)
            if (dialog != null) {
                canvas.drawColor(0x99000000.toInt())
                canvas.translate((root.width - dialog.width) / 2f, (root.height - dialog.height) / 2f)
                dialog.draw(canvas)
            }
            FileOutputStream(File(dir, "$label.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return texts
    }
}
