/*
 * Describes one earbud pair as a ModelInfomation record. The record holds its port names,
 * channels, a battery lookup table, the setting values the model accepts, and its firmware update
 * details.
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
 * Battery rows rise from 3000 at 0 to 4050 at 100, with an extra 5 row at 3515 between 0 and 10;
 * the Int.MAX_VALUE row pairs larger readings with 100. Ambient control goes through validAmbMode
 * with only OFF and HearThrough, and no ANC. hasBDAddressNotification is not passed, so it keeps
 * the ModelInfomation default. Firmware updates use ESPL_DFU.
 */
internal val tw_e5a = ModelInfomation(
    audioPortName = arrayOf("Yamaha TW-E5A", "Yamaha TW-E5A R", "Yamaha TW-E5A L"),
    modelType = ModelType.Separate,
    modelName = "TW-E5A",
    existingChannel = arrayOf(HeadphoneChannel.Left, HeadphoneChannel.Right),
    battLevelTable = BatteryLevelTable(
        arrayOf(
            Pair(3000, 0f),
            Pair(3515, 5f),
            Pair(3620, 10f),
            Pair(3685, 20f),
            Pair(3730, 30f),
            Pair(3760, 40f),
            Pair(3785, 50f),
            Pair(3835, 60f),
            Pair(3870, 70f),
            Pair(3925, 80f),
            Pair(3980, 90f),
            Pair(4050, 100f),
            Pair(Int.MAX_VALUE, 100f),
        )
    ),

    validVCareControlMode = arrayOf(
        HeadphoneVCareControlMode.OFF,
        HeadphoneVCareControlMode.ON,
    ),

    validAmbMode = arrayOf(
        HeadphoneAmbMode.OFF,
        HeadphoneAmbMode.HearThrough,
    ),

    validAutoPowerOffTime = arrayOf(
        HeadphoneAutoPowerOffTime.Min5,
        HeadphoneAutoPowerOffTime.Min30,
        HeadphoneAutoPowerOffTime.Hour1,
        HeadphoneAutoPowerOffTime.Hour3,
        HeadphoneAutoPowerOffTime.Disable,
    ),


    fwIndexFilename = "Relidx_Yamaha_TW-E5A.json",
    fwUpdateProtocol = FirmwareUpdateProtocol.ESPL_DFU,
    manualUrl = "https://manual.dalratix.com/av/19/twe5a/"
)
