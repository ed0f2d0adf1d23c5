/*
 * Declares the ModelInfomation records for two earbud variants as top-level values. tw_e3b spells
 * out every setting, and tw_e3by copies most of them from it, changing only its port names, model
 * name and firmware index file.
 */
package com.dalratix.sc.core.headphone.Models

import com.dalratix.sc.core.headphone.BatteryLevelTable
import com.dalratix.sc.core.headphone.FirmwareUpdateProtocol
import com.dalratix.sc.core.headphone.ModelInfomation
import com.dalratix.sc.core.headphone.ModelType
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAutoPowerOffTime
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneVCareControlMode

/**
 * The three audioPortName entries cover the pair and its R and L sides, matching the Separate type
 * and the two channels. Battery rows climb from 3080 at 0 to 4030 at 100, and the Int.MAX_VALUE
 * row pairs any larger reading with 100 as well. validAmbMode is not passed, so it keeps the
 * ModelInfomation default. hasBDAddressNotification is set to true here.
 */
internal val tw_e3b = ModelInfomation(
    audioPortName = arrayOf("Yamaha TW-E3B", "Yamaha TW-E3B R", "Yamaha TW-E3B L"),
    modelType = ModelType.Separate,
    modelName = "TW-E3B",
    existingChannel = arrayOf(HeadphoneChannel.Left, HeadphoneChannel.Right),
    battLevelTable = BatteryLevelTable(
        arrayOf(
            Pair(3080, 0f),
            Pair(3650, 10f),
            Pair(3700, 20f),
            Pair(3730, 30f),
            Pair(3750, 40f),
            Pair(3780, 50f),
            Pair(3820, 60f),
            Pair(3870, 70f),
            Pair(3910, 80f),
            Pair(3960, 90f),
            Pair(4030, 100f),
            Pair(Int.MAX_VALUE, 100f),
        )
    ),
    hasBDAddressNotification = true,

    validVCareControlMode = arrayOf(
        HeadphoneVCareControlMode.OFF,
        HeadphoneVCareControlMode.ON,
    ),

    validAutoPowerOffTime = arrayOf(
        HeadphoneAutoPowerOffTime.Min5,
        HeadphoneAutoPowerOffTime.Min30,
        HeadphoneAutoPowerOffTime.Hour1,
        HeadphoneAutoPowerOffTime.Hour3,
        HeadphoneAutoPowerOffTime.Disable,
    ),


    fwIndexFilename = "Relidx_Yamaha_TW-E3B.json",
    fwUpdateProtocol = FirmwareUpdateProtocol.ESPL_DFU,
    manualUrl = "https://manual.dalratix.com/av/20/twe3b/"
)

/**
 * Reads its shared fields from tw_e3b. Top-level properties in one file are initialized in the
 * order written, so tw_e3b must stay above this declaration; if it were moved below, these reads
 * would see values that are not yet initialized. validAmbMode is left at its default here too, as
 * in tw_e3b.
 */
internal val tw_e3by = ModelInfomation(
    audioPortName = arrayOf("Yamaha TW-E3BY", "Yamaha TW-E3BY R", "Yamaha TW-E3BY L"),
    modelType = tw_e3b.modelType,
    modelName = "TW-E3BY",
    existingChannel = tw_e3b.existingChannel,
    battLevelTable = tw_e3b.battLevelTable,
    hasBDAddressNotification = tw_e3b.hasBDAddressNotification,
    validVCareControlMode = tw_e3b.validVCareControlMode,
    validAutoPowerOffTime = tw_e3b.validAutoPowerOffTime,

    fwIndexFilename = "Relidx_Yamaha_TW-E3BY.json",
    fwUpdateProtocol = tw_e3b.fwUpdateProtocol,
    manualUrl = tw_e3b.manualUrl,
)
