/*
 * Shows the dashboard for the primary connected headphone, with its model, firmware versions,
 * battery level and current settings, and sends setting changes the user picks to every connected
 * device. Connected controllers report settings through the delegate callbacks. Each callback
 * keeps only reports from the primary device's address and passes them to a setter, which caches
 * the value and posts a control refresh on the main-thread handler. Taps go through
 * changeControlPageItemValue, which moves the cache to the next valid value and sends the change
 * to each target device. The lifecycle drives the rest: enableDashboard (on resume, or when a
 * sub-screen closes) registers delegates, syncs settings and starts battery polling, and
 * disableDashboard undoes the delegate and polling parts.
 */
package com.dalratix.sc.hpcontroller.ui

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.dalratix.sc.core.headphone.CommandSendResult
import com.dalratix.sc.core.headphone.ConnectionManager
import com.dalratix.sc.core.headphone.HeadphoneCommand
import com.dalratix.sc.core.headphone.HeadphoneController
import com.dalratix.sc.core.headphone.HeadphoneController.HeadphoneControllerDelegate
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.FirmwareVersion
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetBatteryLevelCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetFirmwareVersionCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbientSoundMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAutoPowerOffTime
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneEXOptimizerMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneHeadTrackingMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneKikuVREnable
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneKikuVRMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneSensorType
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneVCareControlMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneWearDetectionMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendFirmwareVersionCommand
import com.dalratix.sc.hpcontroller.Application
import com.dalratix.sc.hpcontroller.Preferences
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.firmwareDownload.FWUpdateChecker
import com.dalratix.sc.hpcontroller.firmwareDownload.FileLoadError
import com.dalratix.sc.hpcontroller.firmwareDownload.FirmwareServerInfo
import com.dalratix.sc.hpcontroller.firmwareDownload.ReleaseNoteFile
import com.dalratix.sc.hpcontroller.getDisplayText
import com.dalratix.sc.hpcontroller.ui.UpdateFragment.UpdateFragmentListener
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Implements the controller delegate so devices push setting changes here, and
 * UpdateFragmentListener so update screens opened from here can report back and be closed.
 */
class DashboardFragment: Fragment(), HeadphoneControllerDelegate, UpdateFragmentListener
{
    // The host activity must implement this, as onAttach enforces. It is notified from onDestroy
    // and from close() when no devices remain.
    interface DashboardFragmentListener {
        fun onFinishDashboardFragment()
    }
    // Set in onAttach and cleared in onDetach. Every call goes through ?., so calls made outside
    // that window are skipped.
    private var fragmentListener : DashboardFragmentListener? = null
    // Text shown for a channel whose firmware version is not yet known.
    private val nodataString = "---"
    // Non-null only while battery polling runs. refreshBatteryRemain reschedules itself only while
    // this is set, so setting it to null ends the polling chain.
    internal var battLevelHandler: Handler? = null
    // Parsed from the latest release note in checkFirmwareUpdate. The side menu compares it with
    // the device's minimum firmware to decide whether to show the update badge.
    internal var latestFirmwareVersion : FirmwareVersion? = null
    // Bound to the main looper. Callbacks from device commands and the update checker post all
    // their view work here, so views are only touched on the main thread.
    internal val uiActionHandler = Handler(Looper.getMainLooper())
    // Cleared the first time checkFirmwareUpdate runs, so only the first resume of this fragment
    // instance asks the server. Later resumes report "no update" straight away.
    private var needFirmwareUpdateCheck = true
    // Every cached setting starts as Unknown, so the first value the device reports always differs
    // and triggers a control refresh.
    private var vcareMode               : HeadphoneVCareControlMode = HeadphoneVCareControlMode.Unknown
    private var autoPowerOffTime        : HeadphoneAutoPowerOffTime = HeadphoneAutoPowerOffTime.Unknown
    private var ambMode                 : HeadphoneAmbMode          = HeadphoneAmbMode.Unknown
    private var exOptimizerMode         : HeadphoneEXOptimizerMode  = HeadphoneEXOptimizerMode.Unknown
    private var kikuVREnable            : HeadphoneKikuVREnable     = HeadphoneKikuVREnable.Unknown
    private var kikuVRMode              : HeadphoneKikuVRMode       = HeadphoneKikuVRMode.Unknown
    private var headTrackingMode        : HeadphoneHeadTrackingMode = HeadphoneHeadTrackingMode.Unknown
    private var ambientSoundMode        : HeadphoneAmbientSoundMode = HeadphoneAmbientSoundMode.Unknown
    private var wearDetectionMode       : HeadphoneWearDetectionMode = HeadphoneWearDetectionMode.Unknown
    // 1000 * 60 = 60000 ms between battery level requests, counted from each reply.
    internal val batteryRemainUpdateIntervalMsec: Long = 1000 * 60 // 60 sec
    // Each setter follows the same pattern: it does nothing when the value is unchanged, otherwise
    // it stores the value and posts a refresh. The posted block reads the field when it runs, not
    // when it is posted, so two quick changes both redraw with the newest value.
    private fun setVcareMode(value: HeadphoneVCareControlMode) {
        if (this.vcareMode != value) {
            this.vcareMode = value
            this.uiActionHandler.post {
                this.updateControlWithType(typeOf<HeadphoneVCareControlMode>(), this.vcareMode) }
        }
    }
    private fun setAutoPowerOffTime(value: HeadphoneAutoPowerOffTime) {
        if (this.autoPowerOffTime != value) {
            this.autoPowerOffTime = value
            this.uiActionHandler.post {
                this.updateControlWithType(typeOf<HeadphoneAutoPowerOffTime>(), this.autoPowerOffTime) }
        }
    }
    private fun setAmbMode(value: HeadphoneAmbMode) {
        if (this.ambMode != value) {
            this.ambMode = value
            this.uiActionHandler.post {
                // Unlike the other setters, this one passes the display text of the mode rather
                // than the enum value itself.
                this.updateControlWithType(typeOf<HeadphoneAmbMode>(), this.ambMode.getDisplayText()) }
        }
    }
    private fun setExOptimizerMode(value: HeadphoneEXOptimizerMode) {
        if (this.exOptimizerMode != value) {
            this.exOptimizerMode = value
            this.uiActionHandler.post {
                this.updateControlWithType(typeOf<HeadphoneEXOptimizerMode>(), this.exOptimizerMode) }
        }
    }
    // Besides its own control, this also redraws the VR-mode and head-tracking controls from their
    // current cached values whenever the enable flag changes.
    private fun setKikuVREnable(value: HeadphoneKikuVREnable) {
        if (this.kikuVREnable != value) {
            this.kikuVREnable = value
            this.uiActionHandler.post {
                this.updateControlWithType(typeOf<HeadphoneKikuVREnable>(), this.kikuVREnable)
                this.updateControlWithType(typeOf<HeadphoneKikuVRMode>(), this.kikuVRMode)
                this.updateControlWithType(typeOf<HeadphoneHeadTrackingMode>(), this.headTrackingMode)
            }
        }
    }
    private fun setKikuVRMode(value: HeadphoneKikuVRMode) {
        if (this.kikuVRMode != value) {
            this.kikuVRMode = value
            this.uiActionHandler.post {
                this.updateControlWithType(typeOf<HeadphoneKikuVRMode>(), this.kikuVRMode) }
        }
    }
    private fun setHeadTrackingMode(value: HeadphoneHeadTrackingMode) {
        if (this.headTrackingMode != value) {
            this.headTrackingMode = value
            this.uiActionHandler.post {
                this.updateControlWithType(typeOf<HeadphoneHeadTrackingMode>(), this.headTrackingMode) }
        }
    }
    private fun setAmbientSoundMode(value: HeadphoneAmbientSoundMode) {
        if (this.ambientSoundMode != value) {
            this.ambientSoundMode = value
            this.uiActionHandler.post {
                this.updateControlWithType(typeOf<HeadphoneAmbientSoundMode>(), this.ambientSoundMode) }
        }
    }
    private fun setWearDetectionMode(value: HeadphoneWearDetectionMode) {
        if (this.wearDetectionMode != value) {
            this.wearDetectionMode = value
            this.uiActionHandler.post {
                this.updateControlWithType(typeOf<HeadphoneWearDetectionMode>(), this.wearDetectionMode) }
        }
    }
    // ==============================================
    // Override : Fragment
    // ----------------------------------------------
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }
    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Top padding equal to the status bar height keeps the content below the status bar.
        requireView().findViewById<ConstraintLayout>(R.id.bkgrnd)
            .setPadding(0, this.statusBarHeight, 0, 0)
        requireView().findViewById<TextView>(R.id.fwServerModeText).text = FirmwareServerInfo.modeText
        // The server-mode label is only visible when FirmwareServerInfo.modeText is non-empty.
        // INVISIBLE, rather than GONE, keeps its layout space.
        requireView().findViewById<TextView>(R.id.fwServerModeText).visibility =
            if (requireView().findViewById<TextView>(R.id.fwServerModeText).text.length > 0) View.VISIBLE else View.INVISIBLE
        // Registers as delegate before the first setting reports can arrive. enableDashboard
        // repeats this on every resume because disableDashboard clears it.
        for (controller in ConnectionManager.targetDevices) {
            controller.delegate = this
        }
        // With no primary device the name is empty. The image is only replaced when one is known,
        // so otherwise the layout's default image stays.
        val modelName = Application.primaryDevice?.modelName ?: ""
        val modelImage = Application.primaryModelAppearance?.modelImage
        requireView().findViewById<TextView>(R.id.modelName).text = modelName
        if (modelImage != null) {
            requireView().findViewById<ImageView>(R.id.modelImage).setImageResource(modelImage)
        }
        // The side menu has its own modelName/modelImage views, separate from the main ones, so
        // both sets are filled.
        requireView().findViewById<View>(R.id.sideMenu).findViewById<TextView>(R.id.modelName).text = modelName
        if (modelImage != null) {
            requireView().findViewById<View>(R.id.sideMenu).findViewById<ImageView>(R.id.modelImage).setImageResource(modelImage)
        }
        // The version label is a fixed literal, not read from the package info.
        requireView().findViewById<View>(R.id.sideMenu).findViewById<TextView>(R.id.appVersion).text = "APP Ver.1.6.7(23)"
        requireView().findViewById<View>(R.id.sideMenu)
            .findViewById<View>(R.id.menuitem_check_fwUpdate)
            .findViewById<TextView>(R.id.menuitem_title).text = getString(R.string.Menu_Title_CheckFirmwareUpdate)
        requireView().findViewById<View>(R.id.sideMenu)
            .findViewById<View>(R.id.menuitem_check_fwUpdate)
            .findViewById<ImageView>(R.id.menuitem_badge).visibility = View.GONE
        // Opens the update check for the primary device and clears the battery indicator, so the
        // next reading after return is shown without smoothing. The drawer closes even when there
        // is no primary device.
        requireView().findViewById<View>(R.id.sideMenu)
            .findViewById<View>(R.id.menuitem_check_fwUpdate)
            .setOnClickListener {
                Application.primaryDevice?.let {
                    this.openSubFragment(UpdateCheckFragment(it, this), FragmentTransitionAnimation.NONE)
                    requireView().findViewById<BattLevelIndicator>(R.id.batteryLevelIndicator).remain = null
                }
                requireView().findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START, true)
            }
        requireView().findViewById<View>(R.id.sideMenu)
            .findViewById<View>(R.id.menuitem_show_userManual)
            .findViewById<TextView>(R.id.menuitem_title).text = getString(R.string.Menu_Title_ShowUserGuide)
        requireView().findViewById<View>(R.id.sideMenu)
            .findViewById<View>(R.id.menuitem_show_userManual)
            .findViewById<ImageView>(R.id.menuitem_badge).visibility = View.GONE
        requireView().findViewById<View>(R.id.sideMenu)
            .findViewById<View>(R.id.menuitem_show_userManual)
            .setOnClickListener {
                // A model without its own manual URL gets the general user guide (showUserManual).
                Application.showUserManual()
                requireView().findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START, true)
            }
        requireView().findViewById<View>(R.id.sideMenu)
            .findViewById<View>(R.id.menuitem_show_privacyPolicy)
            .findViewById<TextView>(R.id.menuitem_title).text = getString(R.string.Menu_Title_PrivacyPolicy)
        requireView().findViewById<View>(R.id.sideMenu)
            .findViewById<View>(R.id.menuitem_show_privacyPolicy)
            .findViewById<ImageView>(R.id.menuitem_badge).visibility = View.GONE
        requireView().findViewById<View>(R.id.sideMenu)
            .findViewById<View>(R.id.menuitem_show_privacyPolicy)
            .setOnClickListener {
                Application.showPrivacyPolicy()
                requireView().findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START, true)
            }
        requireView().findViewById<View>(R.id.sideMenu)
            .findViewById<View>(R.id.menuitem_show_licenseAgreement)
            .findViewById<TextView>(R.id.menuitem_title).text = getString(R.string.Menu_Title_LicenseAgreement)
        requireView().findViewById<View>(R.id.sideMenu)
            .findViewById<View>(R.id.menuitem_show_licenseAgreement)
            .findViewById<ImageView>(R.id.menuitem_badge).visibility = View.GONE
        requireView().findViewById<View>(R.id.sideMenu)
            .findViewById<View>(R.id.menuitem_show_licenseAgreement)
            .setOnClickListener {
                Application.showLicenseAgreement()
                requireView().findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START, true)
            }
        // Opens the drawer at once. It also asks the device for its firmware version, and only
        // when that reply arrives is the update badge set. Example: latest toInt 120 vs minimum
        // 115 shows the badge. Equal values, or either one null, hide it.
        requireView().findViewById<AppearanceImageButton>(R.id.sideMenuButton)
            .setOnClickListener {
                Application.primaryDevice?.let {
                    it.sendHeadphoneCommand(GetFirmwareVersionCommand()) { _: CommandSendResult, _: HeadphoneCommand? ->
                        this.uiActionHandler.post {
                            val latestVersion = this.latestFirmwareVersion
                            val minVersion = Application.primaryDevice?.getMinFirmwareVersion()
                            val newerVersionIsAvailable = (latestVersion != null) && (minVersion != null) && (latestVersion.toInt() > minVersion.toInt())
                            requireView().findViewById<View>(R.id.sideMenu)
                                .findViewById<View>(R.id.menuitem_check_fwUpdate)
                                .findViewById<ImageView>(R.id.menuitem_badge).visibility = if (newerVersionIsAvailable) {View.VISIBLE} else {View.GONE}
                        }
                    }
                }
                requireView().findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START)
            }
        // Runs after the delegates and static texts are set, with the appearance set up before the
        // control page is initialised and animated.
        this.setupAppearance()
        this.initControlPage()
        this.openingAnimation()
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener fails fast here, at attach time, instead of
        // silently missing the finish callbacks.
        if (context is DashboardFragmentListener) {
            this.fragmentListener = context
        } else {
            throw RuntimeException("$context must implement DashboardFragmentListener")
        }
    }
    override fun onDetach() {
        super.onDetach()
        this.fragmentListener = null
    }
    override fun onResume() {
        super.onResume()
        // Only the top fragment enables itself. When a sub-screen is on top, closeSubFragment does
        // the enabling when it is popped.
        if (this.isTopFragment()) {
            // The menu button stays disabled until the update check reports back. When the check
            // already ran, the callback comes synchronously and re-enables it immediately.
            requireView().findViewById<AppearanceImageButton>(R.id.sideMenuButton).isEnabled = false
            this.enableDashboard()
            val target = Application.primaryDevice
            this.checkFirmwareUpdate(target) { available: Boolean, releaseNote: ReleaseNoteFile?, fwFilename: String? ->
                requireView().findViewById<AppearanceImageButton>(R.id.sideMenuButton).isEnabled = true
                // The update note opens only when the user chose "update now" and the target,
                // release note and firmware file name are all present.
                if (available && (target != null) && (releaseNote != null) && (fwFilename != null)) {
                    this.uiActionHandler.post {
                        this.openSubFragment(UpdateNoteFragment(target, releaseNote, fwFilename, this), FragmentTransitionAnimation.UP)
                    }
                }
            }
        }
    }
    override fun onPause() {
        super.onPause()
        // Mirrors onResume. With a sub-screen on top, openSubFragment has already disabled the
        // dashboard.
        if (this.isTopFragment()) {
            this.disableDashboard()
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        // Stops polling so no further battery requests reschedule, then tells the host this screen
        // is finished.
        this.stopBatteryRemainUpdate()
        this.fragmentListener?.onFinishDashboardFragment()
    }
    override fun onFinishUpdateFragment(updateInfo: FwUpdateInfo) {
        // The update result is not examined. The sub-screen is closed and the dashboard re-enabled
        // in every case.
        this.closeSubFragment()
    }
    // Pushing a sub-screen always disables the dashboard, and closeSubFragment pairs popping with
    // enabling. Keeping these paired keeps the delegate and polling state in step with what is
    // visible.
    private fun openSubFragment(fragment: Fragment, anim: FragmentTransitionAnimation) {
        this.pushSubFragment(fragment, anim)
        this.disableDashboard()
    }
    private fun closeSubFragment() {
        this.popSubFragments()
        this.enableDashboard()
    }
    // Returns to the host when no devices are connected. Otherwise it registers as delegate, lets
    // each controller check its condition, refreshes the firmware and battery text, requests a
    // firmware version, syncs each setting and finally starts polling.
    private fun enableDashboard() {
        if ((ConnectionManager.targetDevices.size == 0)) {
            this.close()
            return
        }
        for (controller in ConnectionManager.targetDevices) {
            controller.delegate = this
        }
        for (controller in ConnectionManager.targetDevices) {
            controller.checkCondition()
        }
        this.updateFirmwareVersion()
        this.updateBatteryRemain()
        // A setting is only synced when the model lists at least one valid value for it. If
        // primaryModelInfo is null, every size counts as 0 and nothing is synced.
        Application.primaryModelInfo.let {
            Application.primaryDevice?.sendHeadphoneCommand(GetFirmwareVersionCommand())
            for (controller in ConnectionManager.targetDevices) {
                if ((it?.validVCareControlMode?.size ?: 0) > 0) {
                    controller.syncVcareControlMode(3, null)
                }
                if ((it?.validAmbMode?.size ?: 0) > 0) {
                    controller.syncAmbMode(3, null)
                }
                if ((it?.validAutoPowerOffTime?.size ?: 0) > 0) {
                    controller.syncAutoPowerOffTime(3, null)
                }
                if ((it?.validEXOptimizerMode?.size ?: 0) > 0) {
                    controller.syncExOptimizerMode(3, null)
                }
                if ((it?.validKikuVRMode?.size ?: 0) > 0) {
                    controller.syncKikuVRMode(3, null)
                }
                if ((it?.validHeadTrackingMode?.size ?: 0) > 0) {
                    controller.syncHeadTrackingMode(3, null)
                }
                if ((it?.validAmbientSoundMode?.size ?: 0) > 0) {
                    controller.syncAmbientSoundMode(3, null)
                }
                if ((it?.validWearDetectionMode?.size ?: 0) > 0) {
                    controller.syncWearDetectionMode(3, null)
                }
            }
        }
        // Polling starts last, after the sync requests have been issued.
        this.startBatteryRemainUpdate()
    }
    private fun disableDashboard() {
        this.stopBatteryRemainUpdate()
        // Clearing the delegate on every device stops setting reports from reaching this fragment
        // while it is hidden.
        for (controller in ConnectionManager.targetDevices) {
            controller.delegate = null
        }
    }
    private fun close() {
        // Posted, and only acted on if still resumed and visible, so a close requested from a
        // callback or during a transition is dropped. Only delegates that still point here are
        // cleared, leaving any other screen's registration intact.
        this.uiActionHandler.post {
            if (this.isResumed && this.isVisible) {
                for (controller in ConnectionManager.targetDevices) {
                    if (controller.delegate == this) {
                        controller.delegate = null
                    }
                }
                this.fragmentListener?.onFinishDashboardFragment()
            }
        }
    }
    // Only runs while resumed and visible. It takes the lowest percentage across the model's
    // channels, then limits drops to 3 points per update relative to what is shown.
    internal fun updateBatteryRemain() {
        if (this.isResumed && this.isVisible) {
            // Stays null when no channel has data, which clears the indicator if it showed a
            // value.
            var remain: Int? = null
            Application.primaryModelInfo.let {
                for (ch in (it?.existingChannel ?: emptyArray())) {
                    (Application.primaryDevice?.getBatteryRemainPercent() ?: mapOf())
                        .get(ch)?.let {
                            // The first channel is capped at 100, and each further one can only
                            // lower the result. Example: left 80, right 65 gives 65. A single
                            // reading of 120 gives 100.
                            remain = minOf((remain ?: 100), it.toInt())
                        }
                }
            }
            remain?.let {
                val prevRemain = requireView().findViewById<BattLevelIndicator>(R.id.batteryLevelIndicator).remain
                if (prevRemain != null) {
                    // Smoothing against the shown value: prev 70, new 65 gives max(65, 67) = 67,
                    // so it falls by at most 3 per update. New 90 with prev 70 gives max(70, 67) =
                    // 70, so the shown value never rises while a previous value is displayed.
                    remain = maxOf(minOf(it, prevRemain), prevRemain-3)
                }
            }
            // The indicator is only assigned when the value changes, which avoids redundant
            // redraws.
            if (remain != requireView().findViewById<BattLevelIndicator>(R.id.batteryLevelIndicator).remain) {
                requireView().findViewById<BattLevelIndicator>(R.id.batteryLevelIndicator).remain = remain
            }
        }
    }
    @SuppressLint("SetTextI18n")
    private fun updateFirmwareVersion() {
        var versionInfo = ""
        val existingChannel = Application.primaryModelInfo?.existingChannel
        for (idx in 0 until (existingChannel?.size ?: 0)) {
            if (idx > 0) {
                versionInfo += " / "
            }
            // The loop bound is 0 when existingChannel is null, so !! is only reached with a
            // non-null array.
            versionInfo += (Application.primaryDevice?.firmwareVersion ?: mapOf()).get(existingChannel!![idx])?.toString() ?: nodataString
        }
        // The text is built on the calling thread, but the view is only set on the main thread.
        this.uiActionHandler.post {
            requireView().findViewById<View>(R.id.sideMenu).findViewById<TextView>(R.id.modelVersion).text = ":$versionInfo"
        }
    }
    // ==============================================
    // Implementation : HeadphoneControllerDelegate
    // ----------------------------------------------
    override fun headphoneControllerWillTerminate(controller: HeadphoneController) {
        // Leaves only when this is the top fragment and the last device has gone. A remaining
        // device keeps the dashboard open.
        if (this.isTopFragment() && ConnectionManager.targetDevices.isEmpty()) {
            this.close()
        }
    }
    override fun headphoneControllerDidUpdateVCareControlMode(
        controller: HeadphoneController,
        mode: HeadphoneVCareControlMode
    ) {
        // Every setting callback applies a report only when it comes from the primary device's
        // address. The other devices receive the same changes and syncs, but their reports are not
        // shown.
        if (Application.primaryDevice?.deviceAddress == controller.deviceAddress) {
            this.setVcareMode(mode)
        }
    }
    override fun headphoneControllerDidUpdateAutoPowerOffTime(
        controller: HeadphoneController,
        time: HeadphoneAutoPowerOffTime
    ) {
        if (Application.primaryDevice?.deviceAddress == controller.deviceAddress) {
            this.setAutoPowerOffTime(time)
        }
    }
    override fun headphoneControllerDidUpdateFirmwareVersion(
        controller: HeadphoneController,
        versions: Map<HeadphoneChannel, FirmwareVersion?>
    ) {
        // The versions passed in are not used. The text is rebuilt from the primary device's own
        // firmwareVersion map.
        if (Application.primaryDevice?.deviceAddress == controller.deviceAddress) {
            this.updateFirmwareVersion()
        }
    }
    override fun headphoneControllerDidUpdateAmbMode(
        controller: HeadphoneController,
        mode: HeadphoneAmbMode
    ) {
        if (Application.primaryDevice?.deviceAddress == controller.deviceAddress) {
            this.setAmbMode(mode)
        }
    }
    override fun headphoneControllerDidUpdateEXOptimizerMode(
        controller: HeadphoneController,
        mode: HeadphoneEXOptimizerMode
    ) {
        if (Application.primaryDevice?.deviceAddress == controller.deviceAddress) {
            this.setExOptimizerMode(mode)
        }
    }
    override fun headphoneControllerDidUpdateKikuVRMode(
        controller: HeadphoneController,
        enable: HeadphoneKikuVREnable,
        mode: HeadphoneKikuVRMode
    ) {
        // Enable is applied before mode, so the refresh posted for the enable change reads
        // whatever mode is cached at that moment.
        if (Application.primaryDevice?.deviceAddress == controller.deviceAddress) {
            this.setKikuVREnable(enable)
            this.setKikuVRMode(mode)
        }
    }
    override fun headphoneControllerDidUpdateHeadTrackingMode(
        controller: HeadphoneController,
        mode: HeadphoneHeadTrackingMode
    ) {
        if (Application.primaryDevice?.deviceAddress == controller.deviceAddress) {
            this.setHeadTrackingMode(mode)
        }
    }
    override fun headphoneControllerDidUpdateAmbientSoundMode(
        controller: HeadphoneController,
        mode: HeadphoneAmbientSoundMode
    ) {
        if (Application.primaryDevice?.deviceAddress == controller.deviceAddress) {
            this.setAmbientSoundMode(mode)
        }
    }
    override fun headphoneControllerDidUpdateWearDetectionMode(
        controller: HeadphoneController,
        mode: HeadphoneWearDetectionMode
    ) {
        if (Application.primaryDevice?.deviceAddress == controller.deviceAddress) {
            this.setWearDetectionMode(mode)
        }
    }
    // Requests a battery reading. On every completion, whatever the result, it posts a UI refresh
    // and schedules the next request one interval later, but only while battLevelHandler is still
    // set. The next request is scheduled only from a completion, so the chain continues only as
    // each command completes.
    private fun refreshBatteryRemain() {
        Application.primaryDevice?.let {
            it.sendHeadphoneCommand(
                GetBatteryLevelCommand()) { _: CommandSendResult, _: HeadphoneCommand? ->
                this.uiActionHandler.post { this.updateBatteryRemain() }
                this.battLevelHandler?.let {
                    it.postDelayed({ this.refreshBatteryRemain() }, this.batteryRemainUpdateIntervalMsec)
                }
            }
        }
    }
    private fun startBatteryRemainUpdate() {
        // Drops any request still pending on the old handler before replacing it, then polls
        // immediately instead of waiting a full interval.
        this.battLevelHandler?.removeCallbacksAndMessages(null)
        this.battLevelHandler = Handler(Looper.getMainLooper())
        this.refreshBatteryRemain()
    }
    private fun stopBatteryRemainUpdate() {
        this.battLevelHandler?.let {
            // The field is cleared before callbacks are removed, so a reply that arrives later
            // finds it null and does not reschedule.
            battLevelHandler = null
            it.removeCallbacksAndMessages(null)
        }
    }
    // ==============================================
    // Private : Update
    // ----------------------------------------------
    private fun checkFirmwareUpdate(target: HeadphoneController?, callback: (available: Boolean, releaseNote: ReleaseNoteFile?, fwFilename: String?) -> Unit) {
        if (!this.needFirmwareUpdateCheck) {
            callback(false, null, null)
            return
        }
        this.needFirmwareUpdateCheck = false
        this.getLatestFirmwareInfo(target) { releaseNote: ReleaseNoteFile?, fwFilename: String? ->
            if (releaseNote == null) {
                callback(false, null, null)
            } else if (fwFilename == null) {
                callback(false, null, null)
            } else {
                this.uiActionHandler.post {
                    // Recorded on the main thread before the dialog is shown. The side-menu badge
                    // reads this value, whatever the user answers.
                    this.latestFirmwareVersion = FirmwareVersion.versionFromDecimalString((releaseNote.header.version))
                    this.confirmFirmwareUpdate(releaseNote) { doUpdate: Boolean -> callback(doUpdate, releaseNote, fwFilename) }
                }
            }
        }
    }
    // Asks the device for its firmware version first. Only a reply of type
    // SendFirmwareVersionCommand leads to the server check, which runs on the main thread. A
    // result other than UpdateAvailable, or a null target, yields (null, null).
    private fun getLatestFirmwareInfo(target: HeadphoneController?, callback: (releaseNote: ReleaseNoteFile?, fwFilename: String?) -> Unit
    ) {
        if (target == null) {
            callback(null, null)
            return
        }
        target.sendHeadphoneCommand(GetFirmwareVersionCommand()
        ) { _: CommandSendResult, command: HeadphoneCommand? ->
            if (command !is SendFirmwareVersionCommand) {
                callback(null, null)
                return@sendHeadphoneCommand
            }
            this.uiActionHandler.post {
                FWUpdateChecker.check(this.activity, target) { result: FWUpdateChecker.Result, _: FileLoadError?, releaseNote: ReleaseNoteFile?, fwFilename: String? ->
                    when (result) {
                        FWUpdateChecker.Result.UpdateAvailable -> {
                            callback(releaseNote, fwFilename)
                        }
                        else -> {
                            callback(null, null)
                        }
                    }
                }
            }
        }
    }
    // Calls doUpdate(false) without a dialog when the release version cannot be parsed, or when
    // the user has declined this exact version for this model before. Example: declined 1.3 and
    // release 1.3 are skipped, but a later release prompts again.
    private fun confirmFirmwareUpdate(relNote: ReleaseNoteFile, doUpdate: (Boolean) -> Unit) {
        val releaseVersion = FirmwareVersion.versionFromDecimalString(relNote.header.version)
            ?: return doUpdate(false)
        Preferences.getDeclineFwVersion(relNote.header.model)?.let {
            if (releaseVersion.toInt() == it.toInt()) {
                doUpdate(false)
                return
            }
        }
        // The dialog opens in the constructor, and this local object is its listener. There are
        // three choices: "never notify" stores the version as declined and answers false, "later"
        // answers false, and "now" answers true.
        class UpdateConfirm(val version: FirmwareVersion, val relNote: ReleaseNoteFile, val doUpdate: (Boolean) -> Unit): UpdateNotificationAlert.UpdateNotificationListener {
            init {
                // With no activity or fragment manager no dialog appears, and doUpdate is never
                // called.
                this@DashboardFragment.activity?.let {
                    it.supportFragmentManager?.let {
                        val updateConfirm = UpdateNotificationAlert(this)
                        updateConfirm.show(it, "")
                    }
                }
            }
            override fun onSelectUpdateNeverNotify(dlg: DialogFragment) {
                dlg.dismiss()
                Preferences.setDeclineFwVersion(this.version, this.relNote.header.model)
                this.doUpdate(false)
            }
            override fun onSelectUpdateLater(dlg: DialogFragment) {
                dlg.dismiss()
                this.doUpdate(false)
            }
            override fun onSelectUpdateNow(dlg: DialogFragment) {
                dlg.dismiss()
                this.doUpdate(true)
            }
        }
        UpdateConfirm(releaseVersion, relNote, doUpdate)
    }
    // Handles a tap on a control identified by its setting type. It ignores a null type or a
    // control that reports busy, moves the cached value to the next valid one for this model,
    // refreshes the UI first and then sends the change to every connected device. If there is no
    // next value, nothing happens.
    internal fun changeControlPageItemValue(type: KType?) {
        if (type == null) {
            return
        }
        if (this.isControlBusy(type)) {
            return
        }
        when (type.classifier) {
            HeadphoneVCareControlMode::class -> {
                val nextValue = this.vcareMode.getNextValue(Application.primaryModelInfo?.validVCareControlMode)
                if (nextValue != null) {
                    this.setVcareMode(nextValue)
                    for (controller in ConnectionManager.targetDevices) {
                        controller.changeVcareControlMode(nextValue)
                    }
                }
            }
            HeadphoneAmbMode::class -> {
                val nextValue = this.ambMode.getNextValue(Application.primaryModelInfo?.validAmbMode)
                if (nextValue != null) {
                    this.setAmbMode(nextValue)
                    for (controller in ConnectionManager.targetDevices) {
                        controller.changeAmbMode(nextValue)
                    }
                }
            }
            HeadphoneAutoPowerOffTime::class -> {
                val nextValue = this.autoPowerOffTime.getNextValue(Application.primaryModelInfo?.validAutoPowerOffTime)
                if (nextValue != null) {
                    this.setAutoPowerOffTime(nextValue)
                    for (controller in ConnectionManager.targetDevices) {
                        controller.changeAutoPowerOffTime(nextValue)
                    }
                }
            }
            HeadphoneEXOptimizerMode::class -> {
                val nextValue = this.exOptimizerMode.getNextValue(Application.primaryModelInfo?.validEXOptimizerMode)
                if (nextValue != null) {
                    this.setExOptimizerMode(nextValue)
                    for (controller in ConnectionManager.targetDevices) {
                        controller.changeExOptimizerMode(nextValue)
                    }
                }
            }
            // Toggles enable and sends a mode, because the devices only receive changeKikuVRMode.
            // ON resends the cached mode, or Cinema if that is Unknown. Any other value sends OFF.
            // Only the enable cache changes here; the mode cache follows the device's report.
            HeadphoneKikuVREnable::class -> {
                val enable = this.kikuVREnable.getNextValue(Application.primaryModelInfo?.validKikuVREnable)
                if (enable != null) {
                    this.setKikuVREnable(enable)
                    val kikuVRMode = if (enable == HeadphoneKikuVREnable.ON) (if (this.kikuVRMode != HeadphoneKikuVRMode.Unknown) this.kikuVRMode else HeadphoneKikuVRMode.Cinema) else HeadphoneKikuVRMode.OFF
                    for (controller in ConnectionManager.targetDevices) {
                        controller.changeKikuVRMode(kikuVRMode)
                    }
                }
            }
            HeadphoneKikuVRMode::class -> {
                val nextValue = (this.kikuVRMode.getNextValue(Application.primaryModelInfo?.validKikuVRMode))
                if (nextValue != null) {
                    this.setKikuVRMode(nextValue)
                    // The enable flag is derived from the chosen mode, so the enable control
                    // follows the mode.
                    this.setKikuVREnable(nextValue.isEnable())
                    for (controller in ConnectionManager.targetDevices) {
                        controller.changeKikuVRMode(nextValue)
                    }
                }
            }
            // Taps on the sensor-type control are accepted but do nothing.
            HeadphoneSensorType::class -> {
            }
            HeadphoneHeadTrackingMode::class -> {
                val nextValue = this.headTrackingMode.getNextValue(Application.primaryModelInfo?.validHeadTrackingMode)
                if (nextValue != null) {
                    this.setHeadTrackingMode(nextValue)
                    for (controller in ConnectionManager.targetDevices) {
                        controller.changeHeadTrackingMode(nextValue)
                    }
                }
            }
            HeadphoneAmbientSoundMode::class -> {
                val nextValue = (this.ambientSoundMode.getNextValue(Application.primaryModelInfo?.validAmbientSoundMode))
                if (nextValue != null) {
                    this.setAmbientSoundMode(nextValue)
                    for (controller in ConnectionManager.targetDevices) {
                        controller.changeAmbientSoundMode(nextValue)
                    }
                }
            }
            HeadphoneWearDetectionMode::class -> {
                val nextValue = (this.wearDetectionMode.getNextValue(Application.primaryModelInfo?.validWearDetectionMode))
                if (nextValue != null) {
                    this.setWearDetectionMode(nextValue)
                    for (controller in ConnectionManager.targetDevices) {
                        controller.changeWearDetectionMode(nextValue)
                    }
                }
            }
        }
    }
    // Returns the cyclic successor of the receiver in values. Example: in [A, B, C], C gives A. It
    // returns null when the receiver is null or not in the list (such as Unknown), when the list
    // is null or empty, or when the list has only one element, since the successor would be the
    // receiver itself.
    private inline fun <reified T: Any> T?.getNextValue(values: Array<T>?): T? {
        if (this != null) {
            for (index in (values ?: arrayOf<T>()).indices) {
                if ((values ?: arrayOf<T>())[index] == this) {
                    val nextValue = (values ?: arrayOf<T>())[(index + 1) % (values ?: arrayOf<T>()).size]
                    return if (nextValue != this) nextValue else null
                }
            }
        }
        return null
    }
}
