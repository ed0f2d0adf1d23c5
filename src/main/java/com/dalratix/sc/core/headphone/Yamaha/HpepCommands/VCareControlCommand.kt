/*
 * Base for the VCare control commands, which reads the single argument byte back as a
 * HeadphoneVCareControlMode.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

abstract class VCareControlCommand : HpepCommand {
	protected constructor(data: ByteArray) : super(data) {
	}

	protected constructor(argumentSize: Int) : super(argumentSize) {
	}

	/**
	 * Compares the byte at argumentOffset with each enum rawValue in declaration order. Invalid
	 * data, a buffer too short or a byte that matches no value all yield Unknown.
	 */
	val mode: HeadphoneVCareControlMode get() {
		if (isValid && (this.rawData.size > argumentOffset)) {
			for (mode in HeadphoneVCareControlMode.values()) {
				if (mode.rawValue == this.rawData[argumentOffset]) {
					return mode
				}
			}
		}
		return HeadphoneVCareControlMode.Unknown
	}
}
