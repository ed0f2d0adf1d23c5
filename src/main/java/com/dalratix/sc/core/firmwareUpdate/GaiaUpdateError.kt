/*
 * Error that carries a coded reason for a firmware update failure plus an optional detail value,
 * and builds its message from both.
 */
package com.dalratix.sc.core.firmwareUpdate

class GaiaUpdateError(val errorCode: ErrorCode, val errorParam: Any? = null) : Error() {

    /**
     * Each code carries a one-byte raw value, numbered 0 to 13 in declaration order.
     */
    enum class ErrorCode (val rawValue: Byte) {
        UndefinedError(0),
        DeviceNotReady(1),
        InvalidParameter(2),
        DeviceError(3),
        Disconnected(4),
        Exception(5),
        AlreadyProcessing(6),
        NoFirmwareImage(7),
        CommTimedOut(8),
        RebootTimedOut(9),
        FailedToConnect(10),
        FailedToDisconnect(11),
        FailedToControl(12),
        FailedToNotification(13),
    }

    /**
     * For example, CommTimedOut with no param gives "GaiaUpdateError:CommTimedOut:null".
     */
    override val message: String?
        get() = "${this::class.java.simpleName}:$errorCode:$errorParam"
}
