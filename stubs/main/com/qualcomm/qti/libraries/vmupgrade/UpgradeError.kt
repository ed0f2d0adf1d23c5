/*
 * Part of the stand-in for the VM upgrade library (which no registry serves), written from its
 * callers (GaiaUpdateController) and their comments, not recalled from the maker's library. See
 * UpgradeManager.kt for the exchange it goes with.
 */
package com.qualcomm.qti.libraries.vmupgrade

/**
 * An error met by UpgradeManager. error is one of the codes below; returnCode is the device's
 * own code for DEVICE_ERROR (and the failed START_CFM status for DEVICE_NOT_READY), else 0.
 */
class UpgradeError(val error: Int, val returnCode: Int = 0) {
    companion object {
        /** The device refused to start, or a packet could not be handed to the link. */
        const val DEVICE_NOT_READY = 1
        /** A malformed or unexpected packet, or a bad request from the device. */
        const val INVALID_PARAMETER = 2
        /** The device reported an error (ERROR_IND); its code is in returnCode. */
        const val DEVICE_ERROR = 3
        /** An unexpected exception while handling a packet. */
        const val EXCEPTION = 4
        /** startUpgrade while an upgrade is already running. */
        const val ALREADY_PROCESSING = 5
        /** startUpgrade without a firmware image. */
        const val NO_FIRMWARE = 6
    }

    override fun toString(): String = "UpgradeError(error=$error, returnCode=$returnCode)"
}
