/*
 * Builds or parses the VCare control set command. The data constructor wraps received bytes, and
 * the mode constructor passes an argument size of 1 to the parent, then stores the mode's raw
 * value as the only argument byte.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

// ======================================================================
// VCare制御設定セット
// ======================================================================
@OptIn(ExperimentalUnsignedTypes::class)
class SetVCareControlCommand : VCareControlCommand {
	companion object {
		const val argumentSize = 1
	}

	override val serviceCode: Byte get() {
		return 0x02;
	}

	override val argumentLength: Int get() {
		return argumentSize
	}

	constructor(data: ByteArray):super(data) {
	}

	constructor(mode: HeadphoneVCareControlMode) : super(argumentSize) {
		// Writes only if the buffer reaches past argumentOffset; otherwise the argument byte is
		// left as the parent set it.
		if (this.rawData.size > argumentOffset) {
			this.rawData[argumentOffset] = mode.rawValue
		}
	}
}
