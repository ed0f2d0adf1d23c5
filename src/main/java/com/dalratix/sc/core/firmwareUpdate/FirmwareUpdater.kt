/*
 * Provides the shared base for firmware-update flows: startUpdate stores the caller's result
 * callback, and finishUpdate later delivers it once on the main looper. Progress, message and
 * error properties forward every change straight to the delegate, which drives the UI. The
 * protected helpers are steps that subclasses chain together: a version check, a user
 * confirmation, waiting for the A2DP audio link to drop or return, and opening the SPP connection.
 * Each step either calls its continuation or ends the flow through finishUpdate with a numeric
 * code. The A2DP waits poll the connected devices every retryIntervalMSec until their own timeout
 * fires.
 */
package com.dalratix.sc.core.firmwareUpdate

import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import com.dalratix.sc.core.headphone.HeadphoneController
import com.dalratix.sc.core.headphone.connectWithController
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.FirmwareVersion
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetFirmwareVersionCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendFirmwareVersionCommand
import com.dalratix.sc.core.tool.getConnectedBtDevices
import com.dalratix.sc.core_support.modelInfomationFromDeviceName
import java.util.Timer
import java.util.TimerTask

/**
 * Subclasses override startUpdate and call super so nextProc is stored before any helper can reach
 * finishUpdate. After finishUpdate runs, the callback is reset to a no-op, so later finishUpdate
 * calls deliver nothing until startUpdate stores a new one.
 */
open class FirmwareUpdater(val delegate: FwUpdaterDelegate) {
    /**
     * Firmware Update UI Delegate
     */
    interface FwUpdaterDelegate {
        /**
         * Every callback has an empty default, so a delegate only implements the ones it needs.
         */
        fun fwUpdaterUpdateMessage(updater: FirmwareUpdater, message: String) {}
        fun fwUpdaterAddError(updater: FirmwareUpdater, error: Error?) {}
        fun fwUpdaterUpdateProgress(updater: FirmwareUpdater, currentSize: Int, totalSize: Int) {}

        /**
         * Asks the user to confirm an action; the default confirms immediately.
         */
        fun fwUpdaterConfirmAction(updater: FirmwareUpdater, title: String, cancelable: Boolean, callback: (isConfirm: Boolean) -> Unit) { callback(true)}
    }
    //------------------------------------------------------------------------------------------------------------------------------------------------------

    protected val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Starts as a no-op, so a finishUpdate before any startUpdate posts an empty call.
     */
    private var resultCallback: (HeadphoneController?, Int?) -> Unit = { _, _-> }

    //------------------------------------------------------------------------------------------------------------------------------------------------------
    // Error/Progress
    //------------------------------------------------------------------------------------------------------------------------------------------------------

    var errorCode: Error? = null
        // only reported to the delegate, the stored value is not replaced
        set(value) {
            // Every assignment reaches the delegate, including null.
            delegate.fwUpdaterAddError(this, value)
        }

    var isTransferring: Boolean = false

    /**
     * Each setter reports both values, so setting progressMax and then progressCurrent fires two
     * delegate calls, for example (0, 30) and then (0, 30) again.
     */
    var progressCurrent: Int = 0
        set(value) {
            field = value
            delegate.fwUpdaterUpdateProgress(this, value, progressMax)
        }

    var progressMax: Int = 0
        set(value) {
            field = value
            delegate.fwUpdaterUpdateProgress(this, progressCurrent, value)
        }

    var actionMessage: String = ""
        set(value) {
            field = value
            delegate.fwUpdaterUpdateMessage(this, value)
        }

    //------------------------------------------------------------------------------------------------------------------------------------------------------
    // Update procedure
    //------------------------------------------------------------------------------------------------------------------------------------------------------

    open fun startUpdate(headphone: HeadphoneController,
                         firmware: ByteArray,
                         version: FirmwareVersion?,
                         nextProc: (HeadphoneController?, Int?) -> Unit) {
        // The base only records the callback; the update steps themselves belong to the subclass.
        this.resultCallback = nextProc
    }

    /**
     * On success it reads the firmware version once more before reporting, but the reply is
     * ignored and the stored callback always follows.
     */
    open fun finishUpdate(updatedController: HeadphoneController?, errorCode: Int?) {
        fun cleanup() {
            // The callback is copied and reset before posting, so the posted call keeps the
            // original even if startUpdate stores a new one in the meantime.
            val resultCallback = resultCallback
            this.resultCallback = { _, _-> }
            this.uiHandler.post { resultCallback.invoke(updatedController, errorCode) }
        }

        // Any non-null code skips the version query, including 0.
        if (errorCode != null || updatedController == null) {
            cleanup()
        } else {
            updatedController.sendHeadphoneCommand(GetFirmwareVersionCommand()) {_, _ ->
                cleanup()
            }
        }
    }

    /**
     * Continues only when the offered version's toInt() is strictly greater than the channel's
     * current one. For example, 12 against a current 12 ends with finishUpdate(null, 0).
     */
    protected fun checkNeedUpdateProc(controller: HeadphoneController,
                                                       targetCh: HeadphoneChannel?,
                                                       version: FirmwareVersion?,
                                                       callback: () -> Unit) {
        // Ignore check when firmware version was null
        if (version == null) {
            this.uiHandler.post { callback() }
            return
        }

        // A missing target channel falls back to the controller's masterChannel.
        val targetChannel = targetCh ?: controller.masterChannel
        if (targetChannel == null) {
            this.finishUpdate(null, 69633)
            return
        }

        // A reply that is not a SendFirmwareVersionCommand, or has no entry for the channel,
        // counts as a missing version.
        controller.sendHeadphoneCommand(GetFirmwareVersionCommand()) { _, command ->
            val currentVersion = (command as? SendFirmwareVersionCommand)?.firmwareVersion?.get(targetChannel)
            if (currentVersion == null) {
                this.finishUpdate(null, 69634)
                return@sendHeadphoneCommand
            }

            if (version.toInt() > currentVersion.toInt()) {
                this.uiHandler.post { callback() }
            } else {
                this.finishUpdate(null, 0)
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------
    // Message/Alert/User Action
    //--------------------------------------------------------------------------------------------------------------------------------------------
    protected fun waitUserRequest(title: String, nextProc: () -> Unit) {
        // Posting twice shows the confirmation on the main thread and still defers nextProc to a
        // later loop pass, even when the delegate answers synchronously as the default does.
        this.uiHandler.post {
            this.delegate.fwUpdaterConfirmAction(this, title, false) {
                this.uiHandler.post {
                    nextProc()
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------
    // Timeout
    //--------------------------------------------------------------------------------------------------------------------------------------------
    protected val commandTimeoutMSec = 15000L
    /**
     * The waits divide these by 1000 to get a progressMax in seconds, so 30000 gives 30.
     */
    protected val connectTimeoutMSec = 30000L
    protected val retryIntervalMSec  = 2000L
    protected val disconnectTimeoutMSec = 30000L

    //--------------------------------------------------------------------------------------------------------------------------------------------
    // Wireless headphone Bluetooth control
    //--------------------------------------------------------------------------------------------------------------------------------------------
    protected fun waitA2dpDisconnectProc(controller: HeadphoneController?, callback: () -> Unit) {
        // Polls until none of the model's audio port names appear among the connected A2DP
        // devices, then calls callback. If they are still connected after disconnectTimeoutMSec,
        // it ends with finishUpdate(null, 73730) instead. pastTime grows by interval on each
        // retry, so progress reads 2, 4, 6 seconds and so on.
        var pastTime: Long = 0
        var finish = false

        val modelName = controller?.deviceName
        val model = modelInfomationFromDeviceName(modelName ?: "")
        val deviceName = model?.audioPortName
        // An unknown model ends the flow rather than calling callback.
        if (deviceName == null) {
            this.uiHandler.post { this.finishUpdate(null, 73729) }
            return
        }

        // Local handlers shadow the class uiHandler, so removeCallbacksAndMessages(null) clears
        // only this wait's retries or its timeout, never other posts on the shared handler.
        val uiHandler: Handler = Handler(Looper.getMainLooper())
        val timeoutHandler: Handler = Handler(Looper.getMainLooper())
        val interval = this.retryIntervalMSec

        @Suppress("NAME_SHADOWING")
        fun execWaitDisconnect() {
            this.isA2dpConnect(deviceName) {
                // Set by the timeout, so a poll reply that arrives late cannot run callback once
                // the update has ended with the timeout's error.
                if (!finish) {
                    // Cancelling the timeout here keeps it from ending the flow after callback has
                    // run.
                    if (!it) {
                        timeoutHandler.removeCallbacksAndMessages(null)
                        callback()
                    } else {
                        uiHandler.postDelayed({
                            pastTime += interval
                            this.progressCurrent = (pastTime / 1000).toInt()

                            execWaitDisconnect()
                        }, interval)
                    }
                }
            }
        }

        this.progressMax = (this.disconnectTimeoutMSec / 1000).toInt()
        this.progressCurrent = (pastTime / 1000).toInt()
        // The finish flag also covers the first poll, which is posted on the class handler at the
        // end and so is not cleared here.
        timeoutHandler.postDelayed({
            finish = true
            uiHandler.removeCallbacksAndMessages(null)
            this.progressCurrent = this.progressMax
            this.progressCurrent = this.progressMax
            this.finishUpdate(null, 73730)
        }, this.disconnectTimeoutMSec)

        this.uiHandler.post { execWaitDisconnect() }
    }

    /**
     * Polls the same way until a listed port name connects. It never calls finishUpdate:
     * callback(true) means connected, while callback(false) means timeout or an unknown model, and
     * the caller decides what follows.
     */
    protected fun waitA2dpConnectProc(controller: HeadphoneController?, callback: (Boolean) -> Unit) {
        var pastTime: Long = 0

        val modelName = controller?.deviceName
        val model = modelInfomationFromDeviceName(modelName ?: "")
        val deviceName = model?.audioPortName
        if (deviceName == null) {
            this.uiHandler.post { callback(false) }
            return
        }

        val uiHandler: Handler = Handler(Looper.getMainLooper())
        val timeoutHandler: Handler = Handler(Looper.getMainLooper())
        val interval = this.retryIntervalMSec
        var finish = false

        @Suppress("NAME_SHADOWING")
        fun execWaitConnect() {
            this.isA2dpConnect(deviceName) {
                if (!finish) {
                    if (it) {
                        timeoutHandler.removeCallbacksAndMessages(null)
                        callback(true)
                    } else {
                        uiHandler.postDelayed({
                            pastTime += interval
                            this.progressCurrent = (pastTime / 1000).toInt()

                            execWaitConnect()
                        }, interval)
                    }
                }
            }
        }

        this.progressMax = (this.connectTimeoutMSec / 1000).toInt()
        this.progressCurrent = (pastTime / 1000).toInt()
        timeoutHandler.postDelayed({
            finish = true
            uiHandler.removeCallbacksAndMessages(null)
            this.progressCurrent = this.progressMax
            callback(false)
        }, this.connectTimeoutMSec)

        this.uiHandler.post { execWaitConnect() }
    }

    /**
     * Reports true as soon as any connected device's name is in the list. The labelled return
     * stops the loop, so handler runs once; an empty device list gives false.
     */
    private fun isA2dpConnect(deviceName: Array<String>, handler: (Boolean) -> Unit) {
        getConnectedBtDevices(BluetoothProfile.A2DP) { devices ->
            devices.forEach { device ->
                if (deviceName.contains(device.name)) {
                    handler.invoke(true)
                    return@getConnectedBtDevices
                }
            }
            handler.invoke(false)
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------------------------
    // SPP Connection control
    //--------------------------------------------------------------------------------------------------------------------------------------------

    protected fun sppConnectProc(controller: HeadphoneController, callback: (HeadphoneController) -> Unit) {
        // Progress counts whole seconds against a 30-second max.
        var pastSec = 0
        this.progressMax = (this.connectTimeoutMSec / 1000).toInt()
        this.progressCurrent = pastSec
        val timer = Timer()
        // The TimerTask runs on the Timer's own thread, so these progress updates reach the
        // delegate from that thread rather than from the main looper. It first fires after 1 s and
        // then every second until the connect result cancels it.
        timer.schedule(object: TimerTask() {
            override fun run() {
                pastSec++
                this@FirmwareUpdater.progressCurrent = pastSec
            }
        }, 1000, 1000)

        // A null headphone means the connection failed, and the flow ends with code 86017. On
        // success the new controller is passed on to callback.
        connectWithController(controller, this.connectTimeoutMSec) { headphone ->
            timer.cancel()
            if (headphone != null) {
                callback(headphone)
            } else {
                this.finishUpdate(null, 86017)
            }
        }
    }
}
