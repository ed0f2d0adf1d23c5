/*
 * Drives a firmware update over GAIA for a headphone through a fixed chain of callbacks.
 * startUpdate runs the inherited version check, then builds an Updater that starts
 * GaiaUpdateController with the image and turns its status reports into progress messages and a
 * transferring flag. At the Transferred and Commit stages the delegate must confirm before the
 * controller continues. Completion hands the controller from the finished update on to the A2DP
 * wait and finishUpdate, while each failure stage ends the update with its own error code.
 */
package com.dalratix.sc.core.firmwareUpdate

import android.os.Handler
import android.os.Looper
import com.dalratix.sc.core.headphone.HeadphoneController
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.FirmwareVersion

/**
 *  GAIA(DFU) Firmware Updater
 */
class GaiaFirmwareUpdater(delegate: FirmwareUpdater.FwUpdaterDelegate):
    FirmwareUpdater(delegate)
{
    //  === Private Variables / Constants ===

    private var updater: Updater? = null

    //  === Public API ===

    //  --- Override ---

    override fun startUpdate(
        headphone:HeadphoneController,
        firmware: ByteArray,
        version: FirmwareVersion?,
        nextProc: (HeadphoneController?, Int?) -> Unit
    ) {
        // The base class is set up with these arguments before any step below reads or changes its
        // state.
        super.startUpdate(headphone, firmware, version, nextProc)

        actionMessage = "Checking Version..."
        // Each step runs only from the previous step's callback, so the steps happen strictly one
        // after another.
        checkNeedUpdateProc(headphone, null, version) {
            actionMessage = "Checking Version... Done."
            actionMessage = "Initializing..."
            updateProc(headphone, firmware) { updatedController ->
                actionMessage = "A2DP Connecting..."
                waitA2dpConnectProc(headphone) {
                    // it is the boolean that waitA2dpConnectProc passes back; either way the
                    // update still finishes.
                    actionMessage = "A2DP Connecting... " + (if (it) "Done." else "Skip.")

                    //  完了
                    finishUpdate(updatedController, null)
                }
            }
        }
    }

    override fun finishUpdate(updatedController:HeadphoneController?, errorCode:Int?) {
        // Drops the Updater on every ending, whether success or failure.
        updater = null

        super.finishUpdate(updatedController, errorCode)
    }

    //  === Private Functions ===

    //  --- Update ---

    private fun updateProc(
        headphone:HeadphoneController,
        firmware: ByteArray,
        nextProc: (HeadphoneController) -> Unit
    ) {
        // progressCurrent is then set from written byte counts, so progress runs from 0 to the
        // image size.
        progressMax = firmware.size

        updater = Updater(headphone, firmware, this, nextProc, { errorCode ->
            //  失敗
            finishUpdate(null, errorCode)
        })
    }

    //  === Classes ===

    //  --- Updater ---

    class Updater(
        headphone: HeadphoneController,
        private val firmware: ByteArray,
        private val updater: FirmwareUpdater,
        private val nextProc: (HeadphoneController) -> Unit,
        private val errorProc: (Int) -> Unit
    ): GaiaUpdateController.GaiaUpdateControllerDelegate {
        //  === Private Variables / Constants ===

        private val updateController = GaiaUpdateController(headphone, this)
        /**
         * Confirmation prompts are posted to the main looper, so the delegate is asked on the main
         * thread whatever thread reports the status.
         */
        private val uiHandler = Handler(Looper.getMainLooper())

        //  === Public Interface ===

        init {
            // Runs while the Updater is still being built, so a start failure ends the update
            // before the constructor returns.
            if (!updateController.startUpgrade(firmware)) {
                //  開始失敗
                updater.finishUpdate(null, 0x62001)
            }
        }

        //  === GaiaUpdateControllerDelegate ===

        override fun gaiaUpdateControllerDidUpdateDfuStatus(status: GaiaUpdateStatus) {
            // Recomputed on every status, so the flag is true only while the status is
            // Transferring.
            updater.isTransferring = status == GaiaUpdateStatus.Transferring

            when (status) {
                GaiaUpdateStatus.Idle -> updater.actionMessage = "Idle."
                GaiaUpdateStatus.Initializing -> updater.actionMessage = "Initializing..."
                GaiaUpdateStatus.Transferring -> updater.actionMessage = "Transferring..."
                GaiaUpdateStatus.Validating -> updater.actionMessage = "Validating..."
                GaiaUpdateStatus.Transferred -> {
                    updater.actionMessage = "Waiting Reboot..."
                    uiHandler.post {
                        updater.delegate.fwUpdaterConfirmAction(
                            updater,
                            "Reboot",
                            false
                        ) {
                            // The controller only goes on to reboot after the delegate confirms.
                            if (!updateController.completeUpgrade()) {
                                //  再起動失敗
                                updater.finishUpdate(null, 0x62002)
                            }
                        }
                    }
                }

                GaiaUpdateStatus.Rebooting -> updater.actionMessage = "Rebooting..."
                GaiaUpdateStatus.Commit -> {
                    updater.actionMessage = "Waiting Commit..."
                    uiHandler.post {
                        updater.delegate.fwUpdaterConfirmAction(
                            updater,
                            "Commit",
                            false
                        ) {
                            if (!updateController.commitUpgrade()) {
                                //  コミット失敗
                                updater.finishUpdate(null, 0x62003)
                            }
                        }
                    }
                }

                GaiaUpdateStatus.Committing -> updater.actionMessage = "Committing..."
                GaiaUpdateStatus.Complete -> {
                    updater.actionMessage = "Done."
                    // The controller the update controller holds after completion is the one
                    // handed on; without one the update fails.
                    updateController.headphoneController?.also {
                        nextProc(it)
                    } ?: run {
                        //  次のコントローラーがない
                        updater.finishUpdate(null, 0x62004)
                    }
                }

                GaiaUpdateStatus.Aborting -> updater.actionMessage = "Aborting..."
                GaiaUpdateStatus.Aborted -> {
                    updater.actionMessage = "Aborted."

                    //  Gaiaの場合はErrorが来るので取り出し
                    var errorCode = 0x63000
                    updateController.error?.also {
                        (it as? GaiaUpdateError)?.also { gaiaError ->
                            val status = (gaiaError.errorCode.rawValue.toInt() shl 8) and 0x00000f00
                            // A non-Int errorParam counts as 0, and only its low 8 bits are kept
                            // below.
                            val opCode =  (gaiaError.errorParam as? Int) ?: 0

                            errorCode = errorCode or status or (0x000000ff and opCode)
                        }
                    }

                    //  失敗にする
                    errorProc(errorCode)
                }

                else -> {}
            }
        }

        override fun gaiaUpdateControllerDidFailed(error: Error) {
        }

        override fun gaiaUpdateControllerDidWriteDfuFirmware(bytes: Int) {
            // Each report replaces the current value rather than adding to it.
            updater.progressCurrent = bytes
        }
    }
}
