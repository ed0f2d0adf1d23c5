/*
 * Shows the firmware-update failure screen. The failure message may get a hex error code built
 * from stage and code, the model's failure image is shown when one resolves, and the Retry and
 * Cancel buttons are routed to the base class. Retry is enabled only when updateInfo.retryPoint is
 * set.
 */
package com.dalratix.sc.hpcontroller.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.firmwareDownload.FirmwareServerInfo

/*
フームウェアアップデート失敗
 */
class UpdateFailedFragment(private val stage: UInt?, private val code: UInt?, updateInfo: FwUpdateInfo, fragmentListener: UpdateFragmentListener): UpdateFragment(updateInfo, fragmentListener) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_update_failed, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layout = requireView().findViewById<ConstraintLayout>(R.id.layout)
        layout.setPadding(0, getStatusBarHeight(this), 0, 0)

        requireView().findViewById<TextView>(R.id.fwServerModeText).text = FirmwareServerInfo.modeText
        requireView().findViewById<TextView>(R.id.fwServerModeText).visibility = if (requireView().findViewById<TextView>(R.id.fwServerModeText).text.isNotEmpty()) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        // The code is added only when both stage and code are non-null. For example, stage 3 and
        // code 0x1A2B give "03-00001a2b", so the text ends with " (03-00001a2b)".
        var errorString: String? = null
        if (stage != null && code != null) {
            val s = String.format("%02x", stage.toInt())
            // toInt keeps the UInt bits, so codes above Int.MAX_VALUE become negative Ints. %x
            // prints them as two's-complement hex, so 0xFFFFFFFFu still shows as "ffffffff".
            val c = String.format("%08x", code.toInt())
            errorString = "${s}-${c}"
        }
        var messageText = getString(R.string.FWUpdate_Message_Failed)
        if (errorString != null) { messageText += " (${errorString})" }
        requireView().findViewById<TextView>(R.id.messageText).text = messageText

        // A local copy reads the base-class getter once and lets it smart-cast to Int. When it is
        // null, the image set in the layout stays.
        val failedImage = failedImage
        if (failedImage != null) {
            requireView().findViewById<ImageView>(R.id.messageImage).setImageResource(failedImage)
        }

        // In the base class, Retry acts only through updateInfo.retryPoint, so the button is
        // disabled when it is null.
        requireView().findViewById<Button>(R.id.retryButton).isEnabled = updateInfo.retryPoint != null
        requireView().findViewById<Button>(R.id.retryButton).setOnClickListener {
            retry()
        }
        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
            close()
        }
    }
}
