/*
 * Shows the update step that asks the user to put an earbud in, then keeps Next disabled until the
 * target headphone stops reporting itself as connected. A main-looper Handler checks isConnected
 * once a second. start() begins polling and is called from onResume and setup(). stop() clears the
 * polling and is called from onPause and cleanup(), so polling runs only while the screen is
 * active. When a check finds the headphone disconnected, the polling ends and Next is enabled;
 * pressing Next pushes UpdateConnectEarphoneFragment, and Cancel closes the flow through the base
 * class.
 */
package com.dalratix.sc.hpcontroller.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core_support.checkSmartphoneBatteryLevel
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.firmwareDownload.FirmwareServerInfo

class UpdateDisconnectEarphoneFragment(updateInfo: FwUpdateInfo, fragmentListener: UpdateFragmentListener): UpdateFragment(updateInfo, fragmentListener) {
    /**
     * start, stop and checkDisconnect all use this one handler. Each
     * removeCallbacksAndMessages(null) on it drops every pending check, so at most one polling
     * chain is queued at a time.
     */
    private val disconnectCheckTimer = Handler(Looper.getMainLooper())

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_update_disconnect_earphone, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layout = requireView().findViewById<ConstraintLayout>(R.id.layout)
        layout.setPadding(0, getStatusBarHeight(this), 0, 0)

        requireView().findViewById<TextView>(R.id.fwServerModeText).text = FirmwareServerInfo.modeText
        // Empty mode text hides the label with INVISIBLE rather than GONE, so it still takes its
        // space in the layout.
        requireView().findViewById<TextView>(R.id.fwServerModeText).visibility = if (requireView().findViewById<TextView>(R.id.fwServerModeText).text.isNotEmpty()) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        // Only HeadphoneChannel.Left picks the first text and image pair; every other channel
        // value gets the second pair.
        if (updateInfo.targetChannel == HeadphoneChannel.Left) {
            requireView().findViewById<TextView>(R.id.messageText).text = getString(R.string.FWUpdate_Guide_Put_R_In)
            requireView().findViewById<ImageView>(R.id.messageImage).setImageResource(R.drawable.fwupdate_image_putin_r)
        } else {
            requireView().findViewById<TextView>(R.id.messageText).text = getString(R.string.FWUpdate_Guide_Put_LR_In)
            requireView().findViewById<ImageView>(R.id.messageImage).setImageResource(R.drawable.fwupdate_image_putin_l)
        }

        requireView().findViewById<Button>(R.id.nextButton).setOnClickListener {
            // A new FwUpdateInfo is built from the current fields with this fragment as the last
            // argument, instead of passing updateInfo on unchanged.
            showNext(UpdateConnectEarphoneFragment(FwUpdateInfo(updateInfo.targetHeadphone, updateInfo.targetChannel, updateInfo.releaseNote, updateInfo.fwFilename, updateInfo.fwImage, this), fragmentListener))
        }
        // Next starts disabled; only the callback passed to waitDisconnect in start() enables it.
        requireView().findViewById<Button>(R.id.nextButton).isEnabled = false

        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
            close()
        }
    }

    override fun onResume() {
        super.onResume()
        start()
    }

    override fun onPause() {
        super.onPause()
        stop()
    }

    override fun setup() {
        super.setup()
        start()
    }

    override fun cleanup() {
        stop()
        super.cleanup()
    }

    private fun start() {
        // Next is disabled again on every start, so a resumed screen must see the disconnect again
        // before the user can go on.
        requireView().findViewById<Button>(R.id.nextButton).isEnabled = false

        // Clears any polling left from an earlier start, since both onResume and setup can call
        // start.
        stop()
        // If the phone battery check fails, the flow moves to the low-battery screen and no
        // polling is started.
        if (!checkSmartphoneBatteryLevel()) {
            showLowBattery(LowBatteryDeviceType.Smartphone)
            return
        }

        waitDisconnect {
            stop()
            // This runs on the main thread, either directly inside start or from the handler, so
            // the view can be changed here.
            requireView().findViewById<Button>(R.id.nextButton).isEnabled = true
        }
    }

    private fun stop() {
        disconnectCheckTimer.removeCallbacksAndMessages(null)
    }

    /**
     * Checks once right away, then posts itself again every 1000 ms while the headphone stays
     * connected. For example, a disconnect at 2.5 s is first seen by the check at 3 s.
     */
    private fun checkDisconnect(callback: () -> Unit) {
        // Drops any earlier posts so that calling this again never doubles the chain.
        disconnectCheckTimer.removeCallbacksAndMessages(null)
        if (!updateInfo.targetHeadphone.isConnected) {
            callback()
            return
        } else {
            disconnectCheckTimer.postDelayed({
                checkDisconnect(callback)
            }, 1000)
        }
    }

    private fun waitDisconnect(callback: () -> Unit) {
        checkDisconnect(callback)
    }
}
