package com.dalratix.sc.core.headphone.Models

import com.dalratix.sc.core.headphone.BatteryLevelTable
import com.dalratix.sc.core.headphone.FirmwareUpdateProtocol
import com.dalratix.sc.core.headphone.ModelInfomation
import com.dalratix.sc.core.headphone.ModelType
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAutoPowerOffTime
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneEXOptimizerMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneVCareControlMode

import kotlin.Pair

/**
 * Unlike the other neckband entries here, this one sets supportEXEffect and gives exEffectValues
 * OFF and ON alongside it. Battery rows ascend in their first value, from 3276 at 0 percent to
 * 4066 at 100. The Int.MAX_VALUE row then carries 100 over every higher value.
 */
val ep_e70a = ModelInfomation(creatingDeviceNameArray = arrayOf("Yamaha EP-E70A"),
		modelType = ModelType.Neckband,
		modelName = "EP-E70A",
		channels = arrayOf(HeadphoneChannel.Right),
		batteryLevelTable = BatteryLevelTable(arrayOf(
				Pair(3276, 0f),
				Pair(3670, 10f),
				Pair(3713, 20f),
				Pair(3747, 30f),
				Pair(3764, 40f),
				Pair(3784, 50f),
				Pair(3815, 60f),
				Pair(3875, 70f),
				Pair(3931, 80f),
				Pair(3981, 90f),
				Pair(4066, 100f),
				Pair(Int.MAX_VALUE, 100f)
		)),
		supportEXEffect = true,
		vCareControlModeValues = arrayOf(HeadphoneVCareControlMode.OFF,HeadphoneVCareControlMode.ON),
		ambModeValues = arrayOf(HeadphoneAmbMode.OFF,HeadphoneAmbMode.ANC,HeadphoneAmbMode.HearThrough),
		autoPowerOffTimeValues = arrayOf(
				HeadphoneAutoPowerOffTime.Min5,
				HeadphoneAutoPowerOffTime.Min30,
				HeadphoneAutoPowerOffTime.Hour1,
				HeadphoneAutoPowerOffTime.Hour3,
				HeadphoneAutoPowerOffTime.Disable),
		exEffectValues = arrayOf(HeadphoneEXOptimizerMode.OFF,HeadphoneEXOptimizerMode.ON),
		relidxFileName = "Relidx_Yamaha_EP-E70A.json",
		firmwareUpdateProtocol = FirmwareUpdateProtocol.GAIA,
		ownersManualURL = "https://manual.brand.example/av/19/epe70a/")
