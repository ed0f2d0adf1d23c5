/*
 * Recognises the acknowledgement that answers a notification registration request.
 */
package com.dalratix.sc.core.headphone.Gaia

class RegisterNotificationAck(data: ByteArray) : GaiaAck(data) {
    override val commandID: UShort
        get() = 0xC001u
}
