package com.dalratix.sc.start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.ui.MainActivity
import com.dalratix.sc.hpcontroller.ui.NoConnectionFragment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start's "dashboard" flow: the battery and its reading a minute later, the side menu with the
 * firmware versions and its links, the settings pages, a tap on each setting of the first page, a
 * setting the headphone changes itself, and the headphone going away. With -Dstart.firmware newer
 * than the headphone's, the update alert is answered "later" and the side menu shows the badge.
 */
object DashboardFlow {
    /**
     * Lets the app run for the given time, drawing its window at each frame as a phone's display
     * does: the side menu slides open and closed only as it is drawn (Robolectric draws nothing itself).
     */
    fun drawFrames(activity: MainActivity, ms: Long) {
        val root = activity.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        for (i in 0 until ms / 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            root.draw(canvas)
        }
    }

    fun run(run: StartRun) {
        val activity = run.activity
        val headphone = run.headphone ?: return
        val menuButton = activity.findViewById<ImageButton>(R.id.sideMenuButton)
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)

        // A newer firmware on the server: the update alert is answered "later".
        AppHost.runUntil(5000) { menuButton.isEnabled || AppHost.dialog() != null }
        AppHost.dialog()?.let {
            AppHost.show(activity, "5-update-alert")
            it.findViewById<Button>(R.id.updateLaterButton).performClick()
        }
        AppHost.runUntil { menuButton.isEnabled }
        AppHost.show(activity, "5-battery")

        // The battery runs down, the left earbud more; the reading a minute later falls by 3 at most.
        headphone.voltage.replaceAll { channel, v -> if (channel == HeadphoneChannel.Left) v - 300 else v - 100 }
        AppHost.runFor(60_000)
        AppHost.show(activity, "5-battery-a-minute-later")

        fun openMenu(label: String? = null) {
            menuButton.performClick()
            drawFrames(activity, 500)
            if (label != null) {
                AppHost.show(activity, label)
                val badge = activity.findViewById<View>(R.id.menuitem_check_fwUpdate).findViewById<View>(R.id.menuitem_badge)
                println("  update badge: " + if (badge.visibility == View.VISIBLE) "shown" else "hidden")
            }
        }
        openMenu("5-side-menu")
        for ((item, label) in listOf(R.id.menuitem_show_userManual to "user-guide",
                R.id.menuitem_show_privacyPolicy to "privacy-policy", R.id.menuitem_show_licenseAgreement to "license")) {
            if (!drawer.isDrawerOpen(GravityCompat.START)) openMenu()
            activity.findViewById<View>(item).performClick()
            drawFrames(activity, 500)
            println("=== 5-$label: the browser opens ${shadowOf(AppHost.app).nextStartedActivity?.dataString} ===")
        }
        if (headphone.firmware.size > 1) {
            // The left earbud tells no version: the menu shows "---" for it.
            headphone.firmware.remove(HeadphoneChannel.Left)
            openMenu("5-side-menu-left-version-unknown")
            drawer.closeDrawer(GravityCompat.START)  // as a tap beside the menu does
            drawFrames(activity, 500)
        }

        val next = activity.findViewById<ImageButton>(R.id.next_controls_button)
        if (next.visibility == View.VISIBLE) {
            next.performClick()
            AppHost.runFor(600)
            AppHost.show(activity, "5-next-page")
            activity.findViewById<ImageButton>(R.id.prev_controls_button).performClick()
            AppHost.runFor(600)
        }

        // A tap on each setting of the first page moves it to its next value, on the headphone too;
        // last to first, as a switch on the first one can disable the others.
        for ((n, item) in listOf(R.id.controlItem1Button, R.id.controlItem2Button, R.id.controlItem3Button).withIndex().reversed()) {
            activity.findViewById<ImageButton>(item).takeIf { it.visibility == View.VISIBLE && it.isEnabled }?.performClick() ?: continue
            AppHost.runFor(800)
            AppHost.show(activity, "5-setting-${n + 1}-tapped")
            println("  headphone's settings: " + headphone.settings.toSortedMap().map { "0x%02X=%d".format(it.key, it.value) })
        }

        // The headphone switches its listening care itself (by its own button) and tells the app.
        headphone.report(0x03, if (headphone.settings[0x03] == 0.toByte()) 1 else 0)
        AppHost.runFor(800)
        AppHost.show(activity, "5-changed-on-headphone")

        headphone.disconnect()
        AppHost.runUntil { AppHost.screen(activity) is NoConnectionFragment }
        AppHost.runFor(500)
        AppHost.show(activity, "5-headphone-gone")
    }
}
