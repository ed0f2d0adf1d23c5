package com.dalratix.sc.start

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.robolectric.RuntimeEnvironment
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.ui.MainActivity
import com.dalratix.sc.sim.SimulatedHeadphone
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The host's part of a run under Robolectric: Bluetooth on or off, the app's runtime permissions,
 * launching MainActivity, letting the main looper and the app's worker threads run, and showing a
 * screen as text and as a PNG.
 */
object AppHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun setUp(bluetoothOn: Boolean = true, grantPermissions: Boolean = true) {
        SimulatedHeadphone.reset()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn)
        // Normal permissions come with the install; the Bluetooth ones are the user's answer.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val bluetooth = arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        if (grantPermissions) shadowOf(app).grantPermissions(*bluetooth) else shadowOf(app).denyPermissions(*bluetooth)
    }

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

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

    fun screen(activity: MainActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.main_container)

    /** The visible texts of a view tree, buttons marked with whether they are enabled. */
    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return listOf()
        return when (view) {
            is Button -> listOf("[${view.text}]" + if (view.isEnabled) "" else " (disabled)")
            is TextView -> if (view.text.isNullOrBlank()) listOf() else listOf(view.text.toString())
            is ImageButton -> listOf("[${view.contentDescription ?: "button"}]" + if (view.isEnabled) "" else " (disabled)")
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> listOf()
        }
    }

    /** Prints the screen's texts and writes it as a PNG under target/screens. */
    fun show(activity: MainActivity, label: String): List<String> {
        val root = activity.window.decorView
        val texts = texts(root)
        println("=== $label (${screen(activity)?.javaClass?.simpleName}) ===")
        texts.forEach { println("  $it") }
        val dir = File("target/screens").apply { mkdirs() }
        if (root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            FileOutputStream(File(dir, "$label.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return texts
    }
}
