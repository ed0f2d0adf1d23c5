/*
 * Describes the sensing-stop command, with command ID 0x4002, service code 0x15 and no argument
 * bytes. One constructor wraps received data, and the other builds an argument-free command.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

@OptIn(ExperimentalUnsignedTypes::class)
class StopSensingCommand : HpepCommand {
	companion object {
		const val argumentSize = 0
	}
	override val commandID: UShort get() {
		return 0x4002u
	}
	override val serviceCode: Byte get() {
		return 0x15;
	}

	override val argumentLength: Int get() {
		return argumentSize
	}

	constructor(data: ByteArray):super(data) {
	}

	constructor() : super(argumentSize) {
	}
}
