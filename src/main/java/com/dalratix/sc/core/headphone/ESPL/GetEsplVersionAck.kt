/*
 * Parses the ESPL version reply, whose payload starts at byte 3 with the protocol revision and the
 * local device ID. Two ten-byte device blocks follow, left at byte 5 and right at byte 15. Any
 * block with a missing or out-of-range field comes back as null.
 */
package com.dalratix.sc.core.headphone.ESPL

import com.dalratix.sc.core.tool.toByte

class GetEsplVersionAck(data : ByteArray) : EsplCommand(data) {
    override val commandId: Byte get() = GetEsplVersionRequest.ID

    override val payloadOffset: Int? get() = 3

    val protocolRevision: Byte? get() =
        payloadOffset?.let { rawData.toByte(it) }

    val localDeviceID: EsplLocalDeviceID get() =
        payloadOffset?.let { rawData.toByte(it+1) }?.let {
            // A missing byte or one that matches no rawValue gives Unknown, not null.
            rawId -> EsplLocalDeviceID.values().firstOrNull { it.rawValue == rawId }
        } ?: EsplLocalDeviceID.Unknown

    /**
     * Reads the byte as two decimal digits, one per nibble: 0x23 gives 23, while 0x2A has a low
     * nibble of 10 and gives null.
     */
    private fun byte2Version(b : Byte) : Byte? {
        val lower = b.toInt() and 0x0f
        val upper = (b.toInt() and 0xf0).shr(4)
        if(lower in 0..9 && upper in 0..9) {
            return ((upper * 10) + lower).toByte()
        }
        return null
    }

    private fun byte2Percent(b: Byte) : Byte? {
        if(b in 0..100) {
            return b
        }
        return null
    }

    /**
     * A block holds three version bytes, one battery byte and a six-byte Bluetooth address, and
     * the first bad or missing field ends the parse.
     */
    private fun deviceInfoFromArray(bytes: ByteArray, offset: Int) : EsplDeviceInfo? {

        val verMajor = if(offset < bytes.size) byte2Version(bytes[offset]) else null
        if(verMajor == null) return null

        val verMinor = if(offset + 1 < bytes.size) byte2Version(bytes[offset + 1]) else null
        if(verMinor == null) return null

        val verTest = if(offset + 2 < bytes.size) byte2Version(bytes[offset + 2]) else null
        if(verTest == null) return null

        val batteryLevel = if(offset + 3 < bytes.size) byte2Percent(bytes[offset + 3]) else null
        if(batteryLevel == null) return null

        val bluetoothAddress = if(offset + 4 + 6 <= bytes.size) bytes.copyOfRange(offset + 4, offset + 4 + 6) else null
        if(bluetoothAddress == null) return null

        return EsplDeviceInfo(verMajor, verMinor, verTest, batteryLevel, bluetoothAddress)
    }

    val deviceInfo : Map<EsplLocalDeviceID, EsplDeviceInfo?> get() {
        val result = mutableMapOf<EsplLocalDeviceID, EsplDeviceInfo?>(
            Pair(EsplLocalDeviceID.Left, null),
            Pair(EsplLocalDeviceID.Right, null),
        )
        val offset = payloadOffset ?: return result

        // Left takes bytes 5 to 14 and Right bytes 15 to 24, so both decode only from at least 25
        // bytes. Both keys are always present, even with null values.
        result[EsplLocalDeviceID.Left] = deviceInfoFromArray(rawData, offset+2)
        result[EsplLocalDeviceID.Right] = deviceInfoFromArray(rawData, offset+12)
        return result
    }
}
