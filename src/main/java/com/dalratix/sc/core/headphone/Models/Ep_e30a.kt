/*
 * Declares one top-level ModelInfomation value for the EP-E30A neckband. It gives one audio port
 * name, the Right channel only, a battery table, the V-Care and auto power-off options it accepts,
 * and its firmware index file with the GAIA update protocol.
 */
package com.dalratix.sc.core.headphone.Models

import com.dalratix.sc.core.headphone.BatteryLevelTable
import com.dalratix.sc.core.headphone.FirmwareUpdateProtocol
import com.dalratix.sc.core.headphone.ModelInfomation
import com.dalratix.sc.core.headphone.ModelType
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAutoPowerOffTime
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneVCareControlMode

import kotlin.Pair

/**
 * Battery rows ascend in their first value, from 3210 at 0 percent to 4090 at 100. The
 * Int.MAX_VALUE row keeps every higher value at 100. Unlike EP-E50A, the table has no 5 percent
 * step, and the entry sets no validAmbMode.
 */
val ep_e30a = ModelInfomation(audioPortName = arrayOf("Yamaha EP-E30A"),
			modelType = ModelType.Neckband,
			modelName = "EP-E30A",
			existingChannel = arrayOf(HeadphoneChannel.Right),
			battLevelTable = BatteryLevelTable(arrayOf(
				Pair(3210, 0f),
				Pair(3670, 10f),
				Pair(3720, 20f),
				Pair(3760, 30f),
				Pair(3780, 40f),
				Pair(3820, 50f),
				Pair(3880, 60f),
				Pair(3919, 70f),
				Pair(3965, 80f),
				Pair(4017, 90f),
				Pair(4090, 100f),
				Pair(Int.MAX_VALUE, 100f)
			)),
			validVCareControlMode = arrayOf(HeadphoneVCareControlMode.OFF,HeadphoneVCareControlMode.ON),
			validAutoPowerOffTime = arrayOf(
				HeadphoneAutoPowerOffTime.Min5,
				HeadphoneAutoPowerOffTime.Min30,
				HeadphoneAutoPowerOffTime.Hour1,
				HeadphoneAutoPowerOffTime.Hour3,
				HeadphoneAutoPowerOffTime.Disable),
			fwIndexFilename = "Relidx_Yamaha_EP-E30A.json",
			fwUpdateProtocol = FirmwareUpdateProtocol.GAIA,
			manualUrl = "https://manual.brand.example/av/19/epe30a/")
