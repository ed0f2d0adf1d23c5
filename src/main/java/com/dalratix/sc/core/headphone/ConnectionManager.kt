/*
 * Keeps one shared, ordered list of headphone controllers in a companion object and matches
 * entries by deviceAddress rather than by object identity. setDevices replaces the list with the
 * connected controllers from a set and calls cleanup on old ones whose address is gone. addDevice
 * replaces or appends an entry, removeDevice drops entries by address, and clearDevices cleans up
 * everything. The first entry serves as primaryDevice.
 */
package com.dalratix.sc.core.headphone

import android.util.Log
import com.dalratix.sc.core.tool.CLASS_NAME

class ConnectionManager {

    companion object {
        private var connectedDevices = mutableListOf<HeadphoneController>()
        /**
         * setDevices reassigns the backing list, so a list obtained before that call no longer
         * changes. Add, remove and clear mutate the current list in place.
         */
        val targetDevices: List<HeadphoneController> get() = connectedDevices
        val primaryDevice: HeadphoneController? get() = connectedDevices.firstOrNull()

        fun setDevices(devices: Set<HeadphoneController>) {
            val newDevices = mutableListOf<HeadphoneController>()

            for (device in devices) {
                if (device.isConnected) {
                    newDevices.add(device)
                }
            }

            for (oldDevice in connectedDevices) {
                // An old controller is cleaned up only when no new connected device shares its
                // address.
                val newDevice = newDevices.firstOrNull { it.deviceAddress == oldDevice.deviceAddress }
                if (newDevice == null) {
                    oldDevice.cleanup()
                }
            }

            connectedDevices = newDevices

            Log.i(CLASS_NAME, "setDevices: count = ${connectedDevices.size}")
        }

        fun clearDevices() {
            for (device in connectedDevices) {
                device.cleanup()
            }
            connectedDevices.clear()
            Log.i(CLASS_NAME, "clearDevices")
        }

        fun addDevice(device: HeadphoneController) {
            for (index in 0 until connectedDevices.size) {
                if (connectedDevices[index].deviceAddress == device.deviceAddress) {
                    // Replacing keeps the entry's position, so a replaced first entry is still
                    // primaryDevice. The replaced controller is not cleaned up.
                    connectedDevices[index] = device
                    Log.i(CLASS_NAME, "addDevice(replace): ${device.deviceName}(${device.deviceAddress}), count = ${connectedDevices.size}")
                    return
                }
            }

            connectedDevices.add(device)
            Log.i(CLASS_NAME, "addDevice(add): ${device.deviceName}(${device.deviceAddress}), count = ${connectedDevices.size}")
        }

        fun removeDevice(device: HeadphoneController) {
            // The snapshot is diffed after removal only to log each dropped entry. Two entries
            // with the same address produce two log lines, and no cleanup is called.
            val oldItems = connectedDevices.toMutableSet()
            connectedDevices.removeAll { it.deviceAddress == device.deviceAddress }

            for (remove in oldItems.subtract(connectedDevices)) {
                Log.i(CLASS_NAME, "removeDevice: ${remove.deviceName}(${remove.deviceAddress}), count = ${connectedDevices.size}")
            }
        }
    }
}
