/*
 * Reads a GAIA event notification with command ID 0x4003. The first payload byte names the event
 * type, and the remaining payload bytes are the event data.
 */
package com.dalratix.sc.core.headphone.Gaia

import com.dalratix.sc.core.tool.toByte

class CommandEventNotification(data : ByteArray) : GaiaCommand(data) {
    override val commandID: UShort
        get() = 0x4003u

    val eventType : GaiaNotificationEventType? get() {
        if (!isValid) return null
        payloadOffset.let {
            val b = rawData.toByte(it)
            if(b != null) {
                return GaiaNotificationEventType.values().firstOrNull { t -> t.rawValue == b }
            }
            return null

        }
    }

    val eventData : ByteArray? get() {
        if(eventType == null) return null
        val length = payloadLength ?: return null
        // For a payload length byte of 3, this copies frame bytes 9 and 10, skipping the event
        // type byte at 8.
        return rawData.copyOfRange(payloadOffset + 1, payloadOffset + length)
    }
}
