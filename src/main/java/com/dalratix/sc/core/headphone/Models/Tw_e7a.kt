/*
 * Describes one earbud pair as a ModelInfomation record. The record holds its port names,
 * channels, a battery lookup table, the setting values the model accepts, and the protocol its
 * firmware updates use.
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
 * The battery rows match those of tw_e5a, from 3000 at 0 to 4050 at 100, but they are written out
 * again rather than shared, so a change to one table does not reach the other. validAmbMode adds
 * ANC to OFF and HearThrough. Firmware updates use GAIA rather than ESPL_DFU, and
 * hasBDAddressNotification keeps its default.
 */
internal val tw_e7a = ModelInfomation(
    audioPortName = arrayOf("Yamaha TW-E7A", "Yamaha TW-E7A R", "Yamaha TW-E7A L"),
    modelType = ModelType.Separate,
    modelName = "TW-E7A",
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

    fwIndexFilename = "Relidx_Yamaha_TW-E7A.json",
    fwUpdateProtocol = FirmwareUpdateProtocol.GAIA,
    manualUrl = "https://manual.dalratix.com/av/19/twe7a/"
)
