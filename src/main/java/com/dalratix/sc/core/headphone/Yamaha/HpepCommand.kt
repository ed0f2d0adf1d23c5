/*
 * Builds and checks vendor-specific packets carried in the payload of a Gaia command. The payload
 * starts with three header bytes (event code, protocol version, service code), followed by
 * arguments that each subclass defines. The building constructor sizes the payload and stamps the
 * header through setHpepCommandInfo, while the parsing constructor wraps bytes that were received.
 * isCommand first applies the base check and then requires the event code, the service code and
 * the length byte to match this subclass.
 */
package com.dalratix.sc.core.headphone.Yamaha

import com.dalratix.sc.core.headphone.Gaia.GaiaCommandBase
import com.dalratix.sc.core.tool.toByte

abstract class HpepCommand : GaiaCommandBase {
    companion object {
        val eventCodeOffset: Int = GaiaCommandBase.payloadOffset
        val protocolVersionOffset: Int = eventCodeOffset + 1
        val serviceCodeOffset: Int = protocolVersionOffset + 1
        /**
         * Arguments start three bytes after the payload start, so the payload length is 3 plus the
         * argument count.
         */
        val argumentOffset: Int = serviceCodeOffset + 1
    }

    override val vendorID: UShort get() = 1177U
    override val commandID: UShort get() = 0x4003U
    protected val eventCode: Byte = 11
    protected var protocolVersion: Byte = 0x00
        private set
    protected abstract val serviceCode: Byte
    protected abstract val argumentLength: Int

    constructor(data: ByteArray) : super(data)
    /**
     * The payload size is 3 plus argumentSize; for example, 2 argument bytes give a payload of 5.
     */
    protected constructor(argumentSize: Int) : super(argumentOffset - eventCodeOffset + argumentSize) {
        setHpepCommandInfo()
    }

    open fun isValidEventCode(): Boolean {
        return this.rawData.toByte(eventCodeOffset) == this.eventCode
    }

    open fun isValidServiceCode(): Boolean {
        return this.rawData.toByte(serviceCodeOffset) == this.serviceCode
    }

    open fun isValidArgumentLength(): Boolean {
        // The length byte must equal 3 plus argumentLength; for example, 5 when argumentLength is
        // 2.
        return this.rawData.toByte(payloadLengthOffset) == (argumentOffset - eventCodeOffset + argumentLength).toByte()
    }

    override val isCommand: Boolean?
        get() {
            super.isCommand?.also {
                if (!it) {
                    return false
                }
                // Null means undecided: the data is too short to hold the header, so the bytes
                // cannot be compared yet.
                if (rawData.size <= serviceCodeOffset) {
                    return null
                }

                return isValidEventCode() &&
                        isValidServiceCode() &&
                        isValidArgumentLength()
            }
            return null
        }

    val arguments: ByteArray get() {
        return rawData.copyOfRange(argumentOffset, argumentOffset + argumentLength)
    }

    protected fun setHpepCommandInfo() {
        // Each write is guarded, so a short buffer gets as much of the header as fits.
        if (rawData.size > eventCodeOffset) {
            rawData[eventCodeOffset] = this.eventCode
        }
        if (rawData.size > protocolVersionOffset) {
            rawData[protocolVersionOffset] = this.protocolVersion
        }
        if (rawData.size > serviceCodeOffset) {
            rawData[serviceCodeOffset] = this.serviceCode
        }
    }
}
