/*
 * Runs a firmware update pre-check each time the fragment resumes, and shows the result on screen.
 * The check goes in order: phone battery, headphone battery through GetBatteryLevelCommand,
 * firmware version through GetFirmwareVersionCommand, then FWUpdateChecker.check. Each step starts
 * only from the success callback of the step before it. A check ends in a message with a close
 * button, a low-battery screen, or a hand-off to UpdateNoteFragment. The fields canceled, checkRun
 * and needCheck are shared by every callback, and stopCheckUpdate sets canceled so that late
 * results are ignored.
 */
package com.dalratix.sc.hpcontroller.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dalratix.sc.core.headphone.CommandSendResult
import com.dalratix.sc.core.headphone.HeadphoneController
import com.dalratix.sc.core.headphone.firmwareUpdateBatteryRemainLow
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetBatteryLevelCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetFirmwareVersionCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendBatteryLevelCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendFirmwareVersionCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.FirmwareVersion
import com.dalratix.sc.core_support.checkSmartphoneBatteryLevel
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.firmwareDownload.FWUpdateChecker
import com.dalratix.sc.hpcontroller.firmwareDownload.FirmwareServerInfo
import com.dalratix.sc.hpcontroller.firmwareDownload.ReleaseNoteFile

/**
 * The headphone passed in is wrapped in FwUpdateInfo and read back through
 * updateInfo.targetHeadphone when a check starts.
 */
internal class UpdateCheckFragment(target: HeadphoneController, fragmentListener: UpdateFragmentListener) :
    UpdateFragment(FwUpdateInfo(target), fragmentListener) {
    /**
     * Printed as two hex digits before the error number in showErrorMessage, so 1 becomes "01".
     */
    private val errorStage: Int = 1
    private var canceled = false
    // Counts the checks started; callbacks of an earlier one are dropped.
    private var checkRun = 0
    /**
     * Starts true, so the first onResume of each instance runs a check.
     */
    private var needCheck: Boolean = true
    /**
     * Posts UI work to the main looper, because the command and checker callbacks may arrive on
     * another thread.
     */
    private val uiActionHandler = Handler(Looper.getMainLooper())

    // Error numbers
    enum class ErrorNum(val rawValue: UInt){
        // The top byte holds the category. In the FailedToGetUpdateInfo branch, the low 24 bits
        // are filled with the checker result, the error type and the error param.
        NoError(0x00000000u),
        NoTargetDevice(0x01000000u),
        FailedToGetBatteryRemain(0x02000000u),
        LowBatteryEarphone(0x03000000u),
        LowBatterySmartphone(0x04000000u),
        FailedToGetFirmwareVersion(0x05000000u),
        FailedToGetUpdateInfo(0x06000000u),
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_update_check, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Top padding equal to the status bar height keeps the layout below the status bar.
        requireView()
            .findViewById<ConstraintLayout>(R.id.layout)
            .setPadding(0, getStatusBarHeight(this), 0, 0)

        // Show firmware server mode
        requireView().findViewById<TextView>(R.id.fwServerModeText).text = FirmwareServerInfo.modeText
        // INVISIBLE keeps the label's space in the layout when the server mode text is empty.
        requireView().findViewById<TextView>(R.id.fwServerModeText).visibility =
            if (requireView().findViewById<TextView>(R.id.fwServerModeText).text.isNotEmpty())
                View.VISIBLE else View.INVISIBLE
        // Hidden until showMessage reveals it, so the user can close only once a check has ended
        // with a message.
        requireView().findViewById<Button>(R.id.closeButton).apply {
            visibility = View.INVISIBLE
            setOnClickListener { close() }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the spinner, if the view still exists, and cancels any pending checker work.
        stopCheckUpdate()
    }

    override fun onResume() {
        super.onResume()
        startCheckUpdate()
    }

    override fun onPause() {
        super.onPause()
        // A check still running is cancelled here and runs again on resume.
        if (!canceled) needCheck = true
        stopCheckUpdate()
    }

    override fun cleanup() {
        // Cancels the check before the base class cleanup runs.
        stopCheckUpdate()
        super.cleanup()
    }

    private fun startCheckUpdate() {
        // Spins the working icon around its center once per second, with no end, until
        // stopCheckUpdate clears it.
        val rotate = RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
        rotate.setDuration(1000)
        rotate.repeatCount = Animation.INFINITE
        requireView().findViewById<ImageView>(R.id.working).startAnimation(rotate)

        // needCheck makes the check run once per fragment instance, and again after a pause that
        // cancelled it. Other resumes only restart the spinner.
        if (needCheck) {
            // Cleared before any asynchronous work starts, so another resume during a running
            // check does not start a second run.
            needCheck = false
            // Every callback below checks this flag and the run, so results that arrive after
            // stopCheckUpdate, or from a check a pause cancelled, are dropped.
            canceled = false
            // Each closure captures this run number, and every callback compares it against
            // checkRun.
            val run = ++checkRun

            val target = updateInfo.targetHeadphone

            // Check smartphone battery
            if (!checkSmartphoneBatteryLevel()) {
                // Returns before any command is sent. needCheck stays false, so a later resume
                // does not retry the check.
                showLowBattery(LowBatteryDeviceType.Smartphone)
                return
            }

            // Send GetBatteryLevelCommand
            target.sendHeadphoneCommand( GetBatteryLevelCommand() ) { result, command ->
                // Canceled ?
                if (canceled || run != checkRun) return@sendHeadphoneCommand

                // A null value means the level is unknown, and that case falls through to the
                // FailedToGetBatteryRemain error.
                val remain = target.getMinBatteryRemainPercent()

                if (result == CommandSendResult.Succeeded && command is SendBatteryLevelCommand && remain != null) {
                    // A remaining level below the shared threshold ends the check with the
                    // earphone low-battery screen.
                    if (remain < firmwareUpdateBatteryRemainLow) {
                        showLowBattery(LowBatteryDeviceType.Earphone)
                    }
                    else {
                        // Send GetFirmwareVersionCommand on the main thread
                        Handler(Looper.getMainLooper()).post {
                            target.sendHeadphoneCommand( GetFirmwareVersionCommand() ) { result, command ->
                                // Canceled ?
                                if (canceled || run != checkRun) return@sendHeadphoneCommand

                                if (result == CommandSendResult.Succeeded && command is SendFirmwareVersionCommand) {
                                    // Start check update
                                    Handler(Looper.getMainLooper()).post {
                                        // The checker gets the activity and the headphone, and
                                        // reports a result, an error, a release note and a file
                                        // name.
                                        FWUpdateChecker.check(activity, target) { result, err, note, fwFilename ->
                                            // Canceled ?
                                            if (canceled || run != checkRun) return@check

                                            when (result) {
                                                FWUpdateChecker.Result.UpdateAvailable -> {
                                                        // An available update is usable only when both the
                                                        // note and the file name are present and the note's
                                                        // version string parses.
                                                        if (note == null || fwFilename == null) {
                                                            showErrorMessage(ErrorNum.FailedToGetUpdateInfo.rawValue)
                                                        } else if (FirmwareVersion.versionFromDecimalString(note.header.version) == null) {
                                                        // Firmware file has invalid firmware version
                                                            showErrorMessage(ErrorNum.FailedToGetUpdateInfo.rawValue)
                                                        } else {
                                                            // OK
                                                            showReleaseNote(target, note, fwFilename)
                                                        }
                                                }
                                                FWUpdateChecker.Result.UpToDate -> {
                                                    // The up-to-date case ends with a plain message and
                                                    // no error code.
                                                    showMessage(resources.getString(R.string.FWUpdate_Message_Latest))
                                                }
                                                else -> {
                                                    // Worked example: base 0x06000000, result code 3
                                                    // shifted by 20 gives 0x00300000, error type 2
                                                    // shifted by 16 gives 0x00020000, and param 0x1234.
                                                    // ORed together they give 0x06321234.
                                                    var errNum = ErrorNum.FailedToGetUpdateInfo.rawValue

                                                    // Add FWUpdateChecker.Result code. 4bits
                                                    errNum = errNum or ((result.toCode().and(0x0fu)).shl(20))

                                                    // Add FileLoadError.Type code. 4bits
                                                    if (err != null) {
                                                        val errType = err.type
                                                        if (errType != null)
                                                        // Only the low 4 bits of the type are kept, so a
                                                        // type of 0x12 shows as 2.
                                                        errNum = errNum or ((errType.rawValue.toUInt().and(0x0fu)).shl(16))
                                                        }

                                                    // Add FileLoadError param. 16bits
                                                    val param = err?.param
                                                    if (param is Int) {
                                                        // Keeps the low 16 bits only. A param that is not an
                                                        // Int adds nothing.
                                                        val idNum = param.and(0xffff).toUInt()
                                                        errNum = errNum or idNum
                                                    }

                                                    showErrorMessage(errNum)
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Covers both a failed send and a reply that is not a
                                    // SendFirmwareVersionCommand.
                                    showErrorMessage(ErrorNum.FailedToGetFirmwareVersion.rawValue)
                                }
                            }
                        }
                    }
                } else {
                    // Reached on a failed send, a reply of another type, or an unknown minimum
                    // battery level.
                    showErrorMessage(ErrorNum.FailedToGetBatteryRemain.rawValue)
                }
            }
        }
    }

    private fun stopCheckUpdate() {
            // When the view is gone, the spinner step is skipped, but canceled is still set below.
            view?.findViewById<ImageView>(R.id.working)?.let { v ->
                v.clearAnimation()
                v.visibility = View.INVISIBLE
            }

        canceled = true
        // Also cancels whatever work the checker has in progress, not only the battery and version
        // commands.
        FWUpdateChecker.cancel()
    }

    private fun showErrorMessage(errorNum: UInt? = null) {
        var text = resources.getString(R.string.FWUpdate_Message_CheckError)
        if (errorNum != null) {
            // With errorNum 0x06321234 the text ends in " (01-06321234)". toInt keeps the same
            // bits, so %08x prints them unchanged.
            val stage = String.format("%02x", errorStage)
            val num = String.format("%08x", errorNum.toInt())
            text = "$text (${stage}-${num})"
        }

        showMessage(text)
    }

    internal fun showMessage(message: String) {
        // Posted to the main thread. The stopCheckUpdate call inside marks the check as cancelled,
        // so any later callback of the same run is dropped.
        uiActionHandler.post {
            stopCheckUpdate()
            requireView().findViewById<TextView>(R.id.messageTextView).text = message
            requireView().findViewById<Button>(R.id.closeButton).visibility = View.VISIBLE
        }
    }

    internal fun showReleaseNote(headphone: HeadphoneController, note: ReleaseNoteFile, fwFilename: String) {
        uiActionHandler.post {
            stopCheckUpdate()
            // Replaces this screen with the release note screen for the update that was found.
            showNext(UpdateNoteFragment(headphone, note, fwFilename, fragmentListener))
        }
    }
}
