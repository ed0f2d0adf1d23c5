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
 * Unlike the other neckband entries here, this one gives validEXOptimizerMode
 * OFF and ON. Battery rows ascend in their first value, from 3276 at 0 percent to
 * 4066 at 100. The Int.MAX_VALUE row then carries 100 over every higher value.
 */
val ep_e70a = ModelInfomation(audioPortName = arrayOf("Yamaha EP-E70A"),
		modelType = ModelType.Neckband,
		modelName = "EP-E70A",
		existingChannel = arrayOf(HeadphoneChannel.Right),
		battLevelTable = BatteryLevelTable(arrayOf(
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
		validVCareControlMode = arrayOf(HeadphoneVCareControlMode.OFF,HeadphoneVCareControlMode.ON),
		validAmbMode = arrayOf(HeadphoneAmbMode.OFF,HeadphoneAmbMode.ANC,HeadphoneAmbMode.HearThrough),
		validAutoPowerOffTime = arrayOf(
				HeadphoneAutoPowerOffTime.Min5,
				HeadphoneAutoPowerOffTime.Min30,
				HeadphoneAutoPowerOffTime.Hour1,
				HeadphoneAutoPowerOffTime.Hour3,
				HeadphoneAutoPowerOffTime.Disable),
		validEXOptimizerMode = arrayOf(HeadphoneEXOptimizerMode.OFF,HeadphoneEXOptimizerMode.ON),
		fwIndexFilename = "Relidx_Yamaha_EP-E70A.json",
		fwUpdateProtocol = FirmwareUpdateProtocol.GAIA,
		manualUrl = "https://manual.brand.example/av/19/epe70a/")
