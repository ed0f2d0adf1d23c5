/*
 * Builds an outgoing GAIA ack whose payload is the status byte followed by the optional payload
 * bytes. A payloadLength byte of 1 plus the payload size is set by the superclass constructor.
 */
package com.dalratix.sc.core.headphone.Gaia

/**
 * General ACK Frame
 *
 *                  ---------------------------------------------------------
 *          Field   | Vendor ID | Command ID |   Ack Status   |  Payload   |
 *        ----------|--------------------------------------------------------
 *         Offset   |    4      |     6      |        8       |   9 ...
 *        ----------|--------------------------------------------------------
 *         Size     |    2      |     2      |        1       | Length - 1
 *        --------------------------------------------------------------------
 */
class CommonSendAck(
    override val commandID: UShort,
    status: GaiaAckStatus,
    payload: ByteArray? = null) : GaiaAck(1 + (payload?.size ?: 0)) {
        /**
         * The superclass constructor writes the header before this class's commandID property is
         * assigned, so the command ID bytes are written again here, high byte first.
         */
        init {
            if (rawData.size > commandIdOffset + 1) {
                rawData[commandIdOffset + 0] = (0xff00.and(commandID.toInt()).shr(8).and(0xff)).toByte()
                rawData[commandIdOffset + 1] = (0xff.and(commandID.toInt()).shr(0)).toByte()
            }

            if (rawData.size > payloadOffset) {
                // The status goes at offset 8 and the payload from 9, so SUCCESS with a two-byte
                // payload gives an 11-byte frame.
                rawData[payloadOffset] = status.rawValue
                if (payload != null) {
                    // payload follows the ack status byte
                    for(i in payload.indices) {
                        rawData[payloadOffset + 1 + i] = payload[i]
                    }
                }
            }
        }
    }
