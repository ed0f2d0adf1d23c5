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

import kotlin.Pair

/**
 * Sets validAmbientSoundMode OFF, AmbientSound and TalkThrough, where
 * EP-E50A and EP-E70A use validAmbMode instead. It is also the one entry here with
 * validWearDetectionMode. The battery table matches EP-E50A row for row, so changing one table
 * alone makes the two models report different percentages for the same reading.
 */
val ep_es50a = ModelInfomation(audioPortName = arrayOf("Yamaha EP-ES50A"),
		modelType = ModelType.Neckband,
		modelName = "EP-ES50A",
		existingChannel = arrayOf(HeadphoneChannel.Right),
		battLevelTable = BatteryLevelTable(arrayOf(
				Pair(3200, 0f),
				Pair(3566, 5f),
				Pair(3634, 10f),
				Pair(3699, 20f),
				Pair(3730, 30f),
				Pair(3751, 40f),
				Pair(3780, 50f),
				Pair(3826, 60f),
				Pair(3870, 70f),
				Pair(3920, 80f),
				Pair(3980, 90f),
				Pair(4060, 100f),
				Pair(Int.MAX_VALUE, 100f)
		)),
		validVCareControlMode = arrayOf(HeadphoneVCareControlMode.OFF,HeadphoneVCareControlMode.ON),
		validAmbientSoundMode = arrayOf(HeadphoneAmbientSoundMode.OFF,HeadphoneAmbientSoundMode.AmbientSound,HeadphoneAmbientSoundMode.TalkThrough),
		validAutoPowerOffTime = arrayOf(
				HeadphoneAutoPowerOffTime.Min5,
				HeadphoneAutoPowerOffTime.Min30,
				HeadphoneAutoPowerOffTime.Hour1,
				HeadphoneAutoPowerOffTime.Hour3,
				HeadphoneAutoPowerOffTime.Disable),
		validWearDetectionMode = arrayOf(HeadphoneWearDetectionMode.OFF,HeadphoneWearDetectionMode.ON),
		fwIndexFilename = "Relidx_Yamaha_EP-ES50A.json",
		fwUpdateProtocol = FirmwareUpdateProtocol.GAIA,
		manualUrl = "https://manual.brand.example/av/19/epes50a/")
