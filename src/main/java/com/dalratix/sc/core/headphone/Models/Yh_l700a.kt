/*
 * Declares the fixed capability record for the YH-L700A, an Overhead model type. The record uses
 * the same channel, battery table, VCare, ambient, auto power off and EX optimizer values as the
 * YH-E700A record. It also fills the KikuVR, sensor type and head tracking lists that the E700A
 * leaves empty. Firmware goes through GAIA using this model's own index file name.
 */
package com.dalratix.sc.core.headphone.Models

import com.dalratix.sc.core.headphone.BatteryLevelTable
import com.dalratix.sc.core.headphone.FirmwareUpdateProtocol
import com.dalratix.sc.core.headphone.ModelInfomation
import com.dalratix.sc.core.headphone.ModelType
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAutoPowerOffTime
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneEXOptimizerMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneHeadTrackingMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneKikuVREnable
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneKikuVRMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneSensorType
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneVCareControlMode

/**
 * The battery table rises from 0 to 100 percent in 10-point steps. It closes with an Int.MAX_VALUE
 * row at 100, so no Int value lies above the last key. KikuVR accepts OFF and ON, with seven modes
 * listed from Cinema to BGM. Three sensor types are accepted, Quaternion, Accelerator and Gyro,
 * and head tracking accepts OFF and ON. Only the right channel is listed, and manualUrl is null.
 */
val yh_l700a: ModelInfomation = ModelInfomation(
        audioPortName = arrayOf("Yamaha YH-L700A", "Yamaha HP-L700A"),
        modelType = ModelType.Overhead,
        modelName = "YH-L700A",
        existingChannel = arrayOf(HeadphoneChannel.Right),
        battLevelTable = BatteryLevelTable(
            arrayOf(
                Pair(0x0C6D, 0.0f),
                Pair(0x0E46, 10.0f),
                Pair(0x0E79, 20.0f),
                Pair(0x0E9D, 30.0f),
                Pair(0x0EB2, 40.0f),
                Pair(0x0EC8, 50.0f),
                Pair(0x0EE8, 60.0f),
                Pair(0x0F25, 70.0f),
                Pair(0x0F60, 80.0f),
                Pair(0x0F9E, 90.0f),
                Pair(0x0FEA, 100.0f),
                Pair(Int.MAX_VALUE, 100.0f),
            ),
        ),
        hasProximityNotification = false,
        validVCareControlMode = arrayOf(HeadphoneVCareControlMode.OFF, HeadphoneVCareControlMode.ON),
        validAmbMode = arrayOf(HeadphoneAmbMode.OFF, HeadphoneAmbMode.ANC, HeadphoneAmbMode.HearThrough),
        validAutoPowerOffTime = arrayOf(HeadphoneAutoPowerOffTime.Min5, HeadphoneAutoPowerOffTime.Min30, HeadphoneAutoPowerOffTime.Hour1, HeadphoneAutoPowerOffTime.Hour3, HeadphoneAutoPowerOffTime.Disable),
        validEXOptimizerMode = arrayOf(HeadphoneEXOptimizerMode.OFF, HeadphoneEXOptimizerMode.ON),
        validKikuVREnable = arrayOf(HeadphoneKikuVREnable.OFF, HeadphoneKikuVREnable.ON),
        validKikuVRMode = arrayOf(HeadphoneKikuVRMode.Cinema, HeadphoneKikuVRMode.Drama, HeadphoneKikuVRMode.MusicVideo, HeadphoneKikuVRMode.ConcertHall, HeadphoneKikuVRMode.OutdoorLive, HeadphoneKikuVRMode.AudioRoom, HeadphoneKikuVRMode.BGM),
        validSensorType = arrayOf(HeadphoneSensorType.Quaternion, HeadphoneSensorType.Accelerator, HeadphoneSensorType.Gyro),
        validHeadTrackingMode = arrayOf(HeadphoneHeadTrackingMode.OFF, HeadphoneHeadTrackingMode.ON),
        fwIndexFilename = "Relidx_Yamaha_YH-L700A.json",
        fwUpdateProtocol = FirmwareUpdateProtocol.GAIA,
        manualUrl = null,
    )
