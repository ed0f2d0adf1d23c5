/*
 * Sends the app's own Firebase Analytics events through AnalyticsController. Screen views go out
 * as "show_content", with CONTENT_TYPE set to a tag. Setting changes go out as "change_setting",
 * with one "type_value" string. Firmware-update decisions use the action name as the event name,
 * with a "version" parameter. Many tags come from getModelVersionString, which joins an optional
 * prefix, the model, a channel suffix and the firmware version, using "-" for anything missing.
 */
package com.dalratix.sc.hpcontroller

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.dalratix.sc.core.firebase.AnalyticsController
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.FirmwareVersion
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbientSoundMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAutoPowerOffTime
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneEXOptimizerMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneHeadTrackingMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneKikuVRMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneVCareControlMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneWearDetectionMode
import com.dalratix.sc.hpcontroller.firmwareDownload.ReleaseNoteFile
import com.dalratix.sc.hpcontroller.ui.LowBatteryDeviceType

// アプリ独自に定義する Firebase Analytics のログ送信をまとめたクラス
class AppAnalyticsController {
    companion object {
        private val Unknown = "-"

        /**
         * Gives "prefix_model_suffix/version". For example, prefix "fw_available", model "X",
         * channel Right and a version printing "1.2.3" give "fw_available_X_R/1.2.3". With every
         * argument null it gives "-/-".
         */
        fun getModelVersionString( prefix: String?, modelName: String?, channel: HeadphoneChannel?, version: FirmwareVersion?) : String {
            // A null prefix adds no leading underscore, so the string starts at the model name.
            val _prefix = if (prefix != null) "${prefix}_" else ""
            // Any channel other than Left or Right, including null, adds no suffix.
            val _channelSuffix = if (channel == HeadphoneChannel.Left) "_L" else if (channel == HeadphoneChannel.Right) "_R" else ""
            return "${_prefix}${modelName ?: Unknown}${_channelSuffix}/${version?.toString() ?: Unknown}";
        }

        // コンテンツを表示したときのログ送信
        private fun putShowContent(type: String) {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type)
            // No event is sent while AnalyticsController.getInstance() is null.
            AnalyticsController.getInstance()?.logEvent("show_content", bundle)
        }

        fun putShowFwUpdateConfirm( relNote: ReleaseNoteFile?) {
            // A missing release note, header or version becomes an empty string before parsing.
            // The parse result is passed on as it is, and a null result prints as "-".
            val versionValue = relNote?.header?.version ?: ""
            val versionCode = FirmwareVersion.versionFromDecimalString( versionValue )
            // No channel is passed, so this tag never carries an _L or _R suffix.
            putShowContent(getModelVersionString("fw_available", relNote?.header?.model, null, versionCode))
        }
        fun putShowPrivacyPolicyAgreement() {
            putShowContent("pp_agree")
        }
        fun putShowSettingGoogleAnalytics() {
            putShowContent("setting_ga")
        }
        fun putShowPreparePairing() {
            putShowContent("connect_explain")
        }
        fun putShowBtConnecting() {
            putShowContent( "connecting")
        }
        fun putShowConnectError() {
            putShowContent( "connect_error")
        }
        fun putShowUserGuide() {
            putShowContent( "user_guide")
        }
        fun putShowDashboard() {
            putShowContent( "dashboard")
        }
        fun putShowFwUpdateNote( relNote: ReleaseNoteFile?) {
            val versionValue = relNote?.header?.version ?: ""
            val versionCode = FirmwareVersion.versionFromDecimalString( versionValue )
            putShowContent(getModelVersionString("fwupdate_note", relNote?.header?.model, null, versionCode))
        }
        /**
         * The tag carries the channel suffix, so left and right updates are logged as separate
         * content types.
         */
        fun putShowFwUpdateDisconnect(relNote: ReleaseNoteFile?, channel: HeadphoneChannel?) {
            val versionValue = relNote?.header?.version ?: ""
            val versionCode = FirmwareVersion.versionFromDecimalString( versionValue )
            putShowContent(getModelVersionString("fwupdate_disconnect", relNote?.header?.model, channel, versionCode))
        }
        fun putShowFwUpdateConnect(relNote: ReleaseNoteFile?, channel: HeadphoneChannel?) {
            val versionValue = relNote?.header?.version ?: ""
            val versionCode = FirmwareVersion.versionFromDecimalString( versionValue )
            putShowContent(getModelVersionString("fwupdate_connect", relNote?.header?.model, channel, versionCode))
        }
        fun putShowFwUpdateProcess(relNote: ReleaseNoteFile?, channel: HeadphoneChannel?) {
            val versionValue = relNote?.header?.version ?: ""
            val versionCode = FirmwareVersion.versionFromDecimalString( versionValue )
            putShowContent(getModelVersionString("fwupdate_process", relNote?.header?.model, channel, versionCode))
        }
        /**
         * The error code becomes part of the prefix. For example, "E1" gives
         * "fw_update_failed_E1_model/version".
         */
        fun putShowFwUpdateFailed(errorCode: String, relNote: ReleaseNoteFile?, channel: HeadphoneChannel?) {
            val versionValue = relNote?.header?.version ?: ""
            val versionCode = FirmwareVersion.versionFromDecimalString( versionValue )
            putShowContent(getModelVersionString("fw_update_failed_${errorCode}", relNote?.header?.model, channel, versionCode))
        }
        fun putShowFwUpdateLowBatt(device: LowBatteryDeviceType?, relNote: ReleaseNoteFile?, channel: HeadphoneChannel?) {
            val versionValue = relNote?.header?.version ?: ""
            val versionCode = FirmwareVersion.versionFromDecimalString( versionValue )

            // Smartphone maps to "S" and Earphone to "E". Null or any other type maps to "-", as
            // in "fwupdate_low_batt_-_model/version".
            val deviceValue = if (device == LowBatteryDeviceType.Smartphone) "S" else if (device == LowBatteryDeviceType.Earphone) "E" else "-"
            putShowContent(getModelVersionString("fwupdate_low_batt_${deviceValue}", relNote?.header?.model, channel, versionCode))
        }

        /**
         * The key and value are joined into one parameter. For example, type "kiku_vr" and a mode
         * printing "On" give "kiku_vr_On".
         */
        private fun putChangeSetting(type: String, value: String) {
            val bundle = Bundle()
            bundle.putString("setting_value", "${type}_${value}");
            AnalyticsController.getInstance()?.logEvent("change_setting", bundle)
        }

        fun putChangeVCareControl(mode: HeadphoneVCareControlMode) {
            putChangeSetting("listening_care", mode.toString())
        }
        fun putChangeAmb(mode: HeadphoneAmbMode) {
            putChangeSetting("noise_canceling", mode.toString())
        }
        fun putChangeAutoPowerOff(time: HeadphoneAutoPowerOffTime) {
            putChangeSetting("auto_power_off", time.toString())
        }
        fun putChangeExOptimizer(mode: HeadphoneEXOptimizerMode) {
            putChangeSetting("ex_optimizer", mode.toString())
        }
        fun putChangeKikuVR(mode: HeadphoneKikuVRMode) {
            putChangeSetting("kiku_vr", mode.toString())
        }
        /**
         * The type already ends in an underscore, so the value comes out with two, as in
         * "head_tracking__<mode>". The ambient sound and wear detection calls below behave the
         * same way.
         */
        fun putChangeHeadTracking(mode: HeadphoneHeadTrackingMode) {
            putChangeSetting("head_tracking_", mode.toString())
        }
        fun putChangeAmbientSoundMode(mode: HeadphoneAmbientSoundMode) {
            putChangeSetting("ambient_sound_", mode.toString())
        }
        fun putChangeWearDetectionMode(mode: HeadphoneWearDetectionMode) {
            putChangeSetting("wear_detection_", mode.toString())
        }

        /**
         * Sent with no parameters, because the bundle is null.
         */
        fun putFwUpdateCheck() {
            AnalyticsController.getInstance()?.logEvent("fwupdate_check", null)
        }
        /**
         * The event name is the action type itself. Its version string has no prefix and no
         * channel, as in "model/version".
         */
        private fun putFwUpdateAction(type: String, relNote: ReleaseNoteFile?) {
            val versionValue = relNote?.header?.version ?: ""
            val versionCode = FirmwareVersion.versionFromDecimalString( versionValue )
            val bundle = Bundle()
            bundle.putString("version", getModelVersionString(null, relNote?.header?.model, null, versionCode))
            AnalyticsController.getInstance()?.logEvent(type, bundle)
        }
        fun putFwUpdateAccept(relNote: ReleaseNoteFile?) {
            putFwUpdateAction("fwupdate_accept", relNote)
        }
        fun putFwUpdateLater(relNote: ReleaseNoteFile?) {
            putFwUpdateAction("fwupdate_later", relNote)
        }
        fun putFwUpdateDecline(relNote: ReleaseNoteFile?) {
            putFwUpdateAction("fwupdate_decline", relNote)
        }
        fun putFwUpdateSkip(relNote: ReleaseNoteFile?) {
            putFwUpdateAction("fwupdate_skip", relNote)
        }
        fun putFwUpdateFinish(relNote: ReleaseNoteFile?) {
            putFwUpdateAction("fwupdate_finish", relNote)
        }
    }
}
