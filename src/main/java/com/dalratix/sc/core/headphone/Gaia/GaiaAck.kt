package com.dalratix.sc.core.headphone.Gaia

import com.dalratix.sc.core.tool.toByte
import com.dalratix.sc.core.tool.toUshort

abstract class GaiaAck : GaiaCommand {

    /**
     * Frame
     * In an ACK frame the command ID (offset 6) has the ACK bit 0x8000 set,
     * the ack status is at offset 8 and the payload follows it.
     *
     * ------------------------------------------------------------------
     * Field        |  AckStatus      |  Payload ...
     * ------------------------------------------------------------------
     * Offset       |    8            |    9 ...
     * ------------------------------------------------------------------
     * Size         |    1            |    PayLoadLength - 1(AckStatusLength)
     * ------------------------------------------------------------------
     */

    constructor(data: ByteArray) : super(data)

    /**
     * payloadSize includes the one-byte ack status.
     */
    protected constructor(payloadSize: Int) : super(payloadSize)


    /// returns the AckStatus enum from the ack frame.
    val ackStatus: GaiaAckStatus? get() {
        val id = rawData.toUshort(commandIdOffset)
        // The status is read only when the ACK bit 0x8000 is set. Otherwise, or when the byte is
        // missing or unknown, the result is null.
        if (id != null && 0x8000 and id.toInt() != 0) {
            val b = rawData.toByte(payloadOffset)
            if (b != null) {
                return GaiaAckStatus.values().firstOrNull { it.rawValue == b }
            }
        }
        return null
    }

}
