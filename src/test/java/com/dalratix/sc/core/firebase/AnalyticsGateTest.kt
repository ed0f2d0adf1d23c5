package com.dalratix.sc.core.firebase

import com.dalratix.sc.hpcontroller.AppAnalyticsController
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * AnalyticsController caches the permission check for the process, so this runs in a sandbox of
 * its own (the extra instrumented package only sets it apart), where the permission is never granted.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.dalratix.sc.core.firebase"])
class AnalyticsGateTest {
    @Test
    fun nothingIsLoggedWithoutInstallReferrerPermission() {
        AnalyticsController.optedIn = true
        AnalyticsController.putStartConnectEvent()
        AppAnalyticsController.putShowDashboard()
        assertNull(AnalyticsController.getInstance())
        assertTrue(FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).loggedEvents.isEmpty())
    }
}
