/*
 * Lays out and checks the GAIA frame header in rawData: start byte, version, flags, payload
 * length, vendor ID and command ID, followed by the payload at byte 8. isCommand matches the
 * header against the subclass's vendorID and commandID as bytes arrive. payloadLength,
 * commandLength and isValid depend on that match. The payload-size constructor allocates a zeroed
 * buffer and fills the header through setGaiaFrameData, while subclasses fill the payload.
 */
package com.dalratix.sc.core.headphone.Gaia

import com.dalratix.sc.core.headphone.HeadphoneCommand
import com.dalratix.sc.core.tool.toByte
import com.dalratix.sc.core.tool.toUshort

/**
 * General protocol command frame
 *
 * The following frame is used to send and receive data.
 *
 *              ---------------------------------------------------------------------------------------
 *      Field   |  Start  |  Version  |   Flags   | Payload Length | Vendor ID |  Command ID | PayLoad ...
 *    ----------------------------------------------------------------------------------------------------
 *    Offset    |    0    |     1     |     2     |       3        |     4     |      6      |     8 ...
 *    ----------------------------------------------------------------------------------------------------
 *     Size     |    1    |     1     |     1     |       1        |     2     |      2      | Payload Length
 */
abstract class GaiaCommandBase : HeadphoneCommand {
    companion object {
        val START_BYTE : Byte = 0xff.toByte()
        val VERSION: Byte = 0x01
        val FLAGS: Byte = 0x00

        /*
         * Frame byte offset
         */
        val startByteOffset = 0
        val versionOffset = 1
        val flagsOffset = 2
        val payloadLengthOffset = 3
        val vendorIdOffset = 4
        val commandIdOffset = 6
        /**
         * Also the header length; the payload length byte counts only bytes from here on.
         */
        val payloadOffset = 8
    }

    abstract val vendorID: UShort
    abstract val commandID: UShort

    /**
     * Returns the length byte as unsigned 0 to 255, so byte -56 gives 200. It returns null unless
     * isCommand is true.
     */
    protected val payloadLength : Int? get() {
        val i = isCommand
        return if (i != null && i) {
            if (rawData.size > payloadLengthOffset) {
                val b = rawData.toByte(payloadLengthOffset)
                if (b != null) {
                    b.toInt().and(0xff)
                } else {
                    null
                }
            } else {
                null
            }
        } else {
            null
        }
    }

    /**
     * False when the start byte, vendor ID or command ID differs from this class's values, null
     * while the bytes to tell have not all arrived. True means the header identifies this command.
     */
    override val isCommand: Boolean? get() {
        // Each stage returns null while the bytes it needs have not arrived and false at the first
        // mismatch. For example, 5 bytes starting with 0xff give null at the vendor check, which
        // needs 6.
        if (rawData.size < startByteOffset + 1) return null
        rawData.toByte(startByteOffset).let {
            if(it == null || it != START_BYTE) {
                return false
            }
        }
        if (rawData.size < vendorIdOffset + 2) return null
        rawData.toUshort(vendorIdOffset).let {
            // setGaiaFrameData writes vendorID high byte first, so vendor 10 appears as 0x00 0x0A.
            if (it == null || it != vendorID) {
                return false
            }
        }
        if (rawData.size < commandIdOffset + 2) return null
        rawData.toUshort(commandIdOffset).let {
            if (it == null || it != commandID) {
                return false
            }
        }
        if (rawData.size < payloadOffset) return null
        return true
    }

    /**
     * Total frame size is header plus payload: a length byte of 5 gives 13.
     */
    override val commandLength: Int? get() {
        if (isCommand != true) {
            return null
        }
        return payloadLength?.let {
            payloadOffset + it
        }
    }

    /**
     * True once rawData holds at least the whole frame, with extra trailing bytes allowed. It is
     * false, not null, while the frame is incomplete or the header does not match.
     */
    override val isValid: Boolean get() {
        if (isCommand == true) {
            payloadLength?.let {
                return rawData.size >= payloadOffset + it
            }
        }
        return false
    }

    constructor(data: ByteArray) : super(data)

    /**
     * The buffer is payloadOffset + payloadSize bytes, so all header writes in setGaiaFrameData
     * fit and the payload bytes are left as zero.
     */
    protected constructor(payloadSize: Int) : super(ByteArray(payloadOffset + payloadSize)) {
        setGaiaFrameData(
            payloadLength = payloadSize.toByte()
        )
    }

    /**
     * Runs from the base constructor, so vendorID and commandID are read through the subclass
     * overrides before any subclass fields are set. Getter-only overrides such as GaiaCommand's
     * vendorID already return their values here.
     */
    private fun setGaiaFrameData(
        startByte: Byte = START_BYTE,
        version: Byte = VERSION,
        flags: Byte = FLAGS,
        payloadLength: Byte
    ) {
        if (rawData.size > startByteOffset) {
            rawData[startByteOffset] = startByte
        }
        if (rawData.size > versionOffset) {
            rawData[versionOffset] = version
        }
        if (rawData.size > flagsOffset) {
            rawData[flagsOffset] = flags
        }
        if (rawData.size > payloadLengthOffset) {
            rawData[payloadLengthOffset] = payloadLength
        }

        if (rawData.size > vendorIdOffset + 1) {
            rawData[vendorIdOffset + 0] = (0xff00.and(vendorID.toInt()).shr(8).and(0xff)).toByte()
            rawData[vendorIdOffset + 1] = (0xff.and(vendorID.toInt()).shr(0)).toByte()
        }

        if (rawData.size > commandIdOffset + 1) {
            // Writes the command ID high byte first: 0x4003 becomes 0x40 then 0x03.
            rawData[commandIdOffset + 0] = (0xff00.and(commandID.toInt()).shr(8).and(0xff)).toByte()
            rawData[commandIdOffset + 1] = (0xff.and(commandID.toInt()).shr(0)).toByte()
        }
    }
}
