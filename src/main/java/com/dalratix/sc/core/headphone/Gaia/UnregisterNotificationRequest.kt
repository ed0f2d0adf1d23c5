/*
 * Builds or parses a notification unregistration request whose payload is one event type byte
 * followed by any extra data bytes.
 */
package com.dalratix.sc.core.headphone.Gaia

class UnregisterNotificationRequest : GaiaCommand {
    override val commandID: UShort
        get() = 0x4002u

    constructor(data: ByteArray) : super(data)
    /**
     * Requests a payload of the extra data length plus one byte for the event type.
     */
    constructor(type: GaiaNotificationEventType, data: ByteArray? = null) : super((data?.size ?: 0) + 1) {
        if (rawData.size <= payloadOffset) return
        rawData[payloadOffset] = type.rawValue
        if (data == null) return
        // Extra data follows the event type byte.
        for (i in data.indices) rawData[payloadOffset + 1 + i] = data[i]
    }
}
