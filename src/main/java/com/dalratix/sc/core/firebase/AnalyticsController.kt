/*
 * Reports headphone activity to Firebase Analytics: commands exchanged with a headphone,
 * connection attempts, firmware updates, content selections, and two user properties for the
 * connected model and firmware. Every public entry point goes through getInstance, which creates
 * the FirebaseAnalytics instance lazily and returns null while the permission check in permitted
 * fails, so each report silently does nothing in that case. Command reporting goes through
 * eventInfo, which turns a command's runtime type, and for set or send commands its mode value,
 * into one EventType and a Bundle payload. The cached instance, the opt-in flag and the cached
 * permission result live in the companion object and are shared by every caller.
 */
package com.dalratix.sc.core.firebase

import android.content.pm.PackageManager
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.dalratix.sc.core.headphone.HeadphoneCommand
import com.dalratix.sc.core.headphone.HeadphoneController
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.FirmwareVersion
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetAdauBytes
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetAmbModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetAmbientSoundGainCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetAmbientSoundModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetAutoPowerOffTimeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetBDAddressCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetBatteryLevelCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetEXOptimizerModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetFirmwareVersionCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetGamingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetHeadTrackingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetKikuVRModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetProximityDataCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetSensorDataCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetSensorTypeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetSerialNumberCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetVCareControlCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetWearDetectionModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbientSoundGain
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbientSoundMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAutoPowerOffTime
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneEXOptimizerMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneGamingMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneHeadTrackingMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneKikuVRMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneSensorType
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneVCareControlMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneWearDetectionMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.RegisterSensingNotificationCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.ResetAttitudeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendAdauBytes
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendAmbModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendAmbientSoundGainCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendAmbientSoundModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendAutoPowerOffTimeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendBDAddressCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendBatteryLevelCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendEXOptimizerModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendFirmwareVersionCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendGamingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendHeadTrackingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendKikuVRModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendMicOffCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendMicOnCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendProximityDataCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendSensorDataCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendSensorTypeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendSerialNumberCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendVCareControlCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendWearDetectionModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetAdauBytes
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetAmbModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetAmbientSoundGainCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetAmbientSoundModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetAutoPowerOffTimeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetEXOptimizerModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetGamingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetHeadTrackingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetKikuVRModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetMicOffCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetMicOnCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetSensorTypeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetVCareControlCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetWearDetectionModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.StartSensingCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.StopSensingCommand
import com.dalratix.sc.core.tool.dump
import com.dalratix.sc.core_support.getApplicationContext

/**
 * Declares no instance members; all behaviour is in the companion object and is reached through
 * the class name.
 */
abstract class AnalyticsController {
    companion object {
        /**
         * rawValue is the exact user property name passed to setUserProperty, so changing it
         * reports under a new property name rather than renaming the old one.
         */
        private enum class UserPropertyType(val rawValue: String) {
            HpModelName("ya_hp_model_name"),
            HpFirmwareVersion("ya_hp_fw_version")
        }

        /**
         * rawValue is the event name handed to logEvent. For each mode setting, the Set and Send
         * entries carry the mode in the name, such as _set_on or _send_off, and the Get entry
         * carries none. eventInfo picks among the HpCommand entries, while the last four entries
         * are logged directly by the connect and firmware update functions. Firebase limits event
         * names to 40 characters, which bounds any new entry.
         */
        private enum class EventType(val rawValue: String) {
            HpCommandSetMicOn("hp_cmd_mic_set_on"),
            HpCommandSetMicOff("hp_cmd_mic_set_off"),
            HpCommandSendMicOn("hp_cmd_mic_send_on"),
            HpCommandSendMicOff("hp_cmd_mic_send_off"),
            HpCommandSetVCareControlOff("hp_cmd_vcare_set_off"),
            HpCommandSetVCareControlOn("hp_cmd_vcare_set_on"),
            HpCommandGetVCareControl("hp_cmd_vcare_get"),
            HpCommandSendVCareControlOff("hp_cmd_vcare_send_off"),
            HpCommandSendVCareControlOn("hp_cmd_vcare_send_on"),
            HpCommandSetAutoPowerOffDisable("hp_cmd_poweroff_set_disable"),
            HpCommandSetAutoPowerOff5min("hp_cmd_poweroff_set_5min"),
            HpCommandSetAutoPowerOff30min("hp_cmd_poweroff_set_30min"),
            HpCommandSetAutoPowerOff1h("hp_cmd_poweroff_set_1h"),
            HpCommandSetAutoPowerOff3h("hp_cmd_poweroff_set_3h"),
            HpCommandGetAutoPowerOff("hp_cmd_poweroff_get"),
            HpCommandSendAutoPowerOffDisable("hp_cmd_poweroff_send_disable"),
            HpCommandSendAutoPowerOff5min("hp_cmd_poweroff_send_5min"),
            HpCommandSendAutoPowerOff30min("hp_cmd_poweroff_send_30min"),
            HpCommandSendAutoPowerOff1h("hp_cmd_poweroff_send_1h"),
            HpCommandSendAutoPowerOff3h("hp_cmd_poweroff_send_3h"),
            HpCommandGetSerialNumber("hp_cmd_serial_num_get"),
            HpCommandSendSerialNumber("hp_cmd_serial_num_send"),
            HpCommandGetBatteryLevel("hp_cmd_batt_level_get"),
            HpCommandSendBatteryLevel("hp_cmd_batt_level_send"),
            HpCommandGetFWVersion("hp_cmd_fw_version_get"),
            HpCommandSendFWVersion("hp_cmd_fw_version_send"),
            HpCommandSetAmbModeOff("hp_cmd_amb_set_off"),
            HpCommandSetAmbModeAnc("hp_cmd_amb_set_anc"),
            HpCommandSetAmbModeHt("hp_cmd_amb_set_ht"),
            HpCommandGetAmbMode("hp_cmd_amb_get"),
            HpCommandSendAmbModeOff("hp_cmd_amb_send_off"),
            HpCommandSendAmbModeAnc("hp_cmd_amb_send_anc"),
            HpCommandSendAmbModeHt("hp_cmd_amb_send_ht"),
            HpCommandSetEXOptimizerOff("hp_cmd_ex_optimizer_set_off"),
            HpCommandSetEXOptimizerOn("hp_cmd_ex_optimizer_set_on"),
            HpCommandGetEXOptimizer("hp_cmd_ex_optimizer_get"),
            HpCommandSendEXOptimizerOff("hp_cmd_ex_optimizer_send_off"),
            HpCommandSendEXOptimizerOn("hp_cmd_ex_optimizer_send_on"),
            HpCommandSetKikuVRModeOff("hp_cmd_kiku_vr_set_off"),
            HpCommandSetKikuVRModeCinema("hp_cmd_kiku_vr_set_cinema"),
            HpCommandSetKikuVRModeDrama("hp_cmd_kiku_vr_set_drama"),
            HpCommandSetKikuVRModeMv("hp_cmd_kiku_vr_set_mv"),
            HpCommandSetKikuVRModeHall("hp_cmd_kiku_vr_set_hall"),
            HpCommandSetKikuVRModeOutdoor("hp_cmd_kiku_vr_set_outdoor"),
            HpCommandSetKikuVRModeAudioRoom("hp_cmd_kiku_vr_set_audio_room"),
            HpCommandSetKikuVRModeBgm("hp_cmd_kiku_vr_set_bgm"),
            HpCommandGetKikuVRMode("hp_cmd_kiku_vr_get"),
            HpCommandSendKikuVRModeOff("hp_cmd_kiku_vr_send_off"),
            HpCommandSendKikuVRModeCinema("hp_cmd_kiku_vr_send_cinema"),
            HpCommandSendKikuVRModeDrama("hp_cmd_kiku_vr_send_drama"),
            HpCommandSendKikuVRModeMv("hp_cmd_kiku_vr_send_mv"),
            HpCommandSendKikuVRModeHall("hp_cmd_kiku_vr_send_hall"),
            HpCommandSendKikuVRModeOutdoor("hp_cmd_kiku_vr_send_outdoor"),
            HpCommandSendKikuVRModeAudioRoom("hp_cmd_kiku_vr_send_audio_room"),
            HpCommandSendKikuVRModeBgm("hp_cmd_kiku_vr_send_bgm"),
            HpCommandGetSensorData("hp_cmd_sens_data_get"),
            HpCommandSendSensorData("hp_cmd_sens_data_send"),
            HpCommandResetAttitude("hp_cmd_attitude_reset"),
            HpCommandSetSensorTypeQuat("hp_cmd_sens_type_set_quat"),
            HpCommandSetSensorTypeAccel("hp_cmd_sens_type_set_accel"),
            HpCommandSetSensorTypeGyro("hp_cmd_sens_type_set_gyro"),
            HpCommandGetSensorType("hp_cmd_sens_type_get"),
            HpCommandSendSensorTypeQuat("hp_cmd_sens_type_send_quat"),
            HpCommandSendSensorTypeAccel("hp_cmd_sens_type_send_accel"),
            HpCommandSendSensorTypeGyro("hp_cmd_sens_type_send_gyro"),
            HpCommandRegisterSensor("hp_cmd_sens_notify_register"),
            HpCommandStartSensor("hp_cmd_sens_notify_start"),
            HpCommandStopSensor("hp_cmd_sens_notify_stop"),
            HpCommandSetHeadTrackingOff("hp_cmd_head_track_set_off"),
            HpCommandSetHeadTrackingOn("hp_cmd_head_track_set_on"),
            HpCommandGetHeadTracking("hp_cmd_head_track_get"),
            HpCommandSendHeadTrackingOff("hp_cmd_head_track_send_off"),
            HpCommandSendHeadTrackingOn("hp_cmd_head_track_send_on"),
            HpCommandGetBDAddress("hp_cmd_bd_address_get"),
            HpCommandSendBDAddress("hp_cmd_bd_address_send"),
            HpCommandSetAmbientSoundOff("hp_cmd_ambient_sound_set_off"),
            HpCommandSetAmbientSound("hp_cmd_ambient_sound_set_ambient_sound"),
            HpCommandSetAmbientSoundTalkThrough("hp_cmd_ambient_sound_set_talk_through"),
            HpCommandGetAmbientSound("hp_cmd_ambient_sound_get"),
            HpCommandSendAmbientSoundOff("hp_cmd_ambient_sound_send_off"),
            HpCommandSendAmbientSound("hp_cmd_ambient_sound_send_ambient_sound"),
            HpCommandSendAmbientSoundTalkThrough("hp_cmd_ambient_sound_send_talk_through"),
            HpCommandSetWearDetectionOff("hp_cmd_wear_detection_set_off"),
            HpCommandSetWearDetectionOn("hp_cmd_wear_detection_set_on"),
            HpCommandGetWearDetection("hp_cmd_wear_detection_get"),
            HpCommandSendWearDetectionOff("hp_cmd_wear_detection_send_off"),
            HpCommandSendWearDetectionOn("hp_cmd_wear_detection_send_on"),
            HpCommandGetProximityData("hp_cmd_proximity_data_get"),
            HpCommandSendProximityData("hp_cmd_proximity_data_send"),
            HpCommandSetGamingModeOff("hp_cmd_gaming_mode_set_off"),
            HpCommandSetGamingModeOn("hp_cmd_gaming_mode_set_on"),
            HpCommandGetGamingMode("hp_cmd_gaming_mode_get"),
            HpCommandSendGamingModeOff("hp_cmd_gaming_mode_send_off"),
            HpCommandSendGamingModeOn("hp_cmd_gaming_mode_send_on"),
            HpCommandSetAmbientSoundGainSmall("hp_cmd_ambient_sound_gain_set_small"),
            HpCommandSetAmbientSoundGainMidium("hp_cmd_ambient_sound_gain_set_midium"),
            HpCommandSetAmbientSoundGainLarge("hp_cmd_ambient_sound_gain_set_large"),
            HpCommandGetAmbientSoundGain("hp_cmd_ambient_sound_gain_get"),
            HpCommandSendAmbientSoundGainSmall("hp_cmd_ambient_sound_gain_send_small"),
            HpCommandSendAmbientSoundGainMidium("hp_cmd_ambient_sound_gain_send_midium"),
            HpCommandSendAmbientSoundGainLarge("hp_cmd_ambient_sound_gain_send_large"),
            HpConnectStart("hp_connect_start"),
            HpConnectFinish("hp_connect_finish"),
            HpFwUpdateStart("hp_fw_update_start"),
            HpFwUpdateFinish("hp_fw_update_finish")
        }

        /**
         * Cached FirebaseAnalytics instance. It stays null until getInstance first succeeds, and
         * the shown code never sets it back to null.
         */
        private var fba: FirebaseAnalytics? = null

        /**
         * Returns the cached instance, or creates and caches it on the first call made while
         * permitted is true. Once created, the instance is returned without rechecking the
         * permission.
         */
        fun getInstance(): FirebaseAnalytics? {
            return this.fba ?: run {
                // Reading permitted runs the one-time permission check. A null or false result
                // makes this call, and every update or put call built on it, a no-op. Because that
                // result is cached, a denied check keeps analytics off until the process restarts.
                if (this.permitted != true) return null

                // The new instance is stored in fba before optedIn is applied, so later
                // getInstance calls return this object instead of creating another.
                FirebaseAnalytics.getInstance(getApplicationContext()).also {
                    this.fba = it
                    // Applies an opt-in choice made before the instance existed. When optedIn is
                    // still null, collection stays at Firebase's own setting.
                    this.optedIn?.let { that ->
                        it.setAnalyticsCollectionEnabled(that)
                    }
                }
            }
        }

        /**
         * Placeholder written for any missing model name, channel value or firmware version, so
         * report strings keep a fixed shape such as L:-,R:-.
         */
        private const val notfound = "-"

        /**
         * Both properties are rewritten on every call, so a headphone without a model name
         * replaces an earlier name with -. getInstance is called once per property; after the
         * first creation, both calls return the same cached object.
         */
        fun updateUserProperties(headphone: HeadphoneController) {
            val model = headphone.modelName ?: notfound
            val firmware = headphone.firmwareVersion.versionText()

            this.getInstance()?.setUserProperty(UserPropertyType.HpModelName.rawValue, model)
            this.getInstance()?.setUserProperty(UserPropertyType.HpFirmwareVersion.rawValue, firmware)
        }

        /**
         * Uses the first element the set's iterator yields, so with several headphones the
         * properties describe whichever one comes first in that set's order. An empty set leaves
         * the existing properties unchanged.
         */
        fun updateUserProperties(headphones: Set<HeadphoneController>) {
            headphones.firstOrNull()?.let {
                this.updateUserProperties(it)
            }
        }

        /**
         * Formats per-channel firmware versions as L:<left>,R:<right>, using each version's
         * toString. For example, a map with only a Left entry gives L:<left text>,R:-, and a null
         * map gives L:-,R:-.
         */
        private fun Map<HeadphoneChannel, FirmwareVersion?>?.versionText(): String {
            // The outer ?: handles a null map, and the inner ones handle a map that lacks one
            // channel.
            val (leftVersion, rightVersion) = this?.let {
                val l = it[HeadphoneChannel.Left]?.toString() ?: notfound
                val r = it[HeadphoneChannel.Right]?.toString() ?: notfound
                l to r
            } ?: notfound to notfound

            return "L:${leftVersion},R:${rightVersion}"
        }

        /**
         * Logs the event that eventInfo derives from the command. A command with no mapping
         * produces no event, and nothing is logged while getInstance returns null.
         */
        fun putCommandSendEvent(command: HeadphoneCommand, headphone: HeadphoneController) {
            this.eventInfo(command, headphone)?.let {
                this.getInstance()?.logEvent(it.first.rawValue, it.second)
            }
        }

        /**
         * Runs the same mapping as putCommandSendEvent. The logged name therefore depends only on
         * the command's class and mode, not on which of the two functions was called.
         */
        fun putCommandRecvEvent(command: HeadphoneCommand, headphone: HeadphoneController) {
            this.eventInfo(command, headphone)?.let {
                this.getInstance()?.logEvent(it.first.rawValue, it.second)
            }
        }

        /**
         * Bundle key under which eventInfo stores a command's payload text. Only the serial
         * number, battery level, firmware version, sensor data and proximity data branches set it.
         */
        private const val cmdValueParam = "hp_cmd_value"

        /**
         * Maps a command to its event type and parameter bundle, returning null when no event
         * should be logged. The headphone argument is read only in the firmware version branch,
         * where it supplies the model name prefix.
         */
        private fun eventInfo(command: HeadphoneCommand, headphone: HeadphoneController): Pair<EventType, Bundle>? {
            // Only the branches with payload data fill this bundle; every other event is logged
            // with it empty.
            val parameters = Bundle()

            // Branches are tried in order and the first matching type wins, so a command class
            // that extends another listed class must come before it to get its own event. The
            // final else returns null for any command type not listed here.
            val eventType: EventType? = when (command) {
                is SendMicOnCommand -> {
                    EventType.HpCommandSendMicOn
                }
                is SendMicOffCommand -> {
                    EventType.HpCommandSendMicOff
                }
                is SetMicOnCommand -> {
                    EventType.HpCommandSetMicOn
                }
                is SetMicOffCommand -> {
                    EventType.HpCommandSetMicOff
                }
                is SetVCareControlCommand -> {
                    // A mode outside the listed values maps to null, which suppresses the event
                    // instead of logging a wrong one. Every mode switch below follows the same
                    // else -> null rule.
                    when (command.mode) {
                        HeadphoneVCareControlMode.OFF -> EventType.HpCommandSetVCareControlOff
                        HeadphoneVCareControlMode.ON -> EventType.HpCommandSetVCareControlOn
                        else -> null
                    }
                }
                is GetVCareControlCommand -> {
                    EventType.HpCommandGetVCareControl
                }
                is SendVCareControlCommand -> {
                    when (command.mode) {
                        HeadphoneVCareControlMode.OFF -> EventType.HpCommandSendVCareControlOff
                        HeadphoneVCareControlMode.ON -> EventType.HpCommandSendVCareControlOn
                        else -> null
                    }
                }
                is SetAutoPowerOffTimeCommand -> {
                    // Only the five listed times produce an event. For example, Min5 logs
                    // hp_cmd_poweroff_set_5min, and any other time value logs nothing.
                    when (command.time) {
                        HeadphoneAutoPowerOffTime.Disable -> EventType.HpCommandSetAutoPowerOffDisable
                        HeadphoneAutoPowerOffTime.Min5 -> EventType.HpCommandSetAutoPowerOff5min
                        HeadphoneAutoPowerOffTime.Min30 -> EventType.HpCommandSetAutoPowerOff30min
                        HeadphoneAutoPowerOffTime.Hour1 -> EventType.HpCommandSetAutoPowerOff1h
                        HeadphoneAutoPowerOffTime.Hour3 -> EventType.HpCommandSetAutoPowerOff3h
                        else -> null
                    }
                }
                is GetAutoPowerOffTimeCommand -> {
                    EventType.HpCommandGetAutoPowerOff
                }
                is SendAutoPowerOffTimeCommand -> {
                    when (command.time) {
                        HeadphoneAutoPowerOffTime.Disable -> EventType.HpCommandSendAutoPowerOffDisable
                        HeadphoneAutoPowerOffTime.Min5 -> EventType.HpCommandSendAutoPowerOff5min
                        HeadphoneAutoPowerOffTime.Min30 -> EventType.HpCommandSendAutoPowerOff30min
                        HeadphoneAutoPowerOffTime.Hour1 -> EventType.HpCommandSendAutoPowerOff1h
                        HeadphoneAutoPowerOffTime.Hour3 -> EventType.HpCommandSendAutoPowerOff3h
                        else -> null
                    }
                }
                is GetSerialNumberCommand -> {
                    EventType.HpCommandGetSerialNumber
                }
                is SendSerialNumberCommand -> {
                    // Each channel's serial number is rendered with dump, and a missing channel
                    // becomes -, giving L:<left dump>,R:<right dump>. serialNumber is read here as
                    // a non-null map.
                    val (leftSN, rightSN) = command.serialNumber.let {
                        (it[HeadphoneChannel.Left]?.dump() ?: notfound) to (it[HeadphoneChannel.Right]?.dump() ?: notfound)
                    }

                    parameters.putString(cmdValueParam, "L:${leftSN},R:${rightSN}")
                    EventType.HpCommandSendSerialNumber
                }
                is GetBatteryLevelCommand -> {
                    EventType.HpCommandGetBatteryLevel
                }
                is SendBatteryLevelCommand -> {
                    // Each channel's voltage is first converted to its toString text, and then
                    // Left and Right are read from the new map. For example, a Left value printing
                    // as 4100 with no Right entry yields L:4100,R:-.
                    val battery = command.batteryVoltage.entries.map {
                        it.key to it.value.toString()
                    }.toMap()

                    val (leftVoltage, rightVoltage) = battery.let {
                        val l = it[HeadphoneChannel.Left] ?: notfound
                        val r = it[HeadphoneChannel.Right] ?: notfound
                        l to r
                    }

                    parameters.putString(cmdValueParam, "L:${leftVoltage},R:${rightVoltage}")
                    EventType.HpCommandSendBatteryLevel
                }
                is GetFirmwareVersionCommand -> {
                    EventType.HpCommandGetFWVersion
                }
                is SendFirmwareVersionCommand -> {
                    // The version comes from the command itself rather than from
                    // headphone.firmwareVersion, so the logged value is what this message carries.
                    // The result looks like <model>/L:<left>,R:<right>, with - for a missing
                    // model.
                    val version = command.firmwareVersion.versionText()
                    val deviceName = headphone.modelName ?: notfound

                    parameters.putString(cmdValueParam, "${deviceName}/${version}")
                    EventType.HpCommandSendFWVersion
                }
                is SetAmbModeCommand -> {
                    when (command.mode) {
                        HeadphoneAmbMode.OFF -> EventType.HpCommandSetAmbModeOff
                        HeadphoneAmbMode.ANC -> EventType.HpCommandSetAmbModeAnc
                        HeadphoneAmbMode.HearThrough -> EventType.HpCommandSetAmbModeHt
                        else -> null
                    }
                }
                is GetAmbModeCommand -> {
                    EventType.HpCommandGetAmbMode
                }
                is SendAmbModeCommand -> {
                    when (command.mode) {
                        HeadphoneAmbMode.OFF -> EventType.HpCommandSendAmbModeOff
                        HeadphoneAmbMode.ANC -> EventType.HpCommandSendAmbModeAnc
                        HeadphoneAmbMode.HearThrough -> EventType.HpCommandSendAmbModeHt
                        else -> null
                    }
                }
                is SetEXOptimizerModeCommand -> {
                    when (command.mode) {
                        HeadphoneEXOptimizerMode.OFF -> EventType.HpCommandSetEXOptimizerOff
                        HeadphoneEXOptimizerMode.ON -> EventType.HpCommandSetEXOptimizerOn
                        else -> null
                    }
                }
                is GetEXOptimizerModeCommand -> {
                    EventType.HpCommandGetEXOptimizer
                }
                is SendEXOptimizerModeCommand -> {
                    when (command.mode) {
                        HeadphoneEXOptimizerMode.OFF -> EventType.HpCommandSendEXOptimizerOff
                        HeadphoneEXOptimizerMode.ON -> EventType.HpCommandSendEXOptimizerOn
                        else -> null
                    }
                }
                is SetKikuVRModeCommand -> {
                    // Each of the eight named modes gets its own event. For example, MusicVideo
                    // logs hp_cmd_kiku_vr_set_mv and ConcertHall logs hp_cmd_kiku_vr_set_hall; any
                    // other mode value logs nothing.
                    when (command.mode) {
                        HeadphoneKikuVRMode.OFF -> EventType.HpCommandSetKikuVRModeOff
                        HeadphoneKikuVRMode.Cinema -> EventType.HpCommandSetKikuVRModeCinema
                        HeadphoneKikuVRMode.Drama -> EventType.HpCommandSetKikuVRModeDrama
                        HeadphoneKikuVRMode.MusicVideo -> EventType.HpCommandSetKikuVRModeMv
                        HeadphoneKikuVRMode.ConcertHall -> EventType.HpCommandSetKikuVRModeHall
                        HeadphoneKikuVRMode.OutdoorLive -> EventType.HpCommandSetKikuVRModeOutdoor
                        HeadphoneKikuVRMode.AudioRoom -> EventType.HpCommandSetKikuVRModeAudioRoom
                        HeadphoneKikuVRMode.BGM -> EventType.HpCommandSetKikuVRModeBgm
                        else -> null
                    }
                }
                is GetKikuVRModeCommand -> {
                    EventType.HpCommandGetKikuVRMode
                }
                is SendKikuVRModeCommand -> {
                    when (command.mode) {
                        HeadphoneKikuVRMode.OFF -> EventType.HpCommandSendKikuVRModeOff
                        HeadphoneKikuVRMode.Cinema -> EventType.HpCommandSendKikuVRModeCinema
                        HeadphoneKikuVRMode.Drama -> EventType.HpCommandSendKikuVRModeDrama
                        HeadphoneKikuVRMode.MusicVideo -> EventType.HpCommandSendKikuVRModeMv
                        HeadphoneKikuVRMode.ConcertHall -> EventType.HpCommandSendKikuVRModeHall
                        HeadphoneKikuVRMode.OutdoorLive -> EventType.HpCommandSendKikuVRModeOutdoor
                        HeadphoneKikuVRMode.AudioRoom -> EventType.HpCommandSendKikuVRModeAudioRoom
                        HeadphoneKikuVRMode.BGM -> EventType.HpCommandSendKikuVRModeBgm
                        else -> null
                    }
                }
                is GetSensorDataCommand -> {
                    EventType.HpCommandGetSensorData
                }
                is SendSensorDataCommand -> {
                    // The whole argument list is rendered with dump and logged as one value.
                    // Unlike the serial number and battery cases, it is not split by channel.
                    val data = command.arguments.dump()

                    parameters.putString(cmdValueParam, data)
                    EventType.HpCommandSendSensorData
                }
                is ResetAttitudeCommand -> {
                    EventType.HpCommandResetAttitude
                }
                is SetSensorTypeCommand -> {
                    // Sensor type names are shortened in the event: Quaternion becomes quat,
                    // Accelerator becomes accel, and Gyro becomes gyro.
                    when (command.type) {
                        HeadphoneSensorType.Quaternion -> EventType.HpCommandSetSensorTypeQuat
                        HeadphoneSensorType.Accelerator -> EventType.HpCommandSetSensorTypeAccel
                        HeadphoneSensorType.Gyro -> EventType.HpCommandSetSensorTypeGyro
                        else -> null
                    }
                }
                is GetSensorTypeCommand -> {
                    EventType.HpCommandGetSensorType
                }
                is SendSensorTypeCommand -> {
                    when (command.type) {
                        HeadphoneSensorType.Quaternion -> EventType.HpCommandSendSensorTypeQuat
                        HeadphoneSensorType.Accelerator -> EventType.HpCommandSendSensorTypeAccel
                        HeadphoneSensorType.Gyro -> EventType.HpCommandSendSensorTypeGyro
                        else -> null
                    }
                }
                is RegisterSensingNotificationCommand -> {
                    EventType.HpCommandRegisterSensor
                }
                is StartSensingCommand -> {
                    EventType.HpCommandStartSensor
                }
                is StopSensingCommand -> {
                    EventType.HpCommandStopSensor
                }
                is SetHeadTrackingModeCommand -> {
                    when (command.mode) {
                        HeadphoneHeadTrackingMode.OFF -> EventType.HpCommandSetHeadTrackingOff
                        HeadphoneHeadTrackingMode.ON -> EventType.HpCommandSetHeadTrackingOn
                        else -> null
                    }
                }
                is GetHeadTrackingModeCommand -> {
                    EventType.HpCommandGetHeadTracking
                }
                is SendHeadTrackingModeCommand -> {
                    when (command.mode) {
                        HeadphoneHeadTrackingMode.OFF -> EventType.HpCommandSendHeadTrackingOff
                        HeadphoneHeadTrackingMode.ON -> EventType.HpCommandSendHeadTrackingOn
                        else -> null
                    }
                }
                is GetBDAddressCommand -> {
                    EventType.HpCommandGetBDAddress
                }
                is SendBDAddressCommand -> {
                    // Logged without a payload, so the address itself is not recorded.
                    EventType.HpCommandSendBDAddress
                }
                is SetAmbientSoundModeCommand -> {
                    when (command.mode) {
                        HeadphoneAmbientSoundMode.OFF -> EventType.HpCommandSetAmbientSoundOff
                        HeadphoneAmbientSoundMode.AmbientSound -> EventType.HpCommandSetAmbientSound
                        HeadphoneAmbientSoundMode.TalkThrough -> EventType.HpCommandSetAmbientSoundTalkThrough
                        else -> null
                    }
                }
                is GetAmbientSoundModeCommand -> {
                    EventType.HpCommandGetAmbientSound
                }
                is SendAmbientSoundModeCommand -> {
                    when (command.mode) {
                        HeadphoneAmbientSoundMode.OFF -> EventType.HpCommandSendAmbientSoundOff
                        HeadphoneAmbientSoundMode.AmbientSound -> EventType.HpCommandSendAmbientSound
                        HeadphoneAmbientSoundMode.TalkThrough -> EventType.HpCommandSendAmbientSoundTalkThrough
                        else -> null
                    }
                }
                is SetWearDetectionModeCommand -> {
                    when (command.mode) {
                        HeadphoneWearDetectionMode.OFF -> EventType.HpCommandSetWearDetectionOff
                        HeadphoneWearDetectionMode.ON -> EventType.HpCommandSetWearDetectionOn
                        else -> null
                    }
                }
                is GetWearDetectionModeCommand -> {
                    EventType.HpCommandGetWearDetection
                }
                is SendWearDetectionModeCommand -> {
                    when (command.mode) {
                        HeadphoneWearDetectionMode.OFF -> EventType.HpCommandSendWearDetectionOff
                        HeadphoneWearDetectionMode.ON -> EventType.HpCommandSendWearDetectionOn
                        else -> null
                    }
                }
                is GetProximityDataCommand -> {
                    EventType.HpCommandGetProximityData
                }
                is SendProximityDataCommand -> {
                    // Treated like sensor data: the full argument list is dumped into the single
                    // value parameter.
                    val data = command.arguments.dump()

                    parameters.putString(cmdValueParam, data)
                    EventType.HpCommandSendProximityData
                }
                is SetGamingModeCommand -> {
                    when (command.mode) {
                        HeadphoneGamingMode.OFF -> EventType.HpCommandSetGamingModeOff
                        HeadphoneGamingMode.ON -> EventType.HpCommandSetGamingModeOn
                        else -> null
                    }
                }
                is GetGamingModeCommand -> {
                    EventType.HpCommandGetGamingMode
                }
                is SendGamingModeCommand -> {
                    when (command.mode) {
                        HeadphoneGamingMode.OFF -> EventType.HpCommandSendGamingModeOff
                        HeadphoneGamingMode.ON -> EventType.HpCommandSendGamingModeOn
                        else -> null
                    }
                }
                is SetAmbientSoundGainCommand -> {
                    // Each gain value maps to its own event, and the enum's spelling carries into
                    // the event name.
                    when (command.gain) {
                        HeadphoneAmbientSoundGain.Small -> EventType.HpCommandSetAmbientSoundGainSmall
                        HeadphoneAmbientSoundGain.Midium -> EventType.HpCommandSetAmbientSoundGainMidium
                        HeadphoneAmbientSoundGain.Large -> EventType.HpCommandSetAmbientSoundGainLarge
                        else -> null
                    }
                }
                is GetAmbientSoundGainCommand -> {
                    EventType.HpCommandGetAmbientSoundGain
                }
                is SendAmbientSoundGainCommand -> {
                    when (command.gain) {
                        HeadphoneAmbientSoundGain.Small -> EventType.HpCommandSendAmbientSoundGainSmall
                        HeadphoneAmbientSoundGain.Midium -> EventType.HpCommandSendAmbientSoundGainMidium
                        HeadphoneAmbientSoundGain.Large -> EventType.HpCommandSendAmbientSoundGainLarge
                        else -> null
                    }
                }
                is SetAdauBytes -> {
                    // These three command types are matched explicitly and return null, so they
                    // never produce an analytics event even though they are recognised.
                    null
                }
                is GetAdauBytes -> {
                    null
                }
                is SendAdauBytes -> {
                    null
                }
                else -> null
            }

            // Pairs the chosen event with the bundle. When no event was chosen, the function
            // returns null and the bundle is discarded.
            return eventType?.let {
                Pair(it, parameters)
            }
        }

        /**
         * Marks a connection attempt with an empty bundle; putFinishConnectEvent records the
         * outcome.
         */
        fun putStartConnectEvent() {
            this.getInstance()?.logEvent(EventType.HpConnectStart.rawValue, Bundle())
        }

        /**
         * Reports the connection outcome as <model>/<result>. An empty set gives -/Failed. A
         * non-empty set gives the first headphone's model, or - if it has none, followed by /OK.
         */
        fun putFinishConnectEvent(headphones: Set<HeadphoneController>) {
            val deviceName = headphones.firstOrNull()?.modelName ?: notfound
            val result = if (headphones.isNotEmpty()) "OK" else "Failed"

            val parameters = Bundle()

            parameters.putString(actionResultParam, "${deviceName}/${result}")
            this.getInstance()?.logEvent(EventType.HpConnectFinish.rawValue, parameters)
        }

        /**
         * Bundle keys for action events: actionResultParam carries the outcome text of the connect
         * and firmware update finish events, and actionValueParam carries the version of the
         * firmware update start event.
         */
        private const val actionResultParam = "hp_action_result"
        private const val actionValueParam = "hp_action_value"

        /**
         * Logs the start of a firmware update, with the version's toString as its value, or - when
         * the version is null.
         */
        fun putStartFwUpdateEvent(headphone: HeadphoneController, version: FirmwareVersion?) {
            val parameters = Bundle()

            parameters.putString(actionValueParam, version?.toString() ?: notfound)
            this.getInstance()?.logEvent(EventType.HpFwUpdateStart.rawValue, parameters)
        }

        /**
         * A null errorCode means success and logs OK. Any other value, zero included, logs NG
         * followed by the code in lowercase hexadecimal. For example, 255 gives NG/ff, 0 gives
         * NG/0 and -10 gives NG/-a.
         */
        fun putFinishFwUpdateEvent(headphone: HeadphoneController?, errorCode: Int?) {
            val result = errorCode?.let {
                val code = it.toString(16)
                "NG/$code"
            } ?: "OK"

            val parameters = Bundle()

            parameters.putString(actionResultParam, result)
            this.getInstance()?.logEvent(EventType.HpFwUpdateFinish.rawValue, parameters)
        }

        /**
         * Logs Firebase's standard select-content event, with id as the item id and type as the
         * content type. Nothing is logged while no instance can be obtained.
         */
        fun putSelectContentEvent(type: String, id: String) {
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id)
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type)
            getInstance()?.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
        }

        /**
         * The caller's analytics opt-in choice. Null means no choice has been made, and collection
         * then stays at Firebase's own setting.
         */
        var optedIn: Boolean? = null
            set(value) {
                // The value is stored before getInstance is called. If that call creates the
                // instance, creation already applies this value, and the call below applies it a
                // second time.
                field = value
                // Setting null only clears the stored choice; collection stays at whatever was
                // last applied to the instance.
                field?.let {
                    getInstance()?.setAnalyticsCollectionEnabled(it)
                }
            }

        // Analytics is only enabled when the install referrer permission is granted
        private var permitted: Boolean? = null
            get() {
                // The check runs only while the field is null. The getter then stores a non-null
                // Boolean, so later calls return it and a permission granted afterwards is not
                // seen until the process restarts.
                if (field == null) {
                    val context = getApplicationContext()
                    val status = context.checkSelfPermission(this.permissionName)
                    field = status == PackageManager.PERMISSION_GRANTED
                }
                return field
            }

        /**
         * The permission the check above asks about. Because permitted keeps its first result,
         * assigning a different name after that first read has no effect.
         */
        private var permissionName: String = "com.google.android.finsky.permission.BIND_GET_INSTALL_REFERRER_SERVICE"
    }
}
