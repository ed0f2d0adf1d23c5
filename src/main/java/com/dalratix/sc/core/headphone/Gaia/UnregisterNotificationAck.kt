/*
 * Recognises the acknowledgement that answers a notification unregistration request.
 */
package com.dalratix.sc.core.headphone.Gaia

class UnregisterNotificationAck(data: ByteArray) : GaiaAck(data) {
    override val commandID: UShort
        get() = 0xC002u
}
