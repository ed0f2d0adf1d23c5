/*
 * Drives one firmware update pass for a headphone channel and shows its progress. A Condition
 * state machine is the hub: setCondition stores a new value, and syncToCondition posts the
 * matching UI work to the main thread. Initialized starts process(), which checks the phone
 * battery, gets the firmware image, checks the earphone battery and then runs a protocol-specific
 * FirmwareUpdater. The updater's progress callbacks switch between a spinning image and a byte
 * progress bar. finish() turns the outcome into Succeeded, Error or LowBattery, each of which
 * opens its next screen and then settles in Finished.
 */
package com.dalratix.sc.hpcontroller.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.loader.app.LoaderManager

import com.dalratix.sc.core.firmwareUpdate.EsplFirmwareUpdater
import com.dalratix.sc.core.firmwareUpdate.FirmwareUpdater
import com.dalratix.sc.core.firmwareUpdate.GaiaFirmwareUpdater
import com.dalratix.sc.core.headphone.FirmwareUpdateProtocol
import com.dalratix.sc.core.headphone.HeadphoneController
import com.dalratix.sc.core.headphone.firmwareUpdateBatteryRemainLow
import com.dalratix.sc.core.headphone.getDeviceBatteryRemain
import com.dalratix.sc.core.headphone.ModelType
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.FirmwareVersion
import com.dalratix.sc.core_support.checkSmartphoneBatteryLevel
import com.dalratix.sc.core_support.modelInfomationFromDeviceName
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.firmwareDownload.FileLoadError
import com.dalratix.sc.hpcontroller.firmwareDownload.FirmwareLoader
import com.dalratix.sc.hpcontroller.firmwareDownload.FirmwareServerInfo

class UpdateProcessFragment (
    updateInfo: FwUpdateInfo,
    fragmentListener: UpdateFragment.UpdateFragmentListener
) : UpdateFragment(updateInfo, fragmentListener), FirmwareUpdater.FwUpdaterDelegate {
    /**
     * Each kind sits in bits 24 and up so the lower 24 bits stay free for detail; for example
     * FailedToUpdate is 9 shl 24 = 0x09000000.
     */
    enum class ErrorNum(val rawValue: UInt) {
        NoError(0u),
        NoTargetDevice(1u.shl(24)),
        FailedToGetBatteryRemain(2u.shl(24)),
        LowBatteryEarphone(3u.shl(24)),
        LowBatterySmartphone(4u.shl(24)),
        NoFirmwareUrl(5u.shl(24)),
        FailedToGetFirmwareImage(6u.shl(24)),
        NoUpdateProtocol(7u.shl(24)),
        NoNeedToUpdate(8u.shl(24)),
        FailedToUpdate(9u.shl(24))
    }

    /**
     * Passed to showError together with the packed error code.
     */
    private val errorStage = 5u
    private var errorCode: UInt? = null
    /**
     * Holds only the rotation loop's pending callbacks, so clearing it stops the animation without
     * touching other posted work, which uses separate Handler instances.
     */
    private val animHandler = Handler(Looper.getMainLooper())
    private var firmwareLoader: FirmwareLoader? = null
    private var firmwareUpdater : FirmwareUpdater? = null
    private var transferBytes = 0
    /**
     * Total size reported by the updater; it is the progress bar maximum and the percentage
     * denominator.
     */
    internal var firmwareBytes = 0
    private var lowBattDeviceType: LowBatteryDeviceType? = null

    enum class Condition {
        Initialized, Processing, Wrtiting, Succeeded, Error, LowBattery, Finished
    }
    private var condition = Condition.Initialized
    /**
     * Repeated values are ignored, so a stream of progress callbacks in the same state does not
     * re-run that state's UI work; only a real change schedules a sync.
     */
    internal fun setCondition(value: Condition) {
        if (condition != value) {
            condition = value
            syncToCondition()
        }
    }

    /**
     * A progress redraw is posted only when the count changes; callers set firmwareBytes first so
     * the redraw sees the matching total.
     */
    internal var transferBytes_: Int
        get() = transferBytes
        set(value) {
            if (transferBytes != value) {
                transferBytes = value
                Handler(Looper.getMainLooper()).post { syncTransferProgress() }
            }
        }

    private val lowBattDeviceType_: LowBatteryDeviceType?
        get() = lowBattDeviceType
    /**
     * Only a non-null change moves to LowBattery; clearing to null leaves the condition as it is.
     */
    internal fun setLowBattDeviceType(value: LowBatteryDeviceType?) {
        if (lowBattDeviceType != value) {
            lowBattDeviceType = value
            if (value != null) {
                setCondition(Condition.LowBattery)
            }
        }
    }

    /**
     * A new non-null code moves to Error, and the sync step for Error reads the code back to show
     * the error screen.
     */
    private var errorCode_: UInt?
        get() {
            return errorCode
        }
        set(value) {
            if (errorCode != value) {
                errorCode = value
                if (value != null) {
                    setCondition(Condition.Error)
                }
            }
        }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_update_process, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Top padding equal to the status bar height keeps the layout below it.
        requireView().findViewById<ConstraintLayout>(R.id.layout).setPadding(0, getStatusBarHeight(this@UpdateProcessFragment), 0, 0)
        requireView().findViewById<TextView>(R.id.fwServerModeText).text = FirmwareServerInfo.modeText
        // The server mode label is hidden when no mode text is set, but it keeps its space.
        requireView().findViewById<TextView>(R.id.fwServerModeText).visibility = if (requireView().findViewById<TextView>(R.id.fwServerModeText).text.isNotEmpty()) View.VISIBLE else View.INVISIBLE
        // An earlier retry point is kept if one was passed in; otherwise this fragment becomes the
        // point to return to.
        updateInfo.retryPoint = updateInfo.retryPoint ?: this
        if (modelImage != null) {
            requireView().findViewById<ImageView>(R.id.targetModelImage).setImageResource(modelImage!!)
        }
        // Both indicators start hidden; the first condition sync decides which one appears.
        hideTransferProgress()
        hideUpdateAnimation()
    }

    override fun onResume() {
        super.onResume()
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Replays the current condition. This covers any sync skipped while paused, and for
        // Initialized it starts the update.
        syncToCondition()
    }

    override fun onPause() {
        super.onPause()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Cancels the rotation loop so it does not keep posting while the fragment is off screen.
        stopUpdateAnimation()
    }

    /*
     * Firmware Updater delegate methods
     */
    override fun fwUpdaterUpdateProgress(updater: FirmwareUpdater, currentSize: Int, totalSize: Int) {
        // While image bytes are being sent, the byte counts drive the progress bar; other phases
        // show the spinning image instead.
        if (updater.isTransferring) {
            firmwareBytes = totalSize
            transferBytes_ = currentSize

            setCondition(Condition.Wrtiting)
        } else {
            setCondition(Condition.Processing)
        }
    }

    /*
     * Methods
     */
    override fun setup() {
        super.setup()

        // If the condition is already Initialized, setCondition does nothing, and the start comes
        // from the sync in onResume.
        setCondition(Condition.Initialized)
    }

    override fun cleanup() {
        super.cleanup()
    }

    private fun syncToCondition() {
        // While paused nothing is posted; onResume calls this again so the latest condition is
        // applied then.
        if (paused) {
            return
        }
        // Posting runs the UI work on the main thread even when updater or loader callbacks change
        // the condition. A nested setCondition inside a branch queues its own sync after this one,
        // and each run reads condition at that moment.
        Handler(Looper.getMainLooper()).post {
            when(condition) {
                Condition.Initialized -> {
                    // Moving to Processing first means a second queued sync cannot start process()
                    // again, because it will read Processing.
                    setCondition(Condition.Processing)
                    process()
                }
                Condition.Processing -> {
                    hideTransferProgress()
                    showUpdateAnimation()
                    startUpdateAnimation()
                }
                Condition.Wrtiting -> {
                    stopUpdateAnimation()
                    hideUpdateAnimation()
                    showTransferProgress()
                    syncTransferProgress()
                }
                Condition.Succeeded -> {
                    setCondition(Condition.Finished)
                    // After the right channel, the flow goes on to the left. The next screen gets
                    // fresh info with Left and a null retry point, plus the firmware image stored
                    // by finish, so the image is not fetched again.
                    if (updateInfo.targetChannel == HeadphoneChannel.Right) {
                        showNext(
                            UpdateDisconnectEarphoneFragment(
                                FwUpdateInfo(
                                    updateInfo.targetHeadphone,
                                    HeadphoneChannel.Left,
                                    updateInfo.releaseNote,
                                    updateInfo.fwFilename,
                                    updateInfo.fwImage,
                                    null
                                ),
                                fragmentListener
                            )
                        )
                    } else {
                        showNext(
                            UpdateSucceededFragment(
                                FwUpdateInfo(
                                    updateInfo.targetHeadphone,
                                    updateInfo.targetChannel,
                                    updateInfo.releaseNote,
                                    updateInfo.fwFilename,
                                    updateInfo.fwImage,
                                    updateInfo.retryPoint
                                ),
                                fragmentListener
                            )
                        )
                    }
                }
                Condition.Error -> {
                    // Switching to Finished before showing the screen keeps these terminal
                    // branches from running again on a later resume.
                    setCondition(Condition.Finished)
                    errorCode_?.let {
                        showError(errorStage, it)
                    }
                }
                Condition.LowBattery -> {
                    setCondition(Condition.Finished)
                    lowBattDeviceType_?.let {
                        showLowBattery(it)
                    }
                }
                Condition.Finished -> {
                    // In the final state the image stays visible but no longer rotates.
                    showUpdateAnimation()
                    stopUpdateAnimation()
                }
            }
        }
    }

    private fun process() {
        // The phone battery is checked before any download, so a low phone stops the update before
        // any work starts.
        if (!checkSmartphoneBatteryLevel()) {
            setLowBattDeviceType(LowBatteryDeviceType.Smartphone)
            return
        }
        firmwareFileDownload { error, failure, firmware ->
            if (error != ErrorNum.NoError) {
                // Example: FailedToGetFirmwareImage with failure type 3 and param 0x1234 becomes
                // 0x06000000 or 0x00300000 or 0x1234 = 0x06301234. A param that is not an Int is
                // dropped.
                var errNum = error.rawValue

                // bits 20-23: download error type
                if (failure?.type != null) {
                    errNum = errNum.or((failure.type.rawValue.toUInt() and 0x0fu).shl(20))
                }

                // bits 0-19: download error parameter
                if (failure?.param != null) {
                    val p = failure.param as? Int
                    if (p != null) {
                        errNum = errNum.or(p.toUInt() and 0xfffffu)
                    }
                }

                errorCode_ = errNum
            } else {
                if (firmware == null) {
                    // The success callback can report NoError with no bytes; that case is reported
                    // as a missing image.
                    errorCode_ = ErrorNum.FailedToGetFirmwareImage.rawValue
                } else {
                    checkEarphoneBatteryLevel { earphoneErr ->
                        if (earphoneErr == ErrorNum.LowBatteryEarphone) {
                            setLowBattDeviceType(LowBatteryDeviceType.Earphone)
                        } else if (earphoneErr != ErrorNum.NoError) {
                            errorCode_ = earphoneErr.rawValue
                        } else {
                            update(firmware) { updateErr, errInfo, newHp ->
                                finish(updateErr, errInfo, newHp, firmware)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves the image in this order: the cached image, then a download of fwFilename through
     * FirmwareServerInfo. Each early exit reports through completion before returning.
     */
    private fun firmwareFileDownload(completion: (ErrorNum, FileLoadError?, ByteArray?) -> Unit) {
        val image = updateInfo.fwImage
        if (image != null) {
            completion(ErrorNum.NoError, null, image)
            return
        }
        val url = updateInfo.fwFilename
        if (url == null) {
            completion(ErrorNum.NoFirmwareUrl, null, null)
            return
        }
        val activity_ = activity ?: run {
            completion(ErrorNum.FailedToGetFirmwareImage, null, null)
            return
        }
        val task = FirmwareServerInfo.instance.task(url, activity_) ?: run {
            completion(ErrorNum.FailedToGetFirmwareImage, null, null)
            return
        }
        // The loader reference is held only until its success or failure callback clears it; the
        // third callback ignores its arguments.
        firmwareLoader = FirmwareLoader(
            task,
            activity_,
            LoaderManager.getInstance(activity_),
            {
                firmwareLoader = null

                completion(ErrorNum.NoError, null, it)
            },
            {
                firmwareLoader = null

                completion(ErrorNum.FailedToGetFirmwareImage, it, null)
            },
            { _, _, _ -> }
        )
    }

    private fun checkEarphoneBatteryLevel(completion: (ErrorNum) -> Unit) {
        // Without a target channel, the right channel's battery is read.
        getDeviceBatteryRemain(updateInfo.targetHeadphone, updateInfo.targetChannel ?: HeadphoneChannel.Right) {
            if (it == null) {
                completion(ErrorNum.FailedToGetBatteryRemain)
                return@getDeviceBatteryRemain
            }
            // A level equal to the threshold passes; only a level strictly below it counts as low.
            completion(if (it < firmwareUpdateBatteryRemainLow) ErrorNum.LowBatteryEarphone else ErrorNum.NoError)
        }
    }

    internal fun update(firmware: ByteArray, completion: (ErrorNum, UInt?, HeadphoneController?) -> Unit) {
        val hp = updateInfo.targetHeadphone
        val releaseNote = updateInfo.releaseNote

        // A missing release note gives an empty version string to versionFromDecimalString.
        val version = releaseNote?.header?.version ?: ""
        val targetVersion = FirmwareVersion.versionFromDecimalString(version)
        val model = modelInfomationFromDeviceName(hp.deviceName)
        // The protocol is looked up from the device name; models without ESPL_DFU or GAIA report
        // NoUpdateProtocol and no update starts.
        val updater = if (model?.fwUpdateProtocol == FirmwareUpdateProtocol.ESPL_DFU) {
            EsplFirmwareUpdater(this)
        } else if (modelInfomationFromDeviceName(hp.deviceName)?.fwUpdateProtocol == FirmwareUpdateProtocol.GAIA) {
            GaiaFirmwareUpdater(this)
        } else {
            completion(ErrorNum.NoUpdateProtocol, null, hp)
            return
        }
        firmwareUpdater = updater
        updater.startUpdate(hp, firmware, targetVersion) { newHp, error ->
            firmwareUpdater = null

            // Error 0 means the device needs no update, which finish treats as success. Other
            // codes are kept for the error screen, and null means success with the controller the
            // updater returned.
            if (error != null && error == 0) {
                completion(ErrorNum.NoNeedToUpdate, null, hp)
            } else if (error != null) {
                completion(ErrorNum.FailedToUpdate, error.toUInt(), null)
            } else {
                completion(ErrorNum.NoError, null, newHp)
            }
        }
    }

    /**
     * Maps an update result onto the state machine, treating NoNeedToUpdate the same as NoError.
     */
    private fun finish(result: ErrorNum, errInfo: UInt?, controller: HeadphoneController?, firmware: ByteArray?) {
        if (result == ErrorNum.LowBatteryEarphone) {
            setLowBattDeviceType(LowBatteryDeviceType.Earphone)
        } else if (result == ErrorNum.LowBatterySmartphone) {
            setLowBattDeviceType(LowBatteryDeviceType.Smartphone)
        } else if (result != ErrorNum.NoError && result != ErrorNum.NoNeedToUpdate) {
            // Keeps the kind in the top byte and puts the low 24 bits of errInfo underneath.
            // FailedToUpdate with errInfo 0x1234 gives 0x09001234, and a null errInfo gives
            // 0x09000000.
            errorCode_ = result.rawValue.and(0xffffffu.inv()).or((errInfo ?: 0u) and 0xffffffu)
        } else {
            if (controller != null) {
                updateInfo.targetHeadphone = controller
            }
            // Stores the image so later screens can reuse it.
            updateInfo.fwImage = firmware
            setCondition(Condition.Succeeded)
        }
    }

    private fun showTransferProgress() {
        // The message depends on the model type: neckband and separate models get their own
        // wording.
        requireView().findViewById<TextView>(R.id.updatingText).text = when (updateInfo.targetHeadphone.modelType) {
            ModelType.Neckband -> getString(R.string.FWUpdate_Message_Updating_Earphone)
            ModelType.Separate -> getString(R.string.FWUpdate_Message_Updating_SeparatePhone)
            else -> getString(R.string.FWUpdate_Message_Updating_Headphone)
        }
        requireView().findViewById<ProgressBar>(R.id.transferImage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.transferText).visibility = View.VISIBLE
    }

    private fun hideTransferProgress() {
        requireView().findViewById<ProgressBar>(R.id.transferImage).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.transferText).visibility = View.INVISIBLE
    }

    private fun syncTransferProgress() {
        if (paused) {
            return
        }
        requireView().findViewById<ProgressBar>(R.id.transferImage).max = firmwareBytes
        requireView().findViewById<ProgressBar>(R.id.transferImage).progress = transferBytes
        // A total of zero shows 0% instead of dividing by zero; 512 of 2048 bytes gives 25%.
        val percent = if (firmwareBytes == 0) 0 else (transferBytes.toDouble() / firmwareBytes.toDouble() * 100).toInt()
        requireView().findViewById<TextView>(R.id.transferText).text = "$percent%"
    }

    private fun showUpdateAnimation() {
        requireView().findViewById<TextView>(R.id.updatingText).text = when (updateInfo.targetHeadphone.modelType) {
            ModelType.Neckband -> getString(R.string.FWUpdate_Message_Processing_Earphone)
            ModelType.Separate -> getString(R.string.FWUpdate_Message_Processing_SeparatePhone)
            else -> getString(R.string.FWUpdate_Message_Processing_Headphone)
        }
        requireView().findViewById<ImageView>(R.id.updatingImage).visibility = View.VISIBLE
    }

    private fun hideUpdateAnimation() {
        requireView().findViewById<ImageView>(R.id.updatingImage).visibility = View.INVISIBLE
    }

    private fun animate(durationMillis: Long) {
        // The loop ends on its own once the image is hidden.
        if (requireView().findViewById<ImageView>(R.id.updatingImage).visibility != View.VISIBLE) {
            return
        }
        // A full turn around the image's centre. repeatCount 1 plays it twice, but the next call
        // restarts it after one duration, so the spin looks continuous.
        val animation = RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)

        animation.duration = durationMillis
        animation.repeatCount = 1
        requireView().findViewById<ImageView>(R.id.updatingImage).startAnimation(animation)
        animHandler.postDelayed({
            animate(durationMillis)
        }, durationMillis)
    }

    private fun startUpdateAnimation() {
        // Clears any pending loop first so that repeated starts do not run two loops at once.
        animHandler.removeCallbacksAndMessages(null)
        animate(1000)
    }

    private fun stopUpdateAnimation() {
        animHandler.removeCallbacksAndMessages(null)
        requireView().findViewById<ImageView>(R.id.updatingImage).clearAnimation()
    }

    private fun startTransfer(firmware: ByteArray) { // no use
        setCondition(Condition.Wrtiting)
        firmwareBytes = 100
        countTransfer(firmware, 1)
    }

    private fun finishTransfer(firmware: ByteArray) {
        finish(ErrorNum.LowBatteryEarphone, null, updateInfo.targetHeadphone, firmware)
    }

    private fun countTransfer(firmware: ByteArray, bytes: Int) {
        transferBytes_ = bytes
        if (bytes < firmwareBytes) {
            Handler(Looper.getMainLooper()).postDelayed({
                countTransfer(firmware, bytes + 1)
            }, 30)
        } else {
            setCondition(Condition.Processing)
            Handler(Looper.getMainLooper()).postDelayed({
                finishTransfer(firmware)
            }, 3000)
        }
    }
}
