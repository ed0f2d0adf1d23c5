package com.dalratix.sc.hpcontroller.ui

import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.dalratix.sc.hpcontroller.R
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsTitleScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_container)
        assertTrue(fragment is TitleFragment)
        assertNotNull(activity.findViewById<ImageView>(R.id.top_working))
        assertNotNull(activity.findViewById<TextView>(R.id.fwServerModeText))
    }
}
