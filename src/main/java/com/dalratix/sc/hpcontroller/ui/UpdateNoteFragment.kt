/*
 * Shows the version and release note of an available firmware update and lets the user start or
 * close the update flow. The constructor packs the headphone, release note and firmware file name
 * into an FwUpdateInfo for the UpdateFragment base. The update button then builds a fresh
 * FwUpdateInfo for the next screen, choosing the path by how many channels the connected model
 * reports.
 */
package com.dalratix.sc.hpcontroller.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dalratix.sc.core.headphone.ConnectionManager
import com.dalratix.sc.core.headphone.HeadphoneController
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.FirmwareVersion
import com.dalratix.sc.core_support.modelInfomationFromDeviceName
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.firmwareDownload.FirmwareServerInfo
import com.dalratix.sc.hpcontroller.firmwareDownload.ReleaseNoteFile

import java.util.Locale

class UpdateNoteFragment(headphone: HeadphoneController, releaseNote: ReleaseNoteFile, fwFilename: String, fragmentListener: UpdateFragment.UpdateFragmentListener): UpdateFragment(FwUpdateInfo(headphone, null, releaseNote, fwFilename), fragmentListener) {

    /**
     * Stage value passed to showError for failures raised from this screen.
     */
    private val errorStage = 2u

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_update_note, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<ConstraintLayout>(R.id.layout).setPadding(0, getStatusBarHeight(this), 0, 0)

        view.findViewById<TextView>(R.id.fwServerModeText).text = FirmwareServerInfo.modeText
        // The server mode label shows only when FirmwareServerInfo.modeText is non-empty;
        // INVISIBLE rather than GONE keeps its layout space.
        view.findViewById<TextView>(R.id.fwServerModeText).visibility =  if (view.findViewById<TextView>(R.id.fwServerModeText).text.isNotEmpty()) View.VISIBLE else View.INVISIBLE

        updateInfo.releaseNote?.let {
            view.findViewById<TextView>(R.id.fwVersionView).text = FirmwareVersion.versionFromDecimalString(it.header.version).toString()

            // Japanese text is used only under a Japanese default locale; otherwise, or when the
            // Japanese note is empty, the English note is shown.
            val releaseNoteText = if (Locale.getDefault().language == Locale("ja").language) it.relnote.jp else ""
            // Literal backslash-n pairs in the note become real line breaks, so A\nB displays as
            // two lines.
            view.findViewById<TextView>(R.id.releaseNoteView).text = (if (releaseNoteText.isEmpty()) it.relnote.en else releaseNoteText).replace("\\n", "\n")
        }

        view.findViewById<Button>(R.id.updateButton).setOnClickListener {
            // An absent primary device gives an empty name, and whenever no model information
            // comes back the NoTargetDevice error is shown.
            val modelInformation = modelInfomationFromDeviceName(ConnectionManager.primaryDevice?.deviceName ?: "")
            if (modelInformation == null) {
                showError(errorStage, UpdateCheckFragment.ErrorNum.NoTargetDevice.rawValue)
            } else if (modelInformation.existingChannel.size == 1) {
                // A model with exactly one channel goes straight to the update process with no
                // channel set.
                showNext(UpdateProcessFragment(FwUpdateInfo(updateInfo.targetHeadphone, null, updateInfo.releaseNote, updateInfo.fwFilename, null, null), fragmentListener))
            } else {
                // Models with more channels start with the Right channel on the
                // disconnect-earphone screen.
                showNext(UpdateDisconnectEarphoneFragment(FwUpdateInfo(updateInfo.targetHeadphone, HeadphoneChannel.Right, updateInfo.releaseNote, updateInfo.fwFilename, null, null), fragmentListener))
            }
        }
        view.findViewById<Button>(R.id.closeButton).setOnClickListener { close() }
    }
}
