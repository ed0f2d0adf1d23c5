/*
 * Describes a single over-ear headset as a ModelInfomation record. The record holds its port
 * names, its one channel, a battery lookup table, the setting values it accepts, and its firmware
 * update details.
 */
package com.dalratix.sc.core.headphone.Models

import com.dalratix.sc.core.headphone.BatteryLevelTable
import com.dalratix.sc.core.headphone.FirmwareUpdateProtocol
import com.dalratix.sc.core.headphone.ModelInfomation
import com.dalratix.sc.core.headphone.ModelType
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAutoPowerOffTime
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneVCareControlMode

/**
 * Unlike the earbud records, modelType is Overhead and existingChannel holds only Right, so the
 * device is treated as one channel. Its two audioPortName entries are whole-device names with no R
 * or L forms. Battery rows run from 3122 at 0 to 4061 at 100, and the Int.MAX_VALUE row pairs any
 * larger reading with 100. validAmbMode offers OFF, ANC and HearThrough, and firmware updates use
 * GAIA.
 */
internal val yh_e500a = ModelInfomation(
    audioPortName = arrayOf("Yamaha YH-E500A", "Yamaha HP-E500A"),
    modelType = ModelType.Overhead,
    modelName = "YH-E500A",
    existingChannel = arrayOf(HeadphoneChannel.Right),
    battLevelTable = BatteryLevelTable(
        arrayOf(
            Pair(3122, 0f),
            Pair(3676, 5f),
            Pair(3718, 10f),
            Pair(3754, 20f),
            Pair(3771, 30f),
            Pair(3791, 40f),
            Pair(3819, 50f),
            Pair(3819, 60f),
            Pair(3879, 70f),
            Pair(3930, 80f),
            Pair(3970, 90f),
            Pair(4061, 100f),
            Pair(Int.MAX_VALUE, 100f),
        )
    ),

    validVCareControlMode = arrayOf(
        HeadphoneVCareControlMode.OFF,
        HeadphoneVCareControlMode.ON,
    ),

    validAmbMode = arrayOf(
        HeadphoneAmbMode.OFF,
        HeadphoneAmbMode.ANC,
        HeadphoneAmbMode.HearThrough,
    ),

    validAutoPowerOffTime = arrayOf(
        HeadphoneAutoPowerOffTime.Min5,
        HeadphoneAutoPowerOffTime.Min30,
        HeadphoneAutoPowerOffTime.Hour1,
        HeadphoneAutoPowerOffTime.Hour3,
        HeadphoneAutoPowerOffTime.Disable,
    ),

    fwIndexFilename = "Relidx_Yamaha_YH-E500A.json",
    fwUpdateProtocol = FirmwareUpdateProtocol.GAIA,
    manualUrl = "https://manual.dalratix.com/av/19/yhe500a/"
)
