/*
 * Stand-in for a Bluetooth headphone (a device that can't be had here). Under Robolectric it is
 * shown as connected on the A2DP profile proxy and sits on the other end of the RFCOMM socket that
 * the app opens: it reads the app's GAIA frames, answers the HPEP Get commands from its own state,
 * stores what the Set commands send, and can push frames on its own or go away.
 * Written from what the project's command classes parse and build.
 */
package com.dalratix.sc.sim

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core_support.modelInfomationFromDeviceName
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue

class SimulatedHeadphone(val name: String, val address: String = nextAddress()) {
    companion object {
        const val HPEP_VENDOR = 0x0499
        const val HPEP_COMMAND = 0x4003
        private const val HPEP_EVENT: Byte = 11
        private var addressCount = 0

        private val devices = ConcurrentHashMap<String, SimulatedHeadphone>()
        private var a2dp: BluetoothA2dp? = null

        @Synchronized
        private fun nextAddress(): String = "00:11:22:33:44:%02X".format(++addressCount)

        /** The simulated device with this address, if any. */
        fun find(address: String): SimulatedHeadphone? = devices[address]

        /** Forgets every simulated device (each Robolectric test starts with a new adapter). */
        fun reset() {
            devices.values.forEach { it.link?.close() }
            devices.clear()
            a2dp = null
        }

        private fun a2dpProxy(): BluetoothA2dp {
            val proxy = a2dp ?: Shadow.newInstanceOf(BluetoothA2dp::class.java).also { a2dp = it }
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, proxy)
            return proxy
        }

        /** Builds an HPEP frame: GAIA header, event code, protocol version, service code, arguments. */
        fun hpepFrame(serviceCode: Int, args: ByteArray = ByteArray(0)): ByteArray =
            gaiaFrame(HPEP_VENDOR, HPEP_COMMAND, byteArrayOf(HPEP_EVENT, 0, serviceCode.toByte()) + args)

        fun gaiaFrame(vendor: Int, command: Int, payload: ByteArray): ByteArray =
            byteArrayOf(0xff.toByte(), 1, 0, payload.size.toByte(),
                (vendor shr 8).toByte(), vendor.toByte(), (command shr 8).toByte(), command.toByte()) + payload
    }

    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).also {
        shadowOf(it).setName(name)
        shadowOf(it).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
    }
    private val model = modelInfomationFromDeviceName(name)

    /** Battery voltage per channel in mV, as the device measures it; null for none. */
    val voltage = ConcurrentHashMap<HeadphoneChannel, Int>()
    /** Firmware version per channel, four digits as in the release index ("0123" is 1.23). */
    val firmware = ConcurrentHashMap<HeadphoneChannel, String>()
    /** Setting values by the service code of their Get/Send commands, for the settings the model lists. */
    val settings = ConcurrentHashMap<Int, Byte>()
    /** Every frame the app sent, in order. */
    val received = CopyOnWriteArrayList<ByteArray>()
    /** When false, the device refuses new connections. */
    @Volatile var accepting = true
    /** While true, a connection being opened waits for the device to answer it. */
    @Volatile var holdConnect = false
    /** Service codes of the HPEP commands the device reads but does not answer. */
    @Volatile var unanswered = setOf<Int>()
    /** Handles a frame the HPEP part doesn't know (GAIA or ESPL); returns the bytes it took, 0 for more, -1 if not its. */
    var extraHandler: ((SimulatedHeadphone, ByteArray) -> Int)? = null
    /** The device's end of a firmware update (GAIA upgrade or ESPL DFU), see SimulatedUpgrade.kt. */
    val upgrade = SimulatedUpgrade(this)

    @Volatile private var link: Link? = null

    init {
        val channels = model?.existingChannel ?: arrayOf(HeadphoneChannel.Right)
        for (channel in channels) {
            voltage[channel] = 4000
            firmware[channel] = "0100"
        }
        model?.let {
            // The first value the model lists is the device's setting at the start.
            val valid = mapOf(
                0x03 to it.validVCareControlMode.map { v -> v.rawValue },
                0x05 to it.validAutoPowerOffTime.map { v -> v.rawValue },
                0x0A to it.validAmbMode.map { v -> v.rawValue },
                0x0C to it.validEXOptimizerMode.map { v -> v.rawValue },
                0x0E to it.validKikuVRMode.map { v -> v.rawValue },
                0x12 to it.validSensorType.map { v -> v.rawValue },
                0x17 to it.validHeadTrackingMode.map { v -> v.rawValue },
                0x1A to it.validAmbientSoundMode.map { v -> v.rawValue },
                0x1C to it.validWearDetectionMode.map { v -> v.rawValue },
                0x1F to it.validGamingMode.map { v -> v.rawValue },
                0x21 to it.validAmbientSoundGain.map { v -> v.rawValue })
            valid.forEach { (code, values) -> values.firstOrNull()?.let { v -> settings[code] = v } }
        }
        devices[address] = this
    }

    val isLinked: Boolean get() = link?.isAlive == true
    /** True while the app holds its socket to the device open. */
    val appConnected: Boolean get() = link?.socket?.isConnected == true

    /** Shows the device as connected on the A2DP proxy and lets the app open its socket. */
    fun connect(): SimulatedHeadphone {
        accepting = true
        shadowOf(a2dpProxy()).addDevice(device, BluetoothProfile.STATE_CONNECTED)
        return this
    }

    /** The device goes away: it leaves the A2DP proxy and closes its socket. */
    fun disconnect() {
        shadowOf(a2dpProxy()).removeDevice(device)
        accepting = false
        link?.close()
    }

    /** Sends a frame to the app on its own. */
    fun push(frame: ByteArray) {
        link?.outbox?.add(frame)
    }

    /** The device changes one of its settings itself (as by its own button) and sends the app its Send command. */
    fun report(code: Int, value: Int) {
        settings[code] = value.toByte()
        push(hpepFrame(code, byteArrayOf(value.toByte())))
    }

    /** Service codes of the HPEP frames the app sent, in order. */
    fun receivedServiceCodes(): List<Int> = received
        .filter { it.size > 10 && (it[0].toInt() and 0xff) == 0xff && it[4] == 0x04.toByte() && it[5] == 0x99.toByte() }
        .map { it[10].toInt() and 0xff }

    /** Called by the Bluetooth device shadow when the app opens an RFCOMM socket to this device. */
    internal fun openSocket(): BluetoothSocket {
        while (holdConnect) Thread.yield()
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        if (!accepting) {
            shadowOf(socket).setConnectException(IOException("$name does not answer"))
            // The shadow throws that exception from connect() only for a closed socket.
            socket.close()
            return socket
        }
        link?.close()
        link = Link(socket).also { it.start() }
        return socket
    }

    private fun bcd(version: String?): ByteArray {
        if (version == null || version.length != 4) return byteArrayOf(0xff.toByte(), 0xff.toByte())
        return byteArrayOf(((version[0] - '0') * 16 + (version[1] - '0')).toByte(),
            ((version[2] - '0') * 16 + (version[3] - '0')).toByte())
    }

    private fun volt(channel: HeadphoneChannel): ByteArray {
        val v = voltage[channel] ?: 0xffff
        return byteArrayOf((v shr 8).toByte(), v.toByte())
    }

    /** Answers one HPEP frame; the Set commands (odd codes below each Get) store their argument. */
    private fun handleHpep(frame: ByteArray) {
        val code = frame[10].toInt() and 0xff
        val args = frame.copyOfRange(11, frame.size)
        when {
            code == 0x07 -> push(hpepFrame(code, volt(HeadphoneChannel.Right) + volt(HeadphoneChannel.Left)))
            code == 0x08 -> push(hpepFrame(code, bcd(firmware[HeadphoneChannel.Right]) + bcd(firmware[HeadphoneChannel.Left])))
            args.isEmpty() && settings.containsKey(code) -> push(hpepFrame(code, byteArrayOf(settings[code]!!)))
            args.size == 1 && settings.containsKey(code + 1) -> settings[code + 1] = args[0]
        }
    }

    /** Takes one frame from the start of data: the bytes used, 0 if more are needed. */
    private fun handle(data: ByteArray): Int {
        extraHandler?.invoke(this, data)?.let { if (it >= 0) return it }
        upgrade.handle(data).let { if (it >= 0) return it }
        if ((data[0].toInt() and 0xff) != 0xff) return 1
        if (data.size < 8) return 0
        val length = 8 + (data[3].toInt() and 0xff)
        if (data.size < length) return 0
        val frame = data.copyOf(length)
        received.add(frame)
        val vendor = ((frame[4].toInt() and 0xff) shl 8) or (frame[5].toInt() and 0xff)
        val command = ((frame[6].toInt() and 0xff) shl 8) or (frame[7].toInt() and 0xff)
        if (vendor == HPEP_VENDOR && command == HPEP_COMMAND && length > 10 && (frame[10].toInt() and 0xff) !in unanswered) handleHpep(frame)
        return length
    }

    /** The device's end of one socket: one thread reads the app's bytes and writes the answers. */
    private inner class Link(val socket: BluetoothSocket) : Thread("sim-$name") {
        private val toApp = shadowOf(socket).inputStreamFeeder
        private val fromApp = shadowOf(socket).outputStreamSink
        val outbox = LinkedBlockingQueue<ByteArray>()
        @Volatile private var open = true

        init { isDaemon = true }

        fun close() { open = false }

        override fun run() {
            val pending = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            try {
                while (open) {
                    var idle = true
                    while (outbox.isNotEmpty()) {
                        toApp.write(outbox.poll()!!)
                        toApp.flush()
                        idle = false
                    }
                    if (fromApp.available() > 0) {
                        pending.write(buffer, 0, fromApp.read(buffer))
                        // A pipe's writer that found it full waits up to a second unless the reader wakes it.
                        synchronized(fromApp) { (fromApp as java.lang.Object).notifyAll() }
                        var data = pending.toByteArray()
                        var used = 1
                        while (data.isNotEmpty() && used > 0) {
                            used = handle(data)
                            data = data.copyOfRange(used, data.size)
                        }
                        pending.reset()
                        pending.write(data)
                        idle = false
                    }
                    if (idle) sleep(2)
                }
            } catch (e: Exception) {
                // The app closed its end.
            } finally {
                try { toApp.close() } catch (e: IOException) { }
            }
        }
    }
}
