/*
 * Defines the base for one protocol service bound to a single BREDRConnection that is chosen by
 * profile UUID. Subclasses decide which commands they send and how they parse received bytes into
 * commands.
 */
package com.dalratix.sc.core.headphone

import com.dalratix.sc.core.comm.BREDRConnection
import java.util.UUID

abstract class HeadphoneService {
    abstract val profileUUID: UUID

    var connection: BREDRConnection? = null
        private set

    /**
     * Binds to the first connection with a matching UUID and returns whether one was found. A
     * failed setup keeps any earlier connection.
     */
    open fun setup(connections: List<BREDRConnection>): Boolean {
        for (conn in connections) {
            if (conn.profileUUID == this.profileUUID) {
                connection = conn
                break
            }
        }
        return connection != null
    }

    open fun cleanup() {
        connection = null
    }

    /**
     * Returns null when the command is not this service's, so the manager tries the next service.
     * It returns false when there is no packet or no connection.
     */
    fun sendCommand(cmd: HeadphoneCommand): Boolean? {
        if (!isTargetCommand(cmd)) {
            return null
        }

        val packet = cmd.packet ?: return false
        return connection?.send(packet) ?: false
    }

    abstract fun isTargetCommand(cmd: HeadphoneCommand): Boolean
    abstract fun parseReceiveData(
        conn: BREDRConnection,
        receiveData: ByteArray,
        callback: (HeadphoneCommand) -> (Unit)
    ): Int
}
