/*
 * Drives the firmware-update step that connects to the earphone being updated. It shows a guide
 * message and image for the target channel, then searches connected A2DP devices for one of the
 * same model and channel, connects to it, and checks its battery before enabling Next.
 * startConnect begins a chain that runs connectToKnownDevice, the battery check in doConnect and a
 * 1000 ms retry. All callbacks share the connecting flag and the connectRun counter, so
 * cancelConnect or a newer startConnect silences older chains. The accepted controller is stored
 * in updateInfo.targetHeadphone before UpdateProcessFragment is shown.
 */
package com.dalratix.sc.hpcontroller.ui

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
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

import com.dalratix.sc.core.headphone.HeadphoneController
import com.dalratix.sc.core.headphone.ModelInfomation
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.connectTimeoutMSec
import com.dalratix.sc.core.headphone.connectWithDevice
import com.dalratix.sc.core.headphone.firmwareUpdateBatteryRemainLow
import com.dalratix.sc.core.headphone.getDeviceBatteryRemain
import com.dalratix.sc.core.tool.getConnectedBtDevices
import com.dalratix.sc.core_support.modelInfomationFromDeviceName
import com.dalratix.sc.hpcontroller.R
import com.dalratix.sc.hpcontroller.firmwareDownload.FirmwareServerInfo

class UpdateConnectEarphoneFragment(
    updateInfo: FwUpdateInfo,
    fragmentListener: UpdateFragment.UpdateFragmentListener
) : UpdateFragment(updateInfo, fragmentListener) {

    /**
     * Codes passed to showError together with errorStage; each non-zero value sets only the top
     * byte.
     */
    enum class ErrorNum(val rawValue: UInt) {
        NoError(0u),
        NoTargetChannel(0x01000000u),
        FailedToGetBatteryRemain(0x02000000u),
        LowBatteryRemain(0x03000000u),
        AlreadyConnected(0x04000000u),
        NoSupportModel(0x05000000u),
        FailedToConnect(0x06000000u)
    }

    /**
     * True while a connection chain is active; cleared by cancelConnect and on success. While it
     * is true, a Next click does nothing.
     */
    private var connecting = false
    // Counts startConnect calls; a connection chain goes on only while its number is the latest.
    private var connectRun = 0
    /**
     * Addresses whose device name gives no model or a different model; they are skipped on later
     * scans, so an unchanged device is not examined again on every retry.
     */
    private var ignoreDeviceAddresses: MutableList<String> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_update_connect_earphone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ConstraintLayout>(R.id.layout)
            .setPadding(0, this.statusBarHeight, 0, 0)

        // ModeText
        requireView().findViewById<TextView>(R.id.fwServerModeText).text =
            FirmwareServerInfo.modeText
        // The label is shown only when the server mode text is non-empty; INVISIBLE keeps its
        // layout space.
        requireView().findViewById<TextView>(R.id.fwServerModeText).visibility =
            if (requireView().findViewById<TextView>(R.id.fwServerModeText).text.isNotEmpty()) View.VISIBLE else View.INVISIBLE

        // Any channel other than Left, including null, gets the right-side guide; a null channel
        // is then reported by startConnect as NoTargetChannel.
        when (updateInfo.targetChannel) {
            HeadphoneChannel.Left -> {
                requireView().findViewById<TextView>(R.id.messageText).text =
                    getString(R.string.FWUpdate_Guide_Put_L_Out)
                requireView().findViewById<ImageView>(R.id.messageImage)
                    .setImageResource(R.drawable.fwupdate_image_putout_l)
            }
            else -> {
                requireView().findViewById<TextView>(R.id.messageText).text =
                    getString(R.string.FWUpdate_Guide_Put_R_Out)
                requireView().findViewById<ImageView>(R.id.messageImage)
                    .setImageResource(R.drawable.fwupdate_image_putout_r)
            }
        }

        // Next stays disabled until doConnect finds a matching controller with enough battery.
        requireView().findViewById<Button>(R.id.nextButton).isEnabled = false
        requireView().findViewById<Button>(R.id.nextButton).setOnClickListener {
            if (!connecting) {
                val nextFragment = UpdateProcessFragment(updateInfo, fragmentListener)
                showNext(nextFragment)
            }
        }
        requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
            cancelConnect()
            close()
        }
    }

    /**
     * startConnect is called from both onResume and setup; because it cancels and bumps connectRun
     * first, a second call replaces the first chain instead of running beside it.
     */
    override fun onResume() {
        super.onResume()
        startConnect()
    }

    /**
     * Pausing stops the chain; the next onResume starts a fresh one.
     */
    override fun onPause() {
        super.onPause()
        cancelConnect()
    }

    override fun setup() {
        super.setup()
        startConnect()
    }

    override fun cleanup() {
        cancelConnect()
        super.cleanup()
    }

    /**
     * The model must come from the target headphone's device name and the channel must be set,
     * otherwise an error is shown and no chain starts, leaving connecting false.
     */
    private fun startConnect() {
        cancelConnect()
        requireView().findViewById<Button>(R.id.nextButton).isEnabled = false
        val deviceName = updateInfo.targetHeadphone.deviceName
        val model = modelInfomationFromDeviceName(deviceName)
        if (model == null) {
            showError(errorStage, ErrorNum.NoSupportModel.rawValue)
            return
        }
        val channel = updateInfo.targetChannel
        if (channel == null) {
            showError(errorStage, ErrorNum.NoTargetChannel.rawValue)
            return
        }
        // Example: if setup and onResume both call here, the first chain holds run 1 and the
        // second run 2, and every later callback of chain 1 sees run != connectRun and stops.
        val run = ++connectRun
        // Declared before assignment so the lambda can call doConnect with itself, giving a retry
        // every 1000 ms on the main looper until a controller is found, connecting turns false or
        // a later startConnect begins another chain.
        lateinit var retryBlock: () -> Unit
        retryBlock = {
            Handler(Looper.getMainLooper()).postDelayed({
                doConnect(model, channel, run, retryBlock)
            }, 1000)
        }
        // Set before the first doConnect, since every callback checks connecting and would return
        // at once if it were false.
        connecting = true
        doConnect(model, channel, run, retryBlock)
    }

    private fun doConnect(
        model: ModelInfomation,
        channel: HeadphoneChannel,
        run: Int,
        retryBlock: () -> Unit
    ) {
        // Results that arrive after cancelConnect or a newer startConnect are dropped, so a late
        // callback cannot overwrite targetHeadphone or show an error.
        connectToKnownDevice(model, channel, run) { controller ->
            if (!connecting || run != connectRun) {
                return@connectToKnownDevice
            }
            if (controller == null) {
                retryBlock()
            } else {
                updateInfo.targetHeadphone = controller
                getDeviceBatteryRemain(controller, channel) { remain ->
                    if (!connecting || run != connectRun) {
                        return@getDeviceBatteryRemain
                    }
                    if (remain == null) {
                        // バッテリー残量の取得に失敗しました
                        showError(errorStage, ErrorNum.FailedToGetBatteryRemain.rawValue)
                    } else {
                        // Below the threshold the chain ends without clearing connecting, so Next
                        // stays disabled and its click guard stays closed.
                        if (remain < firmwareUpdateBatteryRemainLow) {
                            // 50%未満
                            showLowBattery(LowBatteryDeviceType.Earphone)
                        } else {
                            connecting = false
                            // Enabling is posted to the main looper so the view is touched on the
                            // UI thread, whichever thread delivers the battery result.
                            Handler(Looper.getMainLooper()).post {
                                requireView().findViewById<Button>(R.id.nextButton).isEnabled = true
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only clears the flag; pending callbacks and posted retries still run but return at their
     * connecting check, and a controller that connects meanwhile is cleaned up in
     * connectToKnownDevice.
     */
    private fun cancelConnect() {
        connecting = false
    }

    /**
     * 既にペアリング済みの端末から接続する
     * @param model 取得したい端末のモデル情報
     * @param channel 取得したい端末の親機子機情報
     * @param run the startConnect call this search belongs to
     * @param callback 接続できたコントローラ、見つからなければnull
     */
    private fun connectToKnownDevice(
        model: ModelInfomation,
        channel: HeadphoneChannel,
        run: Int,
        callback: (HeadphoneController?) -> Unit
    ) {
        // Walks the list one device at a time, recursing from each connect callback, so only one
        // connect is in flight. Reaching the end reports null, which makes doConnect schedule a
        // retry. Example: for [A of another model, B of the same model on the wrong channel], A is
        // added to ignoreDeviceAddresses, B connects and is cleaned up, then idx 2 ≥ size 2 gives
        // callback(null).
        fun tryConnect(list: List<BluetoothDevice>, idx: Int) {
            if (!connecting || run != connectRun) {
                return
            }
            if (idx >= list.size) {
                callback(null)
            } else {
                val device = list[idx]
                if (ignoreDeviceAddresses.contains(device.address)) {
                    tryConnect(list, idx + 1)
                } else {
                    val name = device.name
                    val deviceModel = modelInfomationFromDeviceName(name)
                    if (deviceModel == null) {
                        ignoreDeviceAddresses.add(device.address)
                        tryConnect(list, idx + 1)
                    } else if (model.modelName != deviceModel.modelName) {
                        ignoreDeviceAddresses.add(device.address)
                        tryConnect(list, idx + 1)
                    } else {
                        // If the flow was cancelled or restarted while connecting, the new
                        // controller is cleaned up instead of being handed on.
                        connectWithDevice(device, connectTimeoutMSec) { controller: HeadphoneController? ->
                            if (!connecting || run != connectRun) {
                                controller?.cleanup()
                            } else {
                                if (controller == null) {
                                    // A failed connect does not add the device to
                                    // ignoreDeviceAddresses, so it is tried again on the next
                                    // retry.
                                    tryConnect(list, idx + 1)
                                } else {
                                    // Only a controller whose masterChannel matches the target
                                    // channel is accepted; another is cleaned up.
                                    if (controller.masterChannel == channel) {
                                        callback(controller)
                                    } else {
                                        // A wrong-channel device is also not ignored, so it is
                                        // connected and released again on each retry.
                                        controller.cleanup()
                                        tryConnect(list, idx + 1)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Only devices currently connected over the A2DP profile are searched, starting at index
        // 0.
        getConnectedBtDevices(BluetoothProfile.A2DP) { list ->
            tryConnect(list, 0)
        }
    }

    /**
     * Stage value passed with every showError from this fragment.
     */
    val errorStage: UInt
        get() {
            return 4u
        }
}
