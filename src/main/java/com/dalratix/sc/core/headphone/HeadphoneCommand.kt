/*
 * Wraps raw bytes as a headphone command. Subclasses override the open properties, and packet
 * returns bytes only when isValid and commandLength fit rawData.
 */
package com.dalratix.sc.core.headphone

import kotlin.reflect.KType

abstract class HeadphoneCommand(val rawData: ByteArray) {
    open val commandLength: Int? = null
    open val isCommand: Boolean? = null
    open val isValid: Boolean = false
    open val responseCommandType: KType? = null

    val packet: ByteArray? get() {
        if (!isValid) return null

        val commandLength = commandLength
        if (commandLength != null) {
            if (commandLength <= 0) return null
            if (commandLength > rawData.size) return null
            // For example, commandLength 4 over 6 raw bytes yields a copy of the first 4 bytes,
            // while a length of 7 yields null.
            if (commandLength < rawData.size) return rawData.copyOfRange(0, commandLength)
            return rawData
        }
        return null
    }
}
