/*
 * Lists the GAIA ack status codes with the byte found at the ack status position. NOT_STATUS uses
 * -1, which is byte 0xff.
 */
package com.dalratix.sc.core.headphone.Gaia

enum class GaiaAckStatus(val rawValue: Byte) {
    // MARK: -  GAIA Ack Status
    NOT_STATUS(-1),
    SUCCESS(0x00),
    NOT_SUPPORTED(0x01),
    NOT_AUTHENTICATED(0x02),
    INSUFFICIENT_RESOURCES(0x03),
    AUTHENTICATING(0x04),
    INVALID_PARAMETER(0x05),
    INCORRECT_STATE(0x06),
    IN_PROGRESS(0x07)
}
