/*
 * Scans the devices reported as connected over A2DP and creates a HeadphoneController for each one
 * whose name yields model information and that passes the model filter. The builder then waits for
 * each controller's initialization or termination callback. Controllers stay in connecting until
 * they report, and the ones that initialize successfully move into connected. When connecting
 * becomes empty, finishConnect detaches the builder from the connected controllers and hands that
 * set to the delegate. If the scan creates no controller, finishConnect runs right away with an
 * empty set.
 */
package com.dalratix.sc.core.headphone

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.util.Log
import com.dalratix.sc.core.tool.CLASS_NAME
import com.dalratix.sc.core.tool.getConnectedBtDevices
import com.dalratix.sc.core_support.modelInfomationFromDeviceName

class ConnectionBuilder(val delegate: ConnectionBuilderDelegate): HeadphoneController.HeadphoneControllerDelegate {

    interface ConnectionBuilderDelegate {
        fun connectedDevices(headphones: Set<HeadphoneController>) {}
        fun askForConnectToDevice(device: BluetoothDevice): Boolean { return true }
    }

    internal val connecting = mutableSetOf<HeadphoneController>()
    private val connected = mutableSetOf<HeadphoneController>()

    init {
        var connectedModelName: String? = null

        connecting.clear()
        connected.clear()
        getConnectedBtDevices(BluetoothProfile.A2DP) {
            for (device in it) {
                val modelInfomation = modelInfomationFromDeviceName(device.name) ?: continue

                // Once a model has been accepted, only devices of that model are connected
                if (connectedModelName != null) {
                    if (connectedModelName != modelInfomation.modelName) {
                        continue
                    }
                } else {
                    // The first device the delegate accepts fixes the model name, so later devices
                    // of any other model are skipped for the rest of this scan. A declined device
                    // is skipped.
                    if (delegate.askForConnectToDevice(device)) {
                        connectedModelName = modelInfomation.modelName
                    } else {
                        continue
                    }
                }

                var newHeadphone: HeadphoneController? = null
                try {
                    // The builder passes itself as the controller's delegate, which is how the
                    // callbacks below reach it. A device whose constructor throws is logged and
                    // never enters connecting.
                    newHeadphone = HeadphoneController(device, this)
                    connecting.add(newHeadphone)
                } catch (e: Exception) {
                    Log.d(CLASS_NAME, "create HeadphoneController failed = $e")
                    newHeadphone?.cleanup()
                    newHeadphone?.delegate = null
                }
            }
            // With nothing in connecting, no callback would ever arrive to finish the build, so it
            // is finished here.
            if (connecting.size == 0) {
                finishConnect()
            }
        }
    }

    internal fun finishConnect() {
        for (c in connected) {
            // Each reported controller has its delegate cleared, so the builder is no longer its
            // delegate once handed over.
            c.delegate = null
        }

        delegate.connectedDevices(connected)
    }

    override fun headphoneControllerDidInitalized(controller: HeadphoneController, result: Boolean) {
        if (result) {
            // A successful result counts only for a controller still in connecting. The emptiness
            // check below still runs for any other controller.
            if (connecting.contains(controller)) {
                connected.add(controller)
            }
        }

        connecting.remove(controller)

        if (connecting.size == 0) {
            finishConnect()
        }
    }

    override fun headphoneControllerWillTerminate(controller: HeadphoneController) {
        // A controller that terminates is dropped from both sets, so it is not reported even if it
        // had already initialized.
        connecting.remove(controller)
        connected.remove(controller)

        if (connecting.size == 0) {
            finishConnect()
        }
    }
}
