package com.dalratix.sc.core.headphone.Models

import com.dalratix.sc.core.headphone.BatteryLevelTable
import com.dalratix.sc.core.headphone.FirmwareUpdateProtocol
import com.dalratix.sc.core.headphone.ModelInfomation
import com.dalratix.sc.core.headphone.ModelType
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAutoPowerOffTime
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneVCareControlMode

import kotlin.Pair

/**
 * Battery rows match EP-ES50A row for row and add a 5 percent step at 3566 that EP-E30A lacks.
 * Rows stay ascending in their first value and end with the Int.MAX_VALUE row at 100. Adds
 * validAmbMode OFF, ANC and HearThrough, which EP-E30A does not set.
 */
val ep_e50a = ModelInfomation(audioPortName = arrayOf("Yamaha EP-E50A"),
		modelType = ModelType.Neckband,
		modelName = "EP-E50A",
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
		validAmbMode = arrayOf(HeadphoneAmbMode.OFF,HeadphoneAmbMode.ANC,HeadphoneAmbMode.HearThrough),
		validAutoPowerOffTime = arrayOf(
				HeadphoneAutoPowerOffTime.Min5,
				HeadphoneAutoPowerOffTime.Min30,
				HeadphoneAutoPowerOffTime.Hour1,
				HeadphoneAutoPowerOffTime.Hour3,
				HeadphoneAutoPowerOffTime.Disable),
		fwIndexFilename = "Relidx_Yamaha_EP-E50A.json",
		fwUpdateProtocol = FirmwareUpdateProtocol.GAIA,
		manualUrl = "https://manual.brand.example/av/19/epe50a/")
