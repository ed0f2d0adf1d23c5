/*
 * Declares one top-level ModelInfomation value for the TW-E3A. It is the only Separate entry here,
 * so it lists both Left and Right channels and three audio port names: one plain name and one per
 * side.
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
 * Unlike the neckband entries, validAutoPowerOffTime leaves out Disable, and firmware goes through
 * ESPL_DFU rather than GAIA. Battery rows ascend from 3320 at 0 percent to 4030 at 100, and the
 * Int.MAX_VALUE row closes the table.
 */
val tw_e3a = ModelInfomation(audioPortName = arrayOf("Yamaha TW-E3A","Yamaha TW-E3A R","Yamaha TW-E3A L"),
		modelType = ModelType.Separate,
		modelName = "TW-E3A",
		existingChannel = arrayOf(HeadphoneChannel.Left,HeadphoneChannel.Right),
		battLevelTable = BatteryLevelTable(arrayOf(
				Pair(3320, 0f),
				Pair(3650, 10f),
				Pair(3700, 20f),
				Pair(3730, 30f),
				Pair(3750, 40f),
				Pair(3780, 50f),
				Pair(3820, 60f),
				Pair(3858, 70f),
				Pair(3886, 80f),
				Pair(3936, 90f),
				Pair(4030, 100f),
				Pair(Int.MAX_VALUE, 100f)
		)),
		validVCareControlMode = arrayOf(HeadphoneVCareControlMode.OFF,HeadphoneVCareControlMode.ON),
		validAutoPowerOffTime = arrayOf(
				HeadphoneAutoPowerOffTime.Min5,
				HeadphoneAutoPowerOffTime.Min30,
				HeadphoneAutoPowerOffTime.Hour1,
				HeadphoneAutoPowerOffTime.Hour3),
		fwIndexFilename = "Relidx_Yamaha_TW-E3A.json",
		fwUpdateProtocol = FirmwareUpdateProtocol.ESPL_DFU,
		manualUrl = "https://manual.brand.example/av/19/twe3a/")
