/*
 * Manages one Bluetooth device's BREDRConnections and the protocol services that use them.
 * setupConnection opens one connection per service profile. When all connections are running,
 * services whose setup fails and connections no service uses are dropped, and
 * onServicesInitialized reports the result. Incoming bytes are offered to the services in order,
 * and decoded commands go to onReceiveCommand. A terminated connection removes its services, and
 * onServicesTerminated fires once none remain. The lifecycle callbacks run on the main looper.
 */
package com.dalratix.sc.core.headphone

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.Looper
import com.dalratix.sc.core.comm.BREDRConnection
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core_support.modelInfomationFromDeviceName
import java.util.UUID

abstract class HeadphoneServiceManager(val device: BluetoothDevice) :
    BREDRConnection.ConnectionDelegate {
    val deviceAddress = device.address

    val deviceName = device.name

    val modelName: String?
        get() {
            return modelInfomationFromDeviceName(deviceName)?.modelName
        }

    val modelType: ModelType?
        get() {
            return modelInfomationFromDeviceName(deviceName)?.modelType
        }

    /**
     * A model with one channel always returns that channel. With several channels, a device name
     * ending in 'L' gives Left, 'R' gives Right, and any other ending gives null. An unknown model
     * or an empty channel list also gives null.
     */
    val masterChannel: HeadphoneChannel?
        get() {
            val existingChannel = modelInfomationFromDeviceName(deviceName)?.existingChannel
            return when {
                existingChannel == null -> null
                existingChannel.size == 1 -> {
                    existingChannel[0]
                }
                existingChannel.size > 1 -> {
                    // the channel is taken from the last character of the device name
                    when (deviceName.last()) {
                        'L' -> HeadphoneChannel.Left
                        'R' -> HeadphoneChannel.Right
                        else -> null
                    }
                }
                else -> null
            }
        }

    /**
     * True as soon as any one connection is connected. An empty list gives false.
     */
    val isConnected: Boolean
        get() {
            connections?.let {
                for (conn in it) {
                    if (conn.isConnected) {
                        return true
                    }
                }
            }
            return false
        }

    protected var connections: MutableList<BREDRConnection> = ArrayList<BREDRConnection>()
    protected var services: MutableList<HeadphoneService> = ArrayList<HeadphoneService>()

    /**
     * The first service that returns non-null decides the result. If no service claims the
     * command, the result is false.
     */
    open protected fun sendCommand(cmd: HeadphoneCommand): Boolean {
        for (service in services) {
            val result = service.sendCommand(cmd)
            if (result != null) {
                return result
            }
        }
        return false
    }

    /**
     * Skips profiles that already have a connection. Connections whose start() fails are never
     * added, so a failed profile has no connection entry.
     */
    protected fun setupConnection() {
        for (service in services) {
            if (findConnection(this.device, service.profileUUID) == null) {
                val conn = BREDRConnection(this.device, service.profileUUID, this)
                if (conn.start()) {
                    connections.add(conn)
                }
            }
        }
    }

    protected fun removeAllConnection() {
        // Walks backwards so that removeAt does not shift indices still to be visited. Running
        // connections are only stopped and stay in the list until onConnectionTerminated removes
        // them.
        for (i in (connections.size - 1) downTo 0) {
            val conn = connections[i]
            if (conn.isRunning) {
                conn.stop()
            } else {
                connections.removeAt(i)
            }
        }
    }

    protected fun findConnection(
        device: BluetoothDevice,
        profileUUID: UUID
    ): BREDRConnection? {
        for (conn in connections) {
            if (conn.device == device && conn.profileUUID == profileUUID) {
                return conn
            }
        }
        return null
    }

    /**
     * True only when every connection is running. An empty list also gives true.
     */
    protected fun isConnectionInitialized(): Boolean {
        var isInitialized = true
        for (conn in connections) {
            isInitialized = conn.isRunning
            if (!isInitialized) {
                break
            }
        }
        return isInitialized
    }

    override fun onConnectionInitialized(conn: BREDRConnection) {
        // Posted to the main looper, so the service and connection lists are changed on that
        // thread. The work runs only once every connection reports running.
        Handler(Looper.getMainLooper()).post {
            if (isConnectionInitialized()) {
                // remove service if failed setup its service.
                for (i in (services.size - 1) downTo 0) {
                    val service = services[i]
                    // A service that finds no connection for its UUID is removed, cleaned up and
                    // reported through onDeleteService.
                    if (!service.setup(connections)) {
                        services.removeAt(i)
                        service.cleanup()
                        onDeleteService(service)
                    }
                }

                // remove connection if not use its service.
                for (i in (connections.size - 1) downTo 0) {
                    val connection = connections[i]
                    var containsService = false
                    for (service in services) {
                        if (connection.profileUUID == service.profileUUID) {
                            containsService = true
                            break
                        }
                    }
                    if (!containsService) {
                        if (connection.isRunning) {
                            connection.stop()
                        } else {
                            connections.removeAt(i)
                        }
                    }
                }
                // Reports success when at least one connection is still in the list after the
                // pruning.
                onServicesInitialized(connections.size > 0)
            }
        }
    }

    override fun onConnectionTerminated(conn: BREDRConnection, e: Exception?) {
        // Runs on the main looper. It removes only the terminated connection and the services with
        // the same profile UUID, then leaves the loop at once.
        Handler(Looper.getMainLooper()).post {
            // remove the terminated connection.
            for (connection in connections) {
                if (conn == connection) {
                    connections.remove(connection)

                    // remove services of the terminated connection.
                    for (i in (services.size - 1) downTo 0) {
                        val service = services[i]
                        if (service.profileUUID == conn.profileUUID) {
                            services.removeAt(i)
                            service.cleanup()
                            onDeleteService(service)
                        }
                    }

                    // onServicesTerminated fires only when the last service is gone, not for each
                    // connection.
                    if (services.size == 0) {
                        onServicesTerminated()
                    }
                    break
                }
            }
        }
    }

    override fun onConnectionReceiveData(
        conn: BREDRConnection,
        receiveBuff: ByteArray,
        dataSize: Int
    ): Int {
        // With no services left, this returns -1 without consuming any bytes.
        if (services.size == 0) {
            return -1
        }

        var index = 0
        var consumedSize = 1
        // Runs until the buffer is used up or a pass consumes nothing. For example, with dataSize
        // 10 where the first pass consumes 6 and every service returns 0 on the last 4 bytes, the
        // loop stops and returns 6.
        while (index < dataSize && consumedSize > 0) {
            val data = receiveBuff.sliceArray(index until dataSize)
            consumedSize = 0
            var errorCount = 0

            for (service in services) {
                consumedSize =
                    service.parseReceiveData(conn, data) {
                        onReceiveCommand(it)
                    }
                if (consumedSize > 0) {
                    break
                } else if (consumedSize < 0) {
                    ++errorCount
                }
            }

            // every service rejected the data: skip one byte
            if (errorCount >= services.size) {
                consumedSize = 1
            }

            // A negative count from the last service tried is clamped to zero so the index never
            // moves backwards.
            index += Math.max(consumedSize, 0)
        }

        // Returns the number of bytes consumed, which can be less than dataSize when a command is
        // still incomplete.
        return index
    }

    abstract fun onServicesInitialized(result: Boolean)
    abstract fun onServicesTerminated()
    abstract fun onReceiveCommand(cmd: HeadphoneCommand)
    abstract fun onDeleteService(service: HeadphoneService)
}
