/*
 * Stand-in for the VM upgrade library (which no registry serves), written from its callers
 * (GaiaUpdateController) and their comments, not recalled from the maker's library. It does the
 * upgrade exchange itself: it keeps the image, sends it in packets of at most the payload size given
 * to startUpgrade through sendUpgradePacket, reads the device's answers handed to receiveVMUPacket,
 * and reports resume points, upload progress, the confirmations to answer, finish, abort and
 * UpgradeErrors. The packets follow a small protocol of its own, which the simulated headphone
 * (stubs/sim/.../SimulatedUpgrade.kt) answers:
 *
 * Packet: [opcode:1][length:2, big-endian][data:length]; a packet is at most the payload size
 * given to startUpgrade. Numbers are big-endian.
 *   host -> device                           device -> host
 *   0x01 SYNC_REQ    [fileId:4]              0x11 SYNC_CFM      [resumePoint:1][fileId:4]
 *   0x02 START_REQ                           0x12 START_CFM     [status:1] (0 = ready)
 *   0x03 START_DATA_REQ                      0x13 DATA_BYTES_REQ [count:4][offset:4]
 *   0x04 DATA        [last:1][bytes]         0x14 TRANSFER_COMPLETE_IND (image validated)
 *   0x05 VALIDATION_REQ                      0x15 COMMIT_REQ
 *   0x06 CONFIRM_RES [type:1][action:1]      0x16 COMPLETE_IND
 *        (action 0 = go on, 1 = abort)       0x17 ABORT_CFM
 *   0x07 ABORT_REQ                           0x18 ERROR_IND     [code:2]
 *                                            0x19 BATTERY_LOW_IND
 * fileId is the CRC-32 of the image. Resume points: 0 data transfer, 1 validation, 2 transfer
 * complete (waiting for the reboot confirmation), 3 rebooted (in progress), 4 commit.
 * Flow: SYNC -> START -> by resume point: 0 START_DATA_REQ, the device asks for data with
 * DATA_BYTES_REQ until the last DATA, then VALIDATION_REQ; 1 VALIDATION_REQ, answered by
 * TRANSFER_COMPLETE_IND once the image is valid; 2 asks TRANSFER_COMPLETE; 3 asks IN_PROGRESS,
 * then COMMIT_REQ asks COMMIT; 4 asks COMMIT. Confirmed COMMIT ends with COMPLETE_IND. The device
 * reboots after TRANSFER_COMPLETE is confirmed; after the reconnect resumeUpgrade syncs again.
 * A SYNC_CFM with another fileId asks FILE_DIFFERS; a declined confirmation aborts.
 */
package com.qualcomm.qti.libraries.vmupgrade

import java.util.zip.CRC32

class UpgradeManager(private val listener: UpgradeManagerListener) {

    interface UpgradeManagerListener {
        /** Hands one packet to the link; false if it could not be sent. */
        fun sendUpgradePacket(bytes: ByteArray, isTransferringData: Boolean): Boolean
        fun onUpgradeProcessError(error: UpgradeError)
        fun onResumePointChanged(point: Int)
        fun onUpgradeFinished()
        fun onUpgradeAborted()
        /** Bytes of the image handed over so far. */
        fun onFileUploadProgress(uploadedSize: Int)
        /** One of the confirmation types below; answered through sendConfirmation. */
        fun askConfirmationFor(type: Int)
    }

    companion object {
        const val TRANSFER_COMPLETE = 1
        const val COMMIT = 2
        const val IN_PROGRESS = 3
        const val FILE_DIFFERS = 4
        const val BATTERY_LOW = 5

        private const val SYNC_REQ = 0x01; private const val START_REQ = 0x02
        private const val START_DATA_REQ = 0x03; private const val DATA = 0x04
        private const val VALIDATION_REQ = 0x05; private const val CONFIRM_RES = 0x06
        private const val ABORT_REQ = 0x07
        private const val SYNC_CFM = 0x11; private const val START_CFM = 0x12
        private const val DATA_BYTES_REQ = 0x13; private const val TRANSFER_COMPLETE_IND = 0x14
        private const val COMMIT_REQ = 0x15; private const val COMPLETE_IND = 0x16
        private const val ABORT_CFM = 0x17; private const val ERROR_IND = 0x18
        private const val BATTERY_LOW_IND = 0x19
        private const val HEADER = 3
    }

    private var firmware: ByteArray? = null
    private var upgrading = false
    private var maxPacket = 0
    private var waitForAcks = false
    private var awaitingAck = false
    private val queue = ArrayDeque<Pair<ByteArray, Boolean>>()
    private var resumePoint = 0
    private var pendingConfirmation: Int? = null

    val firmwareSize: Int get() = firmware?.size ?: 0

    fun isUpgrading(): Boolean = upgrading

    fun setFirmware(firmware: ByteArray?) {
        this.firmware = firmware
    }

    /**
     * Starts with SYNC_REQ. maxPayload bounds every packet; with waitForAcks each packet waits
     * for onSuccessfulTransmission before the next is sent, else queued packets go at once.
     */
    fun startUpgrade(maxPayload: Int, waitForAcks: Boolean) {
        val image = firmware
        when {
            upgrading -> listener.onUpgradeProcessError(UpgradeError(UpgradeError.ALREADY_PROCESSING))
            image == null || image.isEmpty() -> listener.onUpgradeProcessError(UpgradeError(UpgradeError.NO_FIRMWARE))
            maxPayload <= HEADER + 1 -> listener.onUpgradeProcessError(UpgradeError(UpgradeError.INVALID_PARAMETER))
            else -> {
                maxPacket = maxPayload
                this.waitForAcks = waitForAcks
                upgrading = true
                resumePoint = 0
                sync()
            }
        }
    }

    /** After a reconnect: asks the device again where the upgrade stands. */
    fun resumeUpgrade() {
        if (upgrading) sync()
    }

    /** Sends ABORT_REQ; ABORT_CFM then ends with onUpgradeAborted. False if none was sent. */
    fun abortUpgrade(): Boolean {
        if (!upgrading) return false
        queue.clear()
        awaitingAck = false
        pendingConfirmation = null
        return listener.sendUpgradePacket(packet(ABORT_REQ), false)
    }

    /** Answers the confirmation last asked for; false if that type is not pending or unsent. */
    fun sendConfirmation(type: Int, confirm: Boolean): Boolean {
        if (!upgrading || pendingConfirmation != type) return false
        pendingConfirmation = null
        if (type == FILE_DIFFERS) {
            // The device holds part of another image: start this one afresh, or abort.
            if (!confirm) return abortUpgrade()
            setResumePoint(0)
            return send(packet(START_REQ))
        }
        return send(packet(CONFIRM_RES, byteArrayOf(type.toByte(), if (confirm) 0 else 1)))
    }

    /** The link acknowledged the last packet. */
    fun onSuccessfulTransmission() {
        awaitingAck = false
        pump()
    }

    /** The upgrade link was closed: the session is over. */
    fun onUpgradeDisconnected() {
        upgrading = false
        queue.clear()
        awaitingAck = false
        pendingConfirmation = null
        resumePoint = 0
    }

    fun receiveVMUPacket(bytes: ByteArray?) {
        if (!upgrading) return
        try {
            if (bytes == null || bytes.size < HEADER || bytes.size != HEADER + u16(bytes, 1)) {
                return fail(UpgradeError.INVALID_PARAMETER)
            }
            val data = bytes.copyOfRange(HEADER, bytes.size)
            when (bytes[0].toInt() and 0xff) {
                SYNC_CFM -> if (data.size < 5) fail(UpgradeError.INVALID_PARAMETER)
                    else if (u32(data, 1) != fileId()) ask(FILE_DIFFERS)
                    else { setResumePoint(data[0].toInt() and 0xff); send(packet(START_REQ)) }
                START_CFM -> if (data.isEmpty() || data[0].toInt() != 0) {
                    fail(UpgradeError.DEVICE_NOT_READY, data.firstOrNull()?.toInt()?.and(0xff) ?: 0)
                } else when (resumePoint) {
                    0 -> send(packet(START_DATA_REQ))
                    1 -> send(packet(VALIDATION_REQ))
                    2 -> ask(TRANSFER_COMPLETE)
                    3 -> ask(IN_PROGRESS)
                    4 -> ask(COMMIT)
                    else -> fail(UpgradeError.INVALID_PARAMETER)
                }
                DATA_BYTES_REQ -> if (data.size < 8) fail(UpgradeError.INVALID_PARAMETER)
                    else sendData(u32(data, 4), u32(data, 0))
                TRANSFER_COMPLETE_IND -> ask(TRANSFER_COMPLETE, 2)
                COMMIT_REQ -> ask(COMMIT, 4)
                BATTERY_LOW_IND -> ask(BATTERY_LOW)
                COMPLETE_IND -> { upgrading = false; listener.onUpgradeFinished() }
                ABORT_CFM -> { onUpgradeDisconnected(); listener.onUpgradeAborted() }
                ERROR_IND -> fail(UpgradeError.DEVICE_ERROR, if (data.size >= 2) u16(data, 0) else 0)
                else -> fail(UpgradeError.INVALID_PARAMETER)
            }
        } catch (e: Exception) {
            fail(UpgradeError.EXCEPTION)
        }
    }

    // --- internals ---

    private fun sync() {
        queue.clear()
        awaitingAck = false
        pendingConfirmation = null
        send(packet(SYNC_REQ, int32(fileId())))
    }

    /** Queues the requested part of the image as DATA packets; after the last, validation. */
    private fun sendData(offset: Long, count: Long) {
        val image = firmware ?: return fail(UpgradeError.NO_FIRMWARE)
        if (count <= 0 || offset >= image.size) return fail(UpgradeError.INVALID_PARAMETER)
        val end = minOf(offset + count, image.size.toLong()).toInt()
        val chunk = maxPacket - HEADER - 1
        var pos = offset.toInt()
        while (pos < end) {
            val next = minOf(pos + chunk, end)
            val last: Byte = if (next == image.size) 1 else 0
            queue.addLast(packet(DATA, byteArrayOf(last) + image.copyOfRange(pos, next)) to true)
            pos = next
        }
        listener.onFileUploadProgress(end)
        if (end == image.size) {
            setResumePoint(1)
            queue.addLast(packet(VALIDATION_REQ) to false)
        }
        pump()
    }

    private fun send(bytes: ByteArray): Boolean {
        queue.addLast(bytes to false)
        return pump()
    }

    private fun pump(): Boolean {
        while (queue.isNotEmpty() && !(waitForAcks && awaitingAck)) {
            val (bytes, isData) = queue.removeFirst()
            if (!listener.sendUpgradePacket(bytes, isData)) {
                queue.clear()
                fail(UpgradeError.DEVICE_NOT_READY)
                return false
            }
            awaitingAck = true
        }
        return true
    }

    /** Asks for a confirmation, first moving to the given resume point if any. */
    private fun ask(type: Int, point: Int? = null) {
        // Pending before the resume point is reported: the listener may answer from another thread
        // as soon as it hears of the new point.
        pendingConfirmation = type
        point?.let { setResumePoint(it) }
        listener.askConfirmationFor(type)
    }

    private fun fail(code: Int, returnCode: Int = 0) = listener.onUpgradeProcessError(UpgradeError(code, returnCode))

    private fun setResumePoint(point: Int) {
        resumePoint = point
        listener.onResumePointChanged(point)
    }

    private fun fileId(): Long = CRC32().apply { update(firmware ?: ByteArray(0)) }.value

    private fun packet(opcode: Int, data: ByteArray = ByteArray(0)): ByteArray =
        byteArrayOf(opcode.toByte(), (data.size shr 8).toByte(), data.size.toByte()) + data

    private fun int32(v: Long) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())

    private fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)

    private fun u32(b: ByteArray, i: Int): Long = (u16(b, i).toLong() shl 16) or u16(b, i + 2).toLong()
}
