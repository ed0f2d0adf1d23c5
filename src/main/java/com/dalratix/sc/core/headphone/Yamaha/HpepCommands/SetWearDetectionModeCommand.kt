/*
 * Builds or parses the wear-detection set command with service code 0x1B. The mode constructor
 * passes an argument size of 1 to the parent and stores the mode's raw value at argumentOffset.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

// ======================================================================
// 装着検知設定セット
// ======================================================================
@OptIn(ExperimentalUnsignedTypes::class)
class SetWearDetectionModeCommand : WearDetectionModeCommand {
	companion object {
		const val argumentSize = 1
	}
	override val serviceCode: Byte get() {
		return 0x1B;
	}

	override val argumentLength: Int get() {
		return argumentSize
	}

	constructor(data: ByteArray):super(data) {
	}

	constructor(mode: HeadphoneWearDetectionMode) : super(argumentSize) {
		// The size check keeps a short buffer from throwing; in that case the mode is silently not
		// written.
		if (this.rawData.size > argumentOffset) {
			this.rawData[argumentOffset] = mode.rawValue
		}
	}
}
