/*
 * Part of the simulated headphone stand-in (a device that can't be had here): the device's end of a
 * firmware update. A model updated over GAIA answers notification registration, VM upgrade
 * connect / control / disconnect and the upgrade packets of the VM upgrade library stand-in
 * (stubs/main/com/qualcomm/qti/libraries/vmupgrade/UpgradeManager.kt describes them); a model
 * updated over ESPL answers the ESPL version and DFU info / start / write / done / abort commands.
 * It stores the image it is sent, checks it (whole, unbroken, the file the host announced), then
 * reboots as a device does: it drops the link and the A2DP connection, boots the new image and
 * connects again, reporting the image's firmware version. It can be told to refuse one step.
 * Written from what the project's command classes and the library stand-in build and parse.
 */
package com.dalratix.sc.sim

import android.os.Handler
import android.os.Looper
import com.dalratix.sc.core.headphone.FirmwareUpdateProtocol
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core_support.modelInfomationFromDeviceName
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32

/**
 * The firmware image format the simulated devices boot: "SIMFW", the version as four digits
 * ("0200" is 2.00), the body, then the CRC-32 of all that, big-endian.
 */
object SimulatedFirmwareImage {
    private val MAGIC = "SIMFW".toByteArray()

    fun make(version: String, bodySize: Int = 32 * 1024): ByteArray {
        require(version.length == 4 && version.all { it.isDigit() })
        val data = MAGIC + version.toByteArray() + ByteArray(bodySize) { ((it * 31) xor (it shr 7)).toByte() }
        return data + be32(crc(data))
    }

    /** The version a whole, unbroken image carries; null for anything else. */
    fun versionOf(image: ByteArray): String? {
        val head = MAGIC.size + 4
        if (image.size < head + 4 || !image.copyOf(MAGIC.size).contentEquals(MAGIC)) return null
        val data = image.copyOf(image.size - 4)
        if (!be32(crc(data)).contentEquals(image.copyOfRange(image.size - 4, image.size))) return null
        return String(image, MAGIC.size, 4).takeIf { v -> v.all { it.isDigit() } }
    }

    fun crc(bytes: ByteArray): Long = CRC32().apply { update(bytes) }.value

    internal fun be32(v: Long) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
}

class SimulatedUpgrade(private val headphone: SimulatedHeadphone) {
    companion object {
        /** Steps a device can be told to refuse (see refuse). */
        const val GAIA_CONNECT = "upgrade-connect"
        const val GAIA_START = "upgrade-start"
        const val GAIA_VALIDATION = "validation"
        const val ESPL_INFO = "dfu-info"
        const val ESPL_START = "dfu-start"
        const val ESPL_WRITE = "dfu-write"
        const val ESPL_DONE = "dfu-done"
        val STEPS = listOf(GAIA_CONNECT, GAIA_START, GAIA_VALIDATION, ESPL_INFO, ESPL_START, ESPL_WRITE, ESPL_DONE)

        /** The device's ERROR_IND code for an image that fails validation. */
        const val ERROR_IMAGE_INVALID = 0x0081

        private const val GAIA_VENDOR = 0x000A
        private const val VMU_PACKET: Byte = 18
        private const val ACK_SUCCESS: Byte = 0
        private const val ACK_NOT_SUPPORTED: Byte = 1
        private const val ACK_INCORRECT_STATE: Byte = 6

        // VM upgrade packets (UpgradeManager's protocol).
        private const val SYNC_REQ = 0x01; private const val START_REQ = 0x02
        private const val START_DATA_REQ = 0x03; private const val DATA = 0x04
        private const val VALIDATION_REQ = 0x05; private const val CONFIRM_RES = 0x06
        private const val ABORT_REQ = 0x07
        private const val SYNC_CFM = 0x11; private const val START_CFM = 0x12
        private const val DATA_BYTES_REQ = 0x13; private const val TRANSFER_COMPLETE_IND = 0x14
        private const val COMMIT_REQ = 0x15; private const val COMPLETE_IND = 0x16
        private const val ABORT_CFM = 0x17; private const val ERROR_IND = 0x18

        // ESPL DFU statuses.
        private const val DFU_ERROR = 0xFF; private const val DFU_IDLE = 0x00; private const val DFU_READY = 0x01
        private const val DFU_DOWNLOADING = 0x02; private const val DFU_UPGRADING = 0x03
        private const val DFU_DONE = 0x04; private const val DFU_ABORTED = 0x05

        /** Bytes asked for at once (GAIA) / per write (ESPL), and the time one such piece takes to write to flash. */
        private const val GAIA_CHUNK = 4096
        private const val ESPL_CHUNK = 1024
        private const val FLASH_MSEC = 150L
        /** From the command that starts the new image to the dropped link, and from then to the reconnect. */
        private const val REBOOT_DELAY_MSEC = 1000L
        private const val REBOOT_DOWN_MSEC = 5000L
    }

    private val model = modelInfomationFromDeviceName(headphone.name)
    private val protocol = model?.fwUpdateProtocol

    /** The channel this device is: a two-earbud model's name ends in R or L. */
    val channel: HeadphoneChannel = when {
        (model?.existingChannel?.size ?: 1) > 1 && headphone.name.endsWith("L") -> HeadphoneChannel.Left
        else -> model?.existingChannel?.singleOrNull() ?: HeadphoneChannel.Right
    }

    /** The other earbud of a pair, which learns this one's firmware version when it boots a new one. */
    @Volatile var partner: SimulatedUpgrade? = null
    /** A step of STEPS the device refuses while this is set. */
    @Volatile var refuse: String? = null
    /** The last image the device received whole, and what it did, in order. */
    @Volatile var receivedImage: ByteArray? = null
        private set
    val events = CopyOnWriteArrayList<String>()

    private val main = Handler(Looper.getMainLooper())

    // Link state (lost when the link drops).
    private var notifying = false
    private var vmConnected = false
    // GAIA upgrade state, kept across the reboot until the commit.
    private var fileId: Long? = null
    private var resumePoint = 0
    private val image = ByteArrayOutputStream()
    private var asked = 0L
    private var lastReceived = false
    private var pendingVersion: String? = null
    // ESPL DFU state.
    private var dfuStatus = DFU_IDLE
    private var dfuSize = 0
    private var dfuRequest = 0

    /** Takes one GAIA or ESPL frame from the start of data: the bytes used, 0 for more, -1 if not this part's. */
    @Synchronized
    fun handle(data: ByteArray): Int = when (data[0].toInt() and 0xff) {
        0xff -> handleGaia(data)
        0xaa -> if (protocol == FirmwareUpdateProtocol.ESPL_DFU) handleEspl(data) else -1
        else -> -1
    }

    /** The link dropped: what only lives while connected is gone. */
    @Synchronized
    fun linkLost() {
        notifying = false
        vmConnected = false
    }

    private fun log(text: String) {
        events.add(text)
    }

    // --- GAIA ---

    private fun handleGaia(data: ByteArray): Int {
        if (data.size < 8) return 0
        if (u16(data, 4) != GAIA_VENDOR) return -1
        val length = 8 + (data[3].toInt() and 0xff)
        if (data.size < length) return 0
        val frame = data.copyOf(length)
        headphone.received.add(frame)
        val command = u16(frame, 6)
        val payload = frame.copyOfRange(8, length)
        if (protocol != FirmwareUpdateProtocol.GAIA) {
            ack(command, ACK_NOT_SUPPORTED)
            return length
        }
        when (command) {
            0x4001 -> { notifying = notifying || payload.firstOrNull() == VMU_PACKET; ack(command, ACK_SUCCESS, payload) }
            0x4002 -> { if (payload.firstOrNull() == VMU_PACKET) notifying = false; ack(command, ACK_SUCCESS, payload) }
            0x0640 -> if (refuse == GAIA_CONNECT) {
                log("refused the upgrade connection")
                ack(command, ACK_INCORRECT_STATE)
            } else {
                vmConnected = true
                ack(command, ACK_SUCCESS)
            }
            0x0641 -> { vmConnected = false; ack(command, ACK_SUCCESS) }
            0x0642 -> if (!vmConnected || payload.size < 3) {
                ack(command, ACK_INCORRECT_STATE)
            } else {
                ack(command, ACK_SUCCESS)
                upgradePacket(payload[0].toInt() and 0xff, payload.copyOfRange(3, payload.size))
            }
            else -> if (command and 0x8000 == 0) ack(command, ACK_NOT_SUPPORTED)
        }
        return length
    }

    private fun ack(command: Int, status: Byte, payload: ByteArray = ByteArray(0)) =
        headphone.push(SimulatedHeadphone.gaiaFrame(GAIA_VENDOR, command or 0x8000, byteArrayOf(status) + payload))

    /** Sends one upgrade packet to the host as a VMU_PACKET notification, if it asked for them. */
    private fun send(opcode: Int, data: ByteArray = ByteArray(0)) {
        if (!notifying) return
        val packet = byteArrayOf(opcode.toByte(), (data.size shr 8).toByte(), data.size.toByte()) + data
        headphone.push(SimulatedHeadphone.gaiaFrame(GAIA_VENDOR, 0x4003, byteArrayOf(VMU_PACKET) + packet))
    }

    private fun upgradePacket(opcode: Int, data: ByteArray) {
        when (opcode) {
            SYNC_REQ -> {
                val id = if (data.size >= 4) u32(data, 0) else 0L
                if (fileId == null) {
                    fileId = id
                    resumePoint = 0
                }
                send(SYNC_CFM, byteArrayOf(resumePoint.toByte()) + SimulatedFirmwareImage.be32(fileId!!))
            }
            START_REQ -> if (refuse == GAIA_START) {
                log("refused to start the upgrade")
                send(START_CFM, byteArrayOf(1))
            } else send(START_CFM, byteArrayOf(0))
            START_DATA_REQ -> {
                image.reset()
                lastReceived = false
                resumePoint = 0
                askForData()
            }
            DATA -> if (data.isNotEmpty() && !lastReceived) {
                image.write(data, 1, data.size - 1)
                asked -= data.size - 1
                lastReceived = data[0].toInt() == 1
                if (lastReceived) {
                    resumePoint = 1
                    log("received ${image.size()} bytes")
                } else if (asked <= 0) {
                    // The device writes the piece to flash before it asks for the next.
                    later(FLASH_MSEC) { askForData() }
                }
            }
            VALIDATION_REQ -> {
                val received = image.toByteArray()
                val version = SimulatedFirmwareImage.versionOf(received)
                if (!lastReceived || refuse == GAIA_VALIDATION || version == null || SimulatedFirmwareImage.crc(received) != fileId) {
                    log("image invalid")
                    send(ERROR_IND, byteArrayOf((ERROR_IMAGE_INVALID shr 8).toByte(), ERROR_IMAGE_INVALID.toByte()))
                } else {
                    receivedImage = received
                    pendingVersion = version
                    resumePoint = 2
                    log("image valid, version $version")
                    send(TRANSFER_COMPLETE_IND)
                }
            }
            CONFIRM_RES -> {
                val type = data.getOrNull(0)?.toInt() ?: 0
                val goOn = data.getOrNull(1)?.toInt() == 0
                when {
                    !goOn -> abortUpgrade()
                    type == 1 && resumePoint == 2 -> {
                        resumePoint = 3
                        reboot(pendingVersion)
                    }
                    type == 3 && resumePoint >= 3 -> {
                        resumePoint = 4
                        send(COMMIT_REQ)
                    }
                    type == 2 && resumePoint == 4 -> {
                        log("committed")
                        resetUpgrade()
                        send(COMPLETE_IND)
                    }
                }
            }
            ABORT_REQ -> abortUpgrade()
        }
    }

    private fun askForData() = synchronized(this) {
        asked = GAIA_CHUNK.toLong()
        send(DATA_BYTES_REQ, SimulatedFirmwareImage.be32(asked) + SimulatedFirmwareImage.be32(image.size().toLong()))
    }

    private fun abortUpgrade() {
        log("upgrade aborted")
        resetUpgrade()
        send(ABORT_CFM)
    }

    private fun resetUpgrade() {
        fileId = null
        resumePoint = 0
        image.reset()
        lastReceived = false
        pendingVersion = null
    }

    // --- ESPL ---

    private fun handleEspl(data: ByteArray): Int {
        if (data.size < 2) return 0
        val command = data[1].toInt() and 0xff
        val length = when (command) {
            0x00, 0x40, 0x43, 0x44 -> 2
            0x41 -> 7
            0x42 -> if (data.size < 4) return 0 else 4 + u16(data, 2)
            else -> return -1
        }
        if (data.size < length) return 0
        val frame = data.copyOf(length)
        headphone.received.add(frame)
        when (command) {
            0x00 -> espl(command, byteArrayOf(1, if (channel == HeadphoneChannel.Left) 0x00 else 0x01) +
                    deviceInfo(HeadphoneChannel.Left) + deviceInfo(HeadphoneChannel.Right))
            0x40 -> if (refuse == ESPL_INFO) dfuFail(command, "refused the DFU info") else dfuAck(command, dfuStatus)
            0x41 -> {
                val size = (u16(frame, 4) shl 8) or (frame[6].toInt() and 0xff)
                if (refuse == ESPL_START || dfuStatus != DFU_IDLE || size <= 0) {
                    dfuFail(command, "refused to start the DFU")
                } else {
                    dfuSize = size
                    image.reset()
                    dfuStatus = DFU_READY
                    dfuRequest = minOf(ESPL_CHUNK, size)
                    dfuAck(command, dfuStatus, dfuRequest, 0)
                }
            }
            0x42 -> {
                val piece = frame.copyOfRange(4, length)
                if (refuse == ESPL_WRITE || (dfuStatus != DFU_READY && dfuStatus != DFU_DOWNLOADING) || piece.size != dfuRequest) {
                    dfuFail(command, "refused a DFU write")
                } else {
                    image.write(piece)
                    if (image.size() < dfuSize) {
                        dfuStatus = DFU_DOWNLOADING
                        dfuRequest = minOf(ESPL_CHUNK, dfuSize - image.size())
                        val offset = image.size()
                        later(FLASH_MSEC) { dfuAck(command, DFU_DOWNLOADING, dfuRequest, offset) }
                    } else {
                        val received = image.toByteArray()
                        pendingVersion = SimulatedFirmwareImage.versionOf(received)
                        log("received ${received.size} bytes")
                        if (pendingVersion == null) {
                            later(FLASH_MSEC) { dfuFail(command, "image invalid") }
                        } else {
                            receivedImage = received
                            log("image valid, version $pendingVersion")
                            dfuStatus = DFU_UPGRADING
                            later(FLASH_MSEC) { dfuAck(command, DFU_UPGRADING, 0, 0) }
                        }
                    }
                }
            }
            0x43 -> {
                log("DFU aborted")
                image.reset()
                dfuStatus = DFU_IDLE
                dfuAck(command, DFU_ABORTED)
            }
            0x44 -> if (refuse == ESPL_DONE || dfuStatus != DFU_UPGRADING) {
                dfuFail(command, "refused to finish the DFU")
            } else {
                dfuStatus = DFU_DONE
                dfuAck(command, dfuStatus)
                reboot(pendingVersion)
            }
        }
        return length
    }

    /** Answers a DFU command with Error; the device then drops what it had of the DFU and is idle again. */
    private fun dfuFail(command: Int, why: String) {
        log(why)
        dfuAck(command, DFU_ERROR)
        dfuStatus = DFU_IDLE
        image.reset()
    }

    private fun espl(command: Int, payload: ByteArray) =
        headphone.push(byteArrayOf(0xaa.toByte(), command.toByte(), payload.size.toByte()) + payload)

    /** A DFU ack: status, then the size and offset of the piece the device wants next, if any. */
    private fun dfuAck(command: Int, status: Int, size: Int? = null, offset: Int = 0) = espl(command,
        byteArrayOf(status.toByte()) + (size?.let {
            byteArrayOf((it shr 8).toByte(), it.toByte(), (offset shr 16).toByte(), (offset shr 8).toByte(), offset.toByte())
        } ?: ByteArray(0)))

    /** One earbud's block of the version answer: firmware version (BCD), mode, log rate, battery %, address. */
    private fun deviceInfo(ch: HeadphoneChannel): ByteArray {
        val version = headphone.firmware[ch] ?: "0000"
        val bcd = (((version[0] - '0') shl 4) or (version[1] - '0')).toByte()
        val percent = headphone.voltage[ch]?.let { model?.battLevelTable?.volt2percent(it) }?.toInt()?.coerceIn(0, 100) ?: 0
        val address = headphone.address.split(":").map { it.toInt(16).toByte() }.toByteArray()
        return byteArrayOf(bcd, 0x01, 0x00, percent.toByte()) + address
    }

    // --- reboot ---

    /** Runs the block on the main looper after the given time of the phone's clock. */
    private fun later(ms: Long, block: () -> Unit) {
        main.postDelayed({ synchronized(this) { block() } }, ms)
    }

    /** Drops the link, boots the new image (its version for this channel) and connects again. */
    private fun reboot(newVersion: String?) {
        log("rebooting")
        main.postDelayed({
            headphone.disconnect()
            synchronized(this) { linkLost() }
        }, REBOOT_DELAY_MSEC)
        main.postDelayed({
            synchronized(this) {
                newVersion?.let {
                    headphone.firmware[channel] = it
                    partner?.headphone?.firmware?.set(channel, it)
                }
                dfuStatus = DFU_IDLE
                log("booted firmware ${headphone.firmware[channel]}")
            }
            headphone.connect()
        }, REBOOT_DELAY_MSEC + REBOOT_DOWN_MSEC)
    }

    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)

    private fun u32(b: ByteArray, i: Int): Long = (u16(b, i).toLong() shl 16) or u16(b, i + 2).toLong()
}
