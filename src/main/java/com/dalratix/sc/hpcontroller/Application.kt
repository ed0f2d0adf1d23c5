/*
 * Android Application subclass that stores itself in a companion field during onCreate, giving the
 * rest of the code a process-wide context. Reading the instance before onCreate runs throws,
 * because the field is lateinit. The companion also resolves the connected primary device's model
 * information and appearance from its device name. It opens web pages for the user manual, the
 * privacy policy and the license agreement.
 */
package com.dalratix.sc.hpcontroller

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dalratix.sc.core.headphone.ConnectionManager
import com.dalratix.sc.core.headphone.HeadphoneController
import com.dalratix.sc.core.headphone.ModelInfomation
import com.dalratix.sc.core_support.modelInfomationFromDeviceName
import com.dalratix.sc.hpcontroller.headphone.Appearance
import com.dalratix.sc.hpcontroller.headphone.modelAppearances

class Application : android.app.Application() {
    companion object {
        private lateinit var instance: Application

        fun getInstance(): Application {
            return instance
        }

        fun getContext(): Context {
            return getInstance().applicationContext
        }

        val primaryDevice: HeadphoneController? get() {
            return ConnectionManager.primaryDevice
        }

        val primaryModelInfo: ModelInfomation? get() {
            val name = primaryDevice?.deviceName
            // When there is no device, "" is looked up; it matches no entry, so the result is
            // null.
            return modelInfomationFromDeviceName(name ?: "")
        }

        val primaryModelAppearance: Appearance? get() {
            // Appearances are keyed by the raw device name, the same key used for model
            // information.
            return primaryDevice?.deviceName?.let { deviceName ->
                modelAppearances.get(deviceName)
            }
        }

        private fun launchWebBrowser(uri: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            // NEW_TASK is needed to start an activity from a non-Activity context. CLEAR_TASK
            // clears whatever task the browser opens into.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            // A failure to launch, such as having no browser, is only printed and not passed to
            // the caller.
            try {
                getInstance().startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun showUserManual() {
            val deviceName = ConnectionManager.primaryDevice?.deviceName
            val modelInfo = modelInfomationFromDeviceName(deviceName ?: "")
            // Falls back to the general user guide when no device is connected, the name is
            // unknown, or the model has no manualUrl.
            val uri = modelInfo?.manualUrl ?: getInstance().getString(R.string.URL_UserGuide)
            launchWebBrowser(uri)
        }

        fun showPrivacyPolicy() {
            val uri = getInstance().getString(R.string.URL_PrivacyPolicy)
            launchWebBrowser(uri)
        }

        fun showLicenseAgreement() {
            val uri = getInstance().getString(R.string.URL_LicenseAgreement)
            launchWebBrowser(uri)
        }
    }

    override fun onCreate() {
        super.onCreate()

        // Must run before anything calls getInstance, including the Preferences companion, which
        // reads it when first loaded.
        instance = this
    }
}
