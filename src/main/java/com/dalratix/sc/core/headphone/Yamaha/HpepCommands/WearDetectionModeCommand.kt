/*
 * Base for the wear-detection commands, which reads the single argument byte back as a
 * HeadphoneWearDetectionMode.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

abstract class WearDetectionModeCommand : HpepCommand {
	protected constructor(data: ByteArray) : super(data) {
	}

	protected constructor(argumentSize: Int) : super(argumentSize) {
	}

	/**
	 * Linear search over the enum values; the first rawValue equal to the argument byte wins.
	 * Invalid, short or unmatched data gives Unknown.
	 */
	val mode: HeadphoneWearDetectionMode get() {
		if (isValid && (this.rawData.size > argumentOffset)) {
			for (mode in HeadphoneWearDetectionMode.values()) {
				if (mode.rawValue == this.rawData[argumentOffset]) {
					return mode
				}
			}
		}
		return HeadphoneWearDetectionMode.Unknown
	}
}
