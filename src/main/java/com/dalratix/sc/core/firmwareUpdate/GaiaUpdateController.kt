/*
 * Runs a firmware upgrade of a connected headphone by bridging a vmupgrade UpgradeManager and a
 * HeadphoneController over Gaia commands. startUpgrade registers for VMU packet notifications and
 * sends a connect request. The connect ack starts or resumes the manager; its packets go out as
 * control requests, and device packets come back as notifications that are fed into it. status
 * tracks each phase and reports changes to the delegate, while commitUpgrade and completeUpgrade
 * answer the two confirmations the manager waits on. A Timer ends the session after prolonged
 * silence, and a reboot disconnect is bridged by reconnecting and running setup again.
 */
package com.dalratix.sc.core.firmwareUpdate

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.qualcomm.qti.libraries.vmupgrade.UpgradeError
import com.qualcomm.qti.libraries.vmupgrade.UpgradeManager
import com.dalratix.sc.core.headphone.Gaia.CommandEventNotification
import com.dalratix.sc.core.headphone.Gaia.CommonSendAck
import com.dalratix.sc.core.headphone.Gaia.GaiaAck
import com.dalratix.sc.core.headphone.Gaia.GaiaAckStatus
import com.dalratix.sc.core.headphone.Gaia.GaiaCommand
import com.dalratix.sc.core.headphone.Gaia.GaiaNotificationEventType
import com.dalratix.sc.core.headphone.Gaia.RegisterNotificationAck
import com.dalratix.sc.core.headphone.Gaia.RegisterNotificationRequest
import com.dalratix.sc.core.headphone.Gaia.UnregisterNotificationAck
import com.dalratix.sc.core.headphone.Gaia.UnregisterNotificationRequest
import com.dalratix.sc.core.headphone.Gaia.VmUpgradeConnectAck
import com.dalratix.sc.core.headphone.Gaia.VmUpgradeConnectRequest
import com.dalratix.sc.core.headphone.Gaia.VmUpgradeControlAck
import com.dalratix.sc.core.headphone.Gaia.VmUpgradeControlRequest
import com.dalratix.sc.core.headphone.Gaia.VmUpgradeDisconnectAck
import com.dalratix.sc.core.headphone.Gaia.VmUpgradeDisconnectRequest
import com.dalratix.sc.core.headphone.HeadphoneCommand
import com.dalratix.sc.core.headphone.HeadphoneController
import com.dalratix.sc.core.headphone.connectWithController
import com.dalratix.sc.core.tool.CLASS_NAME
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Registers itself as delegate of the given controller and as the manager's listener, so every
 * incoming Gaia command and every manager callback passes through this object, which holds one
 * upgrade session at a time.
 */
@Suppress("MemberVisibilityCanBePrivate")
class GaiaUpdateController(controller: HeadphoneController, private val delegate: GaiaUpdateControllerDelegate) :
    HeadphoneController.HeadphoneControllerDelegate, UpgradeManager.UpgradeManagerListener {

    /**
     * All methods have empty default bodies, so an implementer overrides only what it needs; calls
     * can come from the communication-timeout Timer thread, because its task calls stopUpgrade.
     */
    interface GaiaUpdateControllerDelegate {
        fun gaiaUpdateControllerDidUpdateDfuStatus(status: GaiaUpdateStatus) {}
        /**
         * Receives the manager's uploaded size, and the full firmware size when the type 1
         * confirmation is asked.
         */
        fun gaiaUpdateControllerDidWriteDfuFirmware(bytes: Int) {}
        fun gaiaUpdateControllerDidFailed(error: Error) {}
    }

    companion object {
        /**
         * Passed to UpgradeManager.startUpgrade as the maximum packet payload.
         */
        const val MAX_PEYLOAD = 254
    }

    /**
     * Replaced by the reconnected controller after a reboot and cleared on termination; commands
     * from any other controller are ignored.
     */
    var headphoneController: HeadphoneController? = controller
        private set
    /**
     * A non-null value is logged and forwarded to the delegate at once, and setting null only
     * clears it; stopUpgrade keeps the first error, so the first failure is what gets reported.
     */
    var error: Error? = null
        private set(value) {
            field = value
            debugOutInfo("GaiaUpdateController.error: " + value?.message)
            value?.let {
                delegate.gaiaUpdateControllerDidFailed(it)
            }
        }
    /**
     * The delegate is told only when the value differs, so assigning Aborted twice reports once.
     */
    private var status: GaiaUpdateStatus = GaiaUpdateStatus.Idle
        set(value) {
            debugOutInfo("status: $field -> $value")
            if (field != value) {
                field = value
                delegate.gaiaUpdateControllerDidUpdateDfuStatus(value)
            }
        }

    /**
     * Keeps the firmware and upgrade state across a reboot reconnect, which is how the connect ack
     * tells resume from start.
     */
    private val upgradeManager = UpgradeManager(this)

    /**
     * Both are false, so debugOutInfo and debugOutError log nothing unless these change.
     */
    private var debugOutInfo: Boolean = false
    private var debugOutError: Boolean = false

    /**
     * Holds only the reboot timeout; cleanupUpgrade removes all its callbacks.
     */
    private val rebootDisconnectTimeoutHandler = Handler(Looper.getMainLooper())
    private val rebootDisconnectTimeoutMSec: Long = 60 * 1000
    private val rebootConnectTimeoutMSec: Long = 60 * 1000
    /**
     * Worked example: traffic last seen when setup runs at t=0 gives checks at 30 s, 60 s … 180 s;
     * at 180 s 0+180000 is not less than now, so the session ends at the 210 s check.
     */
    private val commTimeoutCheckIntervalMSec: Long = 30 * 1000
    private val commTimeoutMSec: Long = 180 * 1000
    /**
     * Null pauses the timeout: while the caller is asked to commit or complete, and after cleanup.
     */
    private var lastCommMSec: Long? = null
    private var commTimeoutCheckTimer: Timer? = null
    /**
     * Shared by the Timer thread and callers; the task uses tryLock, so a busy lock skips that
     * check instead of blocking.
     */
    private val commTimeoutLock = ReentrantLock()

    init {
        // From here every command this controller receives reaches
        // headphoneControllerDidReceiveCommand.
        headphoneController?.delegate = this
    }

    private fun debugOutInfo(text: String) {
        if (debugOutInfo) {
            Log.i(this.CLASS_NAME, text)
        }
    }

    private fun debugOutError(text: String) {
        if (debugOutError) {
            Log.e(this.CLASS_NAME, text)
        }
    }

    // controlling
    fun startUpgrade(firmware: ByteArray): Boolean {
        // Accepted only from Idle or Complete with the manager not upgrading; true means the
        // register and connect requests were sent, and the transfer starts on the connect ack.
        debugOutInfo("startUpgrade")
        if (status != GaiaUpdateStatus.Idle && status != GaiaUpdateStatus.Complete) {
            return false
        }
        if (upgradeManager.isUpgrading()) {
            return false
        }
        // Cleared first, otherwise stopUpgrade would keep the previous session's error instead of
        // recording this one.
        error = null
        upgradeManager.setFirmware(firmware)
        status = GaiaUpdateStatus.Initializing
        // On failure status returns to Idle and the firmware is dropped, so the call can simply be
        // retried.
        if (!setupUpgrade()) {
            status = GaiaUpdateStatus.Idle
            upgradeManager.setFirmware(null)
            return false
        }
        return true
    }

    fun stopUpgrade(error: Error?) {
        // With a live connection the outcome is left to VmUpgradeDisconnectAck; without one, or if
        // the disconnect request cannot be sent, it is decided below.
        debugOutInfo("stopUpgrade")
        if (this.error == null) {
            this.error = error
        }
        headphoneController?.let {
            if (it.isConnected) {
                // The unregister send result is not checked; only the disconnect request decides
                // whether to wait.
                it.sendHeadphoneCommandDirect(UnregisterNotificationRequest(GaiaNotificationEventType.VMU_PACKET))
                // the disconnect ack finishes the upgrade
                if (it.sendHeadphoneCommandDirect(VmUpgradeDisconnectRequest())) {
                    return
                }
            }
        }
        // Only Committing with no error ends Complete; e.g. onUpgradeFinished while Committing
        // with the device gone gives Complete, while any recorded error gives Aborted.
        status = if (status == GaiaUpdateStatus.Committing && this.error == null) {
            GaiaUpdateStatus.Complete
        } else {
            GaiaUpdateStatus.Aborted
        }
        cleanupUpgrade()
    }

    /**
     * False when there is no controller or either send fails; registration goes first so VMU
     * packet notifications are on before the device answers the connect.
     */
    private fun setupUpgrade(): Boolean {
        headphoneController?.let {
            if (!it.sendHeadphoneCommandDirect(RegisterNotificationRequest(GaiaNotificationEventType.VMU_PACKET))
                || !it.sendHeadphoneCommandDirect(VmUpgradeConnectRequest())
            ) {
                return false
            }
        } ?: kotlin.run {
            return false
        }

        // Starting the clock here counts silence after the requests; the earlier timer is
        // cancelled so a reconnect does not leave two running.
        lastCommMSec = System.currentTimeMillis()
        commTimeoutCheckTimer?.cancel()
        commTimeoutCheckTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    // Null lastCommMSec skips the check, so waiting for the caller never times
                    // out.
                    if (commTimeoutLock.tryLock()) {
                        lastCommMSec?.let { lastCommMSec ->
                            if (lastCommMSec + commTimeoutMSec < System.currentTimeMillis()) {
                                // A session that already ended only has its timers torn down;
                                // otherwise stopUpgrade records CommTimedOut.
                                if (status == GaiaUpdateStatus.Complete || status == GaiaUpdateStatus.Aborted) {
                                    cleanupUpgrade()
                                } else {
                                    stopUpgrade(GaiaUpdateError(GaiaUpdateError.ErrorCode.CommTimedOut))
                                }
                            }
                        }
                        commTimeoutLock.unlock()
                    }
                }
            }, commTimeoutCheckIntervalMSec, commTimeoutCheckIntervalMSec)
        }

        return true
    }

    /**
     * Stops both timeouts and pauses the clock but leaves status, error and the manager alone, so
     * each caller sets the final status itself.
     */
    private fun cleanupUpgrade() {
        rebootDisconnectTimeoutHandler.removeCallbacksAndMessages(null)
        commTimeoutCheckTimer?.cancel()
        commTimeoutCheckTimer = null
        // The lock is reentrant, so this also works when the timer task calls cleanupUpgrade while
        // holding it.
        commTimeoutLock.withLock {
            lastCommMSec = null
        }
    }

    fun commitUpgrade(confirm: Boolean = true): Boolean {
        // Valid only in Commit, set when the manager asks for type 2; once the answer is sent
        // status becomes Committing and the paused clock restarts.
        debugOutInfo("commitUpgrade")
        if (status != GaiaUpdateStatus.Commit) {
            return false
        }
        if (!upgradeManager.sendConfirmation(2, confirm)) {
            return false
        }
        status = GaiaUpdateStatus.Committing
        lastCommMSec = System.currentTimeMillis()
        return true
    }

    fun completeUpgrade(confirm: Boolean = true): Boolean {
        // Valid only in Transferred, set when the manager asks for type 1; after the answer the
        // device is expected to drop for reboot, so status becomes Rebooting.
        debugOutInfo("completeUpgrade")
        if (status != GaiaUpdateStatus.Transferred) {
            return false
        }
        if (!upgradeManager.sendConfirmation(1, confirm)) {
            return false
        }
        status = GaiaUpdateStatus.Rebooting
        // Clears an earlier reboot timeout so only one can fire; headphoneControllerWillTerminate
        // also clears it once the disconnect arrives.
        rebootDisconnectTimeoutHandler.removeCallbacksAndMessages(null)
        rebootDisconnectTimeoutHandler.postDelayed({
            stopUpgrade(GaiaUpdateError(GaiaUpdateError.ErrorCode.RebootTimedOut))
            // Set after stopUpgrade so Aborted holds even when stopUpgrade left the outcome to the
            // disconnect ack; that ack is then ignored, so its cleanup runs here.
            status = GaiaUpdateStatus.Aborted
            cleanupUpgrade()
            // Tells the manager the upgrade link is gone, as the disconnect ack path does.
            upgradeManager.onUpgradeDisconnected()
        }, rebootDisconnectTimeoutMSec)
        return true
    }

    fun abortUpgrade(): Boolean {
        // While a type 1 or type 2 answer is awaited the abort is sent as a negative answer;
        // otherwise the manager aborts. Status becomes Aborting only if that call returned true,
        // and Aborted is set later by stopUpgrade or the disconnect ack.
        debugOutInfo("abortUpgrade")
        val result = when (status) {
            GaiaUpdateStatus.Transferred -> {
                upgradeManager.sendConfirmation(1, false)
            }
            GaiaUpdateStatus.Commit -> {
                upgradeManager.sendConfirmation(2, false)
            }
            else -> {
                upgradeManager.abortUpgrade()
            }
        }
        if (result) {
            status = GaiaUpdateStatus.Aborting
        }
        return result
    }

    // HeadphoneControllerDelegate

    override fun headphoneControllerWillTerminate(controller: HeadphoneController) {
        // A stale controller's termination is ignored.
        if (controller != headphoneController) {
            return
        }
        debugOutInfo("headphoneControllerWillTerminate")

        // Timers stop first; for a reboot, setupUpgrade restarts the communication timer after
        // reconnecting.
        cleanupUpgrade()

        headphoneController?.delegate = null
        headphoneController = null

        // Termination outside Rebooting ends the session with Disconnected; with the controller
        // already null, stopUpgrade decides the outcome at once.
        if (status != GaiaUpdateStatus.Rebooting) {
            stopUpgrade(GaiaUpdateError(GaiaUpdateError.ErrorCode.Disconnected))
            return
        }

        // Waits up to rebootConnectTimeoutMSec; the reboot timeout was already removed by
        // cleanupUpgrade, so this callback decides the outcome.
        connectWithController(controller, rebootConnectTimeoutMSec) { newController ->
            if (newController == null) {
                stopUpgrade(GaiaUpdateError(GaiaUpdateError.ErrorCode.FailedToConnect, GaiaAckStatus.NOT_STATUS))
            } else {
                newController.delegate = this
                headphoneController = newController

                // Resends the connect; the manager is still upgrading, so its ack resumes rather
                // than restarts.
                if (!setupUpgrade()) {
                    error = GaiaUpdateError(GaiaUpdateError.ErrorCode.FailedToConnect, GaiaAckStatus.NOT_STATUS)
                    status = GaiaUpdateStatus.Aborted
                    cleanupUpgrade()
                }
            }
        }
    }

    override fun headphoneControllerDidReceiveCommand(controller: HeadphoneController, cmd: HeadphoneCommand): Boolean {
        if (controller != headphoneController) {
            return false
        }

        var proceeded = false
        // Any command from the device counts as traffic, except in Transferred and Commit, where
        // the clock stays paused while the caller decides.
        commTimeoutLock.withLock {
            lastCommMSec = if (status == GaiaUpdateStatus.Transferred || status == GaiaUpdateStatus.Commit) {
                null
            } else {
                System.currentTimeMillis()
            }
        }
        // After Complete or Aborted nothing is handled, so late commands fall through to the reply
        // below.
        if (status != GaiaUpdateStatus.Complete && status != GaiaUpdateStatus.Aborted) {
            if (cmd is VmUpgradeConnectAck) {
                if (cmd.ackStatus == GaiaAckStatus.SUCCESS) {
                    // Tells a reconnect after reboot, which resumes, from a fresh session, which
                    // starts with MAX_PEYLOAD.
                    if (upgradeManager.isUpgrading()) {
                        debugOutInfo("resumeUpgrade")
                        upgradeManager.resumeUpgrade()
                    } else {
                        if (status != GaiaUpdateStatus.Complete && status != GaiaUpdateStatus.Aborted) {
                            upgradeManager.startUpgrade(MAX_PEYLOAD, false)
                        }
                    }
                } else {
                    stopUpgrade(GaiaUpdateError(GaiaUpdateError.ErrorCode.FailedToConnect, cmd.ackStatus))
                }
                proceeded = true
            } else if (cmd is VmUpgradeDisconnectAck) {
                // A failed disconnect still ends the session, as Aborted with FailedToDisconnect;
                // success yields Complete only from Committing, matching stopUpgrade.
                if (cmd.ackStatus != GaiaAckStatus.SUCCESS) {
                    this.error = GaiaUpdateError(GaiaUpdateError.ErrorCode.FailedToDisconnect, cmd.ackStatus)
                    status = GaiaUpdateStatus.Aborted
                } else {
                    status = if (status == GaiaUpdateStatus.Committing) {
                        GaiaUpdateStatus.Complete
                    } else {
                        GaiaUpdateStatus.Aborted
                    }
                }
                cleanupUpgrade()
                upgradeManager.onUpgradeDisconnected()
                proceeded = true
            } else if (cmd is VmUpgradeControlAck) {
                if (cmd.ackStatus == GaiaAckStatus.SUCCESS) {
                    // Lets the manager send its next packet.
                    upgradeManager.onSuccessfulTransmission()
                } else {
                    stopUpgrade(GaiaUpdateError(GaiaUpdateError.ErrorCode.FailedToControl, cmd.ackStatus))
                }
                proceeded = true
            } else if (cmd is CommandEventNotification) {
                if (cmd.eventType == GaiaNotificationEventType.VMU_PACKET) {
                    upgradeManager.receiveVMUPacket(cmd.eventData)
                    proceeded = true
                }
            } else if (cmd is RegisterNotificationAck) {
                // A missing ackStatus counts as NOT_STATUS, so it is treated as a failure.
                if ((cmd.ackStatus ?: GaiaAckStatus.NOT_STATUS) != GaiaAckStatus.SUCCESS) {
                    stopUpgrade(
                        GaiaUpdateError(
                            GaiaUpdateError.ErrorCode.FailedToNotification,
                            cmd.ackStatus
                        )
                    )
                }
                proceeded = true
            } else if (cmd is UnregisterNotificationAck) {
                // Consumed without checking, because the session is already ending when this is
                // sent.
                proceeded = true
            }
        }

        // An unhandled non-ack Gaia command is answered NOT_SUPPORTED and reported handled; acks
        // and non-Gaia commands just return proceeded.
        if (cmd !is GaiaAck && !proceeded) {
            if (cmd is GaiaCommand) {
                headphoneController?.sendHeadphoneCommandDirect(CommonSendAck(cmd.commandID, GaiaAckStatus.NOT_SUPPORTED))
                return true
            }
        }
        return proceeded
    }

    // UpgradeManagerListener

    override fun sendUpgradePacket(bytes: ByteArray, isTransferringData: Boolean): Boolean {
        // Each packet becomes one VmUpgradeControlRequest; with no controller this returns false
        // to the manager.
        return (headphoneController?.sendHeadphoneCommandDirect(VmUpgradeControlRequest(bytes)) ?: false)
    }

    override fun onUpgradeProcessError(error: UpgradeError) {
        debugOutError("upgrade process error = $error")
        // The setter reports each error to the delegate immediately; codes 3, 1, 4 and 2 also tell
        // the manager to abort, while 5, 6 and any other code only record the error.
        when (error.error) {
            3 -> {
                this.error = GaiaUpdateError(GaiaUpdateError.ErrorCode.DeviceError, error.returnCode)
                upgradeManager.abortUpgrade()
            }
            1 -> {
                this.error = GaiaUpdateError(GaiaUpdateError.ErrorCode.DeviceNotReady)
                upgradeManager.abortUpgrade()
            }
            5 -> {
                this.error = GaiaUpdateError(GaiaUpdateError.ErrorCode.AlreadyProcessing)
            }
            4 -> {
                this.error = GaiaUpdateError(GaiaUpdateError.ErrorCode.Exception)
                upgradeManager.abortUpgrade()
            }
            6 -> {
                this.error = GaiaUpdateError(GaiaUpdateError.ErrorCode.NoFirmwareImage)
            }
            2 -> {
                this.error = GaiaUpdateError(GaiaUpdateError.ErrorCode.InvalidParameter)
                upgradeManager.abortUpgrade()
            }
            else -> this.error = GaiaUpdateError(GaiaUpdateError.ErrorCode.UndefinedError)
        }
    }

    override fun onResumePointChanged(point: Int) {
        debugOutInfo("onResumePointChanged($point)")
        // Points 0–2 map to Transferring, Validating and Transferred; other values change nothing,
        // and a Complete session is never moved back.
        if (status != GaiaUpdateStatus.Complete) {
            when (point.toByte()) {
                0.toByte() -> status = GaiaUpdateStatus.Transferring
                1.toByte() -> status = GaiaUpdateStatus.Validating
                2.toByte() -> status = GaiaUpdateStatus.Transferred
            }
        }
    }

    override fun onUpgradeFinished() {
        debugOutInfo("onUpgradeFinished")
        // Passing null keeps any error already recorded, which then makes the result Aborted.
        stopUpgrade(null)
    }

    override fun onUpgradeAborted() {
        debugOutInfo("onUpgradeAborted")
        // Ends through the same path as onUpgradeFinished, so a disconnect ack or a missing
        // connection sets the final status.
        stopUpgrade(null)
    }

    override fun onFileUploadProgress(uploadedSize: Int) {
        // Passes the manager's uploaded byte count through unchanged.
        delegate.gaiaUpdateControllerDidWriteDfuFirmware(uploadedSize)
    }

    override fun askConfirmationFor(type: Int) {
        debugOutInfo("askConfirmationFor($type)")
        // Types 3 and 5 are answered yes and 4 no without the caller; types 2 and 1 pause the
        // clock and wait for commitUpgrade or completeUpgrade.
        when (type) {
            3 -> upgradeManager.sendConfirmation(type, true)
            4 -> upgradeManager.sendConfirmation(type, false)
            5 -> upgradeManager.sendConfirmation(type, true)
            2 -> {
                // wait for commitUpgrade()
                commTimeoutLock.withLock {
                    lastCommMSec = null
                    status = GaiaUpdateStatus.Commit
                }
            }
            1 -> {
                // Reports the full firmware size as written before the transfer is confirmed.
                delegate.gaiaUpdateControllerDidWriteDfuFirmware(upgradeManager.firmwareSize)
                // After a reboot reconnect status is still Rebooting, so the repeated type 1
                // request is answered yes here instead of asking the caller again.
                if (status == GaiaUpdateStatus.Rebooting) {
                    upgradeManager.sendConfirmation(type, true)
                } else {
                    // wait for completeUpgrade()
                    commTimeoutLock.withLock {
                        lastCommMSec = null
                        status = GaiaUpdateStatus.Transferred
                    }
                }
            }
        }
    }

}
