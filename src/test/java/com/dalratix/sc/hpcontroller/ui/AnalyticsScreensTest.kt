/*
 * Exercises the privacy policy screen and the analytics setting screen inside a bare host
 * activity. It checks what each screen stores in Preferences, what it logs and applies through
 * AnalyticsController, and which finish callback it calls. host() builds and sets up
 * ScreenHostActivity with Robolectric, adds the screen to the content view with commitNow, and
 * idles the main looper so posted work runs. Before each test the install referrer permission is
 * granted and optedIn is set. The second test recreates the activity before closing the screen, so
 * the new instance must apply the stored choice.
 */
package com.dalratix.sc.hpcontroller.ui

import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.dalratix.sc.core.firebase.AnalyticsController
import com.dalratix.sc.core_support.AppVersion
import com.dalratix.sc.hpcontroller.Preferences
import com.dalratix.sc.hpcontroller.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The program opens neither screen, so this host does what a hosting activity would. */
class ScreenHostActivity : AppCompatActivity(),
    PrivacyPolicyFragment.PrivacyPolicyFragmentListener, SettingGaFragment.SettingGaFragmentListener {
    /**
     * Each finish callback adds a label, so a test can see which callbacks ran and how many times.
     */
    val finished = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so that the views of the hosted screens inflate with the app's
        // theme.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
    }

    override fun onFinishPrivacyPolicyFragment() { finished.add("privacy policy") }
    /**
     * The flag goes into the label, so the test sees which FragmentTransitionAction the screen
     * passed, which is BACK in the second test.
     */
    override fun onFinishSettingGaFragment(flag: FragmentTransitionAction) { finished.add("setting ga $flag") }
}

@RunWith(RobolectricTestRunner::class)
class AnalyticsScreensTest {
    @Before
    fun grantAndOptIn() {
        // As the host grants it; AnalyticsController checks it once per process.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions("com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE")
        AnalyticsController.optedIn = true
    }

    /**
     * Kept so that a test can recreate the same activity later.
     */
    private lateinit var hosted: ActivityController<ScreenHostActivity>

    private fun host(screen: (ScreenHostActivity) -> Fragment): ScreenHostActivity {
        hosted = Robolectric.buildActivity(ScreenHostActivity::class.java).setup()
        val host = hosted.get()
        // commitNow adds the screen synchronously, so its views can be found as soon as host
        // returns.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, screen(host)).commitNow()
        // Runs the work posted to the main looper while the screen starts, before any check reads
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        return host
    }

    private fun assertShownContent(type: String) {
        // Only the most recent logged event is read, so this must be called right after the screen
        // opens.
        val event = AnalyticsController.getInstance()!!.loggedEvents.last()
        assertEquals("show_content" to type, event.name to event.params!!.getString("content_type"))
    }

    @Test
    fun privacyPolicyAgreementStoresVersionAndChoiceAndAppliesIt() {
        // Cleared before the screen opens, so any stored version can only come from the agree tap
        // below.
        Preferences.setAgreedPrivacyPolicyAppVersion(null)
        // The stored opt-in is what shows the send-info box already ticked.
        Preferences.setFirebaseAnalyticsOptedIn(true)
        val host = host { PrivacyPolicyFragment() }
        assertShownContent("pp_agree")

        val agree = host.findViewById<Button>(R.id.agreeButton)
        val sendInfo = host.findViewById<CheckBox>(R.id.agreeSendUserInfoCheckBox)
        // Agree starts disabled and is enabled only after the policy-change box is ticked;
        // unticking send-info doesn't enable it.
        assertFalse(agree.isEnabled)
        assertTrue(sendInfo.isChecked)
        sendInfo.isChecked = false
        host.findViewById<CheckBox>(R.id.agreePolicyChangeCheckBox).isChecked = true
        assertTrue(agree.isEnabled)
        // One click stores the current AppVersion and the unticked choice, turns collection off
        // and calls the host's finish callback once.
        agree.performClick()

        assertEquals(AppVersion(), Preferences.getAgreedPrivacyPolicyAppVersion())
        assertEquals(false, Preferences.isFirebaseAnalyticsOptedIn())
        assertFalse(AnalyticsController.getInstance()!!.isCollectionEnabled)
        assertEquals(listOf("privacy policy"), host.finished)
    }

    @Test
    fun settingGaBoxChangesStoredChoiceAndCloseAppliesIt() {
        Preferences.setFirebaseAnalyticsOptedIn(true)
        // This screen takes its host as a constructor argument.
        val host = host { SettingGaFragment(it) }
        assertShownContent("setting_ga")

        val box = host.findViewById<CheckBox>(R.id.agreeSendUserInfoCheckBox)
        assertTrue(box.isChecked)
        box.isChecked = false
        // The choice is stored as soon as the box changes, before the screen is closed.
        assertEquals(false, Preferences.isFirebaseAnalyticsOptedIn())
        // The system recreates the activity, and the screen with it, before the person closes it.
        val recreated = hosted.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Close on the recreated screen still turns collection off, so the applied choice doesn't
        // rest on the destroyed instance.
        recreated.findViewById<Button>(R.id.closeButton).performClick()
        assertFalse(AnalyticsController.getInstance()!!.isCollectionEnabled)
        assertEquals(listOf("setting ga BACK"), recreated.finished)
    }
}
