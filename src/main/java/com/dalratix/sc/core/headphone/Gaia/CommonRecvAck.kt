package com.dalratix.sc.core.headphone.Gaia

import com.dalratix.sc.core.tool.toUshort

/**
 * General ACK Frame
 *
 * The ACK bit (0x8000) is set in the command ID.
 *
 *                  ---------------------------------------------------------
 *          Field   | Vendor ID | Command ID |   Ack Status   |  Payload   |
 *        ----------|--------------------------------------------------------
 *         Offset   |    4      |     6      |        8       |   9 ...
 *        ----------|--------------------------------------------------------
 *         Size     |    2      |     2      |        1       | Length - 1
 *        --------------------------------------------------------------------
*/

class CommonRecvAck(data: ByteArray) : GaiaAck(data) {
    /**
     * The vendor ID is read from the frame instead of the fixed 10. It is 0xffff when the frame is
     * too short.
     */
    override val vendorID: UShort get() = rawData.toUshort(vendorIdOffset) ?: 0xffffu
    override val commandID: UShort get() {
        val id = rawData.toUshort(commandIdOffset) ?: 0xffffu
        // The ACK bit is always forced, so 0x0003 read from the frame reports 0x8003.
        return (0x8000u or id.toUInt()).toUShort()
    }

}
