/*
 * Null-tolerant readers for ByteArray plus a hex dump helper. Each reader returns null for a null
 * array, and dump returns an empty string.
 */
package com.dalratix.sc.core.tool

import java.nio.ByteBuffer

import kotlin.math.min

// ******************************
//  ByteArray型の拡張
// ******************************
fun ByteArray?.toByte(offset: Int = 0) : Byte? {
	if ((this != null) && (this.size > offset)) {
		return this[offset]
	}
	return null
}

/**
 * Reads big-endian, ByteBuffer's default order. There is no size check, so an offset beyond size-2
 * makes getShort throw IndexOutOfBoundsException.
 */
fun ByteArray?.toShort(offset: Int = 0) : Short? {
	if (this != null) {
		return ByteBuffer.wrap(this).getShort(offset)
	}
	return null
}

/**
 * Big-endian: bytes 0x12, 0x34 give (0x12 shl 8) or 0x34 = 0x1234. Masking with 0xFF stops a
 * negative byte from setting high bits.
 */
@OptIn(ExperimentalUnsignedTypes::class)
fun ByteArray?.toUshort(offset: Int = 0) : UShort? {
	if ((this != null) && (this.size > offset + 1)) {
		var result: Int = 0
		for (index in 0 until 2) {
			result = (result shl 8) or (this[offset + index].toInt() and 0xFF)
		}
		return result.toUShort()
	}
	return null
}

fun ByteArray?.toInt(offset: Int = 0) : Int? {
	if (this != null) {
		return ByteBuffer.wrap(this).getInt(offset)
	}
	return null
}

fun ByteArray?.toFloat(offset: Int = 0) : Float? {
	if (this != null) {
		return ByteBuffer.wrap(this).getFloat(offset)
	}
	return null
}

/**
 * A negative size dumps the whole array. Each byte becomes two lowercase hex digits and a space,
 * so [1, -1] gives "01 ff ".
 */
fun ByteArray?.dump(size: Int = -1): String {
	var result = ""
	if (this != null) {
		val resultSize = if (size < 0) { this.size } else { min(size, this.size) }
		for (index in 0 until resultSize) {
			val str = "%02x ".format(this[index])
			result += str
		}
	}
	return result
}
