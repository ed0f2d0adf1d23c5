package com.dalratix.sc.core.headphone.Models

import com.dalratix.sc.core.headphone.BatteryLevelTable
import com.dalratix.sc.core.headphone.FirmwareUpdateProtocol
import com.dalratix.sc.core.headphone.ModelInfomation
import com.dalratix.sc.core.headphone.ModelType
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbientSoundMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAutoPowerOffTime
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneVCareControlMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneWearDetectionMode

/**
 * TW-ES5A settings. Battery rows rise from 3095 (0%) to 4120 (100%), and the Int.MAX_VALUE row
 * keeps higher readings at 100%. Ambient control is given through validAmbientSoundMode, not
 * validAmbMode, which keeps its default. Wear detection is given by the OFF and ON
 * validWearDetectionMode values.
 */
internal val tw_es5a = ModelInfomation(
    audioPortName = arrayOf("Yamaha TW-ES5A", "Yamaha TW-ES5A R", "Yamaha TW-ES5A L"),
    modelType = ModelType.Separate,
    modelName = "TW-ES5A",
    existingChannel = arrayOf(HeadphoneChannel.Left, HeadphoneChannel.Right),
    battLevelTable = BatteryLevelTable(
        arrayOf(
            Pair(3095, 0f),
            Pair(3653, 10f),
            Pair(3711, 20f),
            Pair(3740, 30f),
            Pair(3761, 40f),
            Pair(3791, 50f),
            Pair(3832, 60f),
            Pair(3896, 70f),
            Pair(3950, 80f),
            Pair(4039, 90f),
            Pair(4120, 100f),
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

    // AmbSound 関連
    validAmbientSoundMode = arrayOf(
        HeadphoneAmbientSoundMode.OFF,
        HeadphoneAmbientSoundMode.AmbientSound,
    ),

    // WearDetection 関連
    validWearDetectionMode = arrayOf(
        HeadphoneWearDetectionMode.OFF,
        HeadphoneWearDetectionMode.ON,
    ),

    fwIndexFilename = "Relidx_Yamaha_TW-ES5A.json",
    fwUpdateProtocol = FirmwareUpdateProtocol.ESPL_DFU,
    manualUrl = "https://manual.dalratix.com/av/20/twes5a/"
)
