package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand
import com.dalratix.sc.core.tool.toByte
import kotlin.reflect.typeOf

/**
 * Request to read bytes at an AdauAddress. The service code picks the read size, and the two
 * argument bytes hold the address with the high byte first. The expected reply type is
 * SendAdauBytes.
 */
class GetAdauBytes : HpepCommand {
    /**
     * Read back from the packet itself, so the header stamping in the base constructor leaves this
     * byte as it is.
     */
    protected override val serviceCode: Byte
        get() = this.rawData[serviceCodeOffset]

    protected override val argumentLength: Int get() = argumentSize
    override val responseCommandType = typeOf<SendAdauBytes>()

    public constructor(data: ByteArray) : super(data)
    public constructor(addr: AdauAddress, size: Int) : super(argumentSize) {
        rawData[serviceCodeOffset] = when (size) {
            1 -> 0x81.toByte()
            4 -> 0x83.toByte()
            else -> 0xFF.toByte()
        }

        rawData[argumentOffset + 0] = addr.addrHigh.toByte()
        rawData[argumentOffset + 1] = addr.addrLow.toByte()
    }

    /**
     * Accepts either read code, because the expected code depends on the packet rather than being
     * fixed.
     */
    override fun isValidServiceCode(): Boolean {
        val commandCode = rawData.toByte(serviceCodeOffset)

        return (commandCode == 0x81.toByte()) ||
               (commandCode == 0x83.toByte())
    }

    val addr: AdauAddress? get() {
        // Returns null when the data is too short to hold both address bytes.
        if (rawData.size < argumentOffset + AdauAddress.length) return null

        return AdauAddress.fromValue(
            rawData[argumentOffset + 0].toUByte(),
            rawData[argumentOffset + 1].toUByte()
        )
    }

    companion object {
        const val argumentSize: Int = 2
    }
}
