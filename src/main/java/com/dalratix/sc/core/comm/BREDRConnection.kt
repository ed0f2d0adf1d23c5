/*
 * Opens an RFCOMM socket to a Bluetooth device and runs it on two threads. start() launches the
 * connect thread, which creates and connects the socket and then hands it to the comm thread. The
 * comm thread reads into a shared buffer and offers the bytes to the delegate until the socket
 * closes or fails. The delegate learns of success through onConnectionInitialized, and of every
 * connect failure, start failure or end of reading through onConnectionTerminated. send() and
 * stop() work on the comm thread's socket under the same lock.
 */
package com.dalratix.sc.core.comm

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import com.dalratix.sc.core.tool.dump
import com.dalratix.sc.core.tool.CLASS_NAME
import java.io.IOException
import java.io.InputStream
import java.util.UUID

/**
 *  Bluetooth Connection
 */
class BREDRConnection(
    val device:BluetoothDevice,
    val profileUUID: UUID,
    private val delegate: ConnectionDelegate
) {
    interface ConnectionDelegate {
        fun onConnectionInitialized(conn: BREDRConnection) {}
        fun onConnectionTerminated(conn: BREDRConnection, e:Exception?) {}
        /**
         * Returns how many bytes at the front of receiveBuff were consumed; a negative value,
         * which is also the default, makes commProc drop everything buffered.
         */
        fun onConnectionReceiveData(conn: BREDRConnection, receiveBuff: ByteArray, dataSize: Int):Int { return -1 }
    }

    //  === Private Variables / Constants ===

    private var debugOutComm: Boolean = false
    private var debugOutThread: Boolean = false

    //  === Public API ===

    val isRunning:Boolean
        get() = commThread.isAlive

    val isConnected:Boolean
        get() = isRunning && (commThread.socket?.isConnected == true)

    /**
     * Thread.start throws on a second call, so only the first start() on an instance can return
     * true; a stopped connection cannot be restarted.
     */
    fun start():Boolean {
        return try {
            connectThread.start()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The interrupt only takes effect once the blocking connect returns, while closing the comm
     * socket makes a blocked read throw, which ends the read loop and reports
     * onConnectionTerminated.
     */
    fun stop() {
        connectThread.cancel()
        commThread.cancel()
    }

    fun send(data:ByteArray):Boolean {
        return commThread.send(data)
    }

    //  === Private Functions ===

    private fun onConnectSucceeded(socket:BluetoothSocket) {
        // If the comm thread cannot start, it has already closed the socket, so only the
        // termination has to be reported here.
        if (!commThread.start(socket)) {
            delegate.onConnectionTerminated(this, Exception("failed to connect"))
            return
        }
        delegate.onConnectionInitialized(this)
    }

    private fun onConnectFailed(e:Exception?) {
        delegate.onConnectionTerminated(this, e)
    }

    private fun onDisconnected(e:Exception?) {
        delegate.onConnectionTerminated(this, e)
    }

    private fun onReceived(receiveBuff: ByteArray, dataSize: Int):Int {
        return delegate.onConnectionReceiveData(this, receiveBuff, dataSize)
    }

    //  === Threads ===

    private var connectThread = object: Thread() {
        init {
            // The identity hash in hex tells apart the threads of different connections in log
            // tags.
            name = "${this.CLASS_NAME}/connectThread/${System.identityHashCode(this).toString(16)}"
        }

        fun cancel() {
            if (isAlive) {
                interrupt()
            }
        }

        override fun run() {
            if (debugOutThread) Log.i(name, "enter thread")

            var socket: BluetoothSocket? = null
            try {
                //  ソケットを開く
                if (debugOutThread) Log.i(name, "openSocket")
                // The socket is kept outside the try so the catch below can close it when connect
                // fails.
                socket = device.createRfcommSocketToServiceRecord(profileUUID)

                //  ソケットをコネクト
                socket.connect()
                // stop() during the blocking connect only interrupts; the connection is then closed
                // as a failed one.
                if (isInterrupted) throw InterruptedException("stopped while connecting")
                onConnectSucceeded(socket)
            } catch (e: Exception) {
                Log.e(name, "at connect : $e")
                try {
                    //  失敗したらソケットを閉じる
                    socket?.close()
                } catch (e: IOException) {
                    Log.w(name, "at close : $e")
                }

                //  失敗
                onConnectFailed(e)
            }

            if (debugOutThread) Log.i(name, "leave thread")
        }
    }

    private var commThread = object: Thread() {
        // Only start and cancel assign this, and cancel sets it to null, which also ends the read
        // loop's isConnected check.
        var socket:BluetoothSocket? = null
            private set

        init {
            name = "${this.CLASS_NAME}/commThread/${System.identityHashCode(this).toString(16)}"
        }

        fun start(socket:BluetoothSocket):Boolean {
            this.socket = socket
            return try {
                super.start()
                true
            } catch (e: Exception) {
                Log.e(name, "at start : $e")
                cancel()
                false
            }
        }

        fun cancel() {
            // send locks the same thread object, so a close never happens in the middle of a
            // write.
            synchronized(this) {
                try {
                    if (debugOutThread) Log.i(name, "closeSocket")
                    socket?.close()
                } catch (e: Exception) {
                    Log.w(name, "at closeSocket : $e")
                }

                socket = null
            }
        }

        override fun run() {
            if (debugOutThread) Log.i(name, "enter thread")

            var thrown:Exception? = null
            try {
                // A close from stop() makes the blocking read throw, so this catch handles both
                // real errors and ordinary stops.
                commProc()
            } catch (e: Exception) {
                thrown = e
                Log.e(name, "Error at read : $e")

                //  エラーがあれば切断扱いとする
                cancel()
            }

            // Reached on both paths; thrown stays null only when the loop ended because the socket
            // was no longer connected.
            onDisconnected(thrown)

            if (debugOutThread) Log.i(name, "leave thread")
        }

        private fun commProc() {
            // Unconsumed bytes stay at the front between reads, so one message may be at most 1024
            // bytes.
            val receiveBuff = ByteArray(1024)
            var buffSize = 0

            while (socket?.isConnected == true) {
                //  受信バッファ
                val stream: InputStream = socket?.inputStream
                    ?: throw Exception("no input stream")

                // The buffer only fills when the delegate keeps returning 0 with all 1024 bytes
                // held, which is treated as fatal.
                if (buffSize >= receiveBuff.size) {
                    throw Exception("insufficient receive buffer")
                }

                // New bytes are appended after the bytes left over from the last pass.
                val recv = stream.read(receiveBuff, buffSize, receiveBuff.size - buffSize)
                if (recv < 0) {
                    throw Exception("end of stream")
                }

                if (recv > 0) {
                    val bytesAvailable = buffSize + recv

                    if (debugOutComm) Log.i(name, "recv ${recv} bytes... " + receiveBuff.dump(bytesAvailable))

                    val read = onReceived(receiveBuff, bytesAvailable)
                    if (read < 0) {
                        //  負の値なら受信済みのデータを破棄して読み込みを続ける
                        buffSize = 0
                        continue
                    }

                    // Example: 6 bytes were kept and 4 arrive, so bytesAvailable is 10; if the
                    // delegate returns 4, buffSize becomes 6 and bytes 4..9 move to 0..5.
                    // Returning more than 10 is capped to an empty buffer.
                    buffSize = bytesAvailable - minOf(bytesAvailable, read)
                    for (i in 0 until buffSize) {
                        receiveBuff[i] = receiveBuff[read + i]
                    }
                }
            }
        }

        fun send(data:ByteArray):Boolean {
            if (debugOutComm) Log.i(name, "send ${data.size} bytes... " + data.dump())

            synchronized(this) {
                socket?.apply {
                    if (!isConnected) {
                        return false
                    }

                    // BluetoothSocket has no isAlive, so this checks that the comm thread is
                    // running.
                    if (!isAlive) {
                        return false
                    }

                    val os = outputStream ?: return false
                    try {
                        os.write(data)
                        os.flush()
                    } catch (e: IOException) {
                        Log.e(name, "send failed : $e")
                        // A write failure closes the socket, which ends the read loop and reports
                        // the disconnect.
                        cancel()
                        return false
                    }
                    return true
                }
            }
            return false
        }
    }
}
