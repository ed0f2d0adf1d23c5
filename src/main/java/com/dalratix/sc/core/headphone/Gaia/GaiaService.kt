package com.dalratix.sc.core.headphone.Gaia

import com.dalratix.sc.core.comm.BREDRConnection
import com.dalratix.sc.core.headphone.HeadphoneCommand
import com.dalratix.sc.core.headphone.HeadphoneService
import java.util.UUID

open class GaiaService : HeadphoneService() {
    override fun parseReceiveData(conn: BREDRConnection, receiveData: ByteArray, callback: (comm: HeadphoneCommand) -> Unit): Int {
        // Data from any other connection is ignored and returns -1, the same result as when no
        // command type matches.
        if (conn != connection) return -1

        // Each known command type is tried in turn; the first valid one is delivered to the callback.
        val generators: Array<(ByteArray) -> HeadphoneCommand> = arrayOf(
            { SetDataEndPointRequest(it) },
            { SetDataEndPointAck(it) },
            { VmUpgradeConnectAck(it) },
            { VmUpgradeDisconnectAck(it) },
            { VmUpgradeControlAck(it) },
            { RegisterNotificationRequest(it) },
            { RegisterNotificationAck(it) },
            { UnregisterNotificationRequest(it) },
            { UnregisterNotificationAck(it) },
            { CommandEventNotification(it) },
            { CommonRecvAck(it) }
        )

        for (e in generators) {
            val command = e(receiveData)
            if (command.isValid) {
                callback(command)
                // Returns the number of bytes used, or 0 when the command reports no length.
                return command.commandLength ?: 0
            }
            // A null from isCommand(), or a matching header whose payload has not all arrived, ends
            // the search at once and returns 0, so the remaining types are not tried.
            if (command.isCommand != false) return 0
        }
        return -1
    }

    /**
     * Standard Bluetooth Serial Port Profile UUID.
     */
    override val profileUUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    override fun isTargetCommand(cmd: HeadphoneCommand): Boolean =
        cmd is GaiaCommand
}
