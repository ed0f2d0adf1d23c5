/*
 * Shows the low-battery stop screen of the update flow, either for LowBatteryDeviceType.Smartphone
 * or, for any other value, for the headphone itself. The wording depends on both the low device
 * and the model type: Separate and Neckband models get the earphone text, every other model type
 * gets the headphone text. The only button closes the flow through the base class, so this screen
 * offers no retry.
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

import com.dalratix.sc.core.headphone.ModelType
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.firmwareDownload.FirmwareServerInfo

/*
バッテリ残量が一定値以下の場合
 */
class UpdateLowBatteryFragment(private val lowBatteryDevice: LowBatteryDeviceType, updateInfo: FwUpdateInfo, fragmentListener: UpdateFragmentListener): UpdateFragment(updateInfo, fragmentListener) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_update_low_battery, container, false)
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

        // The smartphone case always uses a fixed phone image; every other device type uses the
        // model's low-battery image.
        if (lowBatteryDevice == LowBatteryDeviceType.Smartphone) {
            requireView().findViewById<TextView>(R.id.messageText).text = when (updateInfo.targetHeadphone.modelType) {
                // The Separate and Neckband model types share the earphone wording; the else
                // branch covers every other ModelType.
                ModelType.Separate, ModelType.Neckband -> { getString(R.string.FWUpdate_Message_LowBatt_Smartphone_Earphone) }
                else -> { getString(R.string.FWUpdate_Message_LowBatt_Smartphone_Headphone) }
            }
            requireView().findViewById<ImageView>(R.id.messageImage).setImageResource(R.drawable.fwupdate_low_batt_smartphone)
        } else {
            requireView().findViewById<TextView>(R.id.messageText).text = when (updateInfo.targetHeadphone.modelType) {
                ModelType.Separate, ModelType.Neckband -> { getString(R.string.FWUpdate_Message_LowBatt_Earphone) }
                else -> { getString(R.string.FWUpdate_Message_LowBatt_Headphone) }
            }
            // When no model image resolves, for example for an unknown device name or a map with
            // several entries but none for the target channel, this falls back to the bundled
            // separate-type image.
            requireView().findViewById<ImageView>(R.id.messageImage).setImageResource(lowBattImage ?: R.drawable.fwupdate_low_batt_separate)
        }

        // Closing hands control back through the listener after the device set is reset in the
        // base class's Close action.
        requireView().findViewById<Button>(R.id.closeButton).setOnClickListener {
            close()
        }
    }
}
