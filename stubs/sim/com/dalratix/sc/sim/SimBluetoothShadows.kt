/*
 * Part of the simulated headphone stand-in: Robolectric shadows that give each simulated device its
 * own RFCOMM socket (Robolectric's own device shadow hands every device the same one), let a socket's
 * connect run to its end when its thread is interrupted, and keep the A2DP proxy offered after the
 * app closes it, as a phone does.
 * Named in robolectric.properties, so every Robolectric run uses them.
 */
package com.dalratix.sc.sim

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import java.util.UUID

@Implements(BluetoothDevice::class)
class SimBluetoothDeviceShadow : ShadowBluetoothDevice() {
    @field:RealObject
    private lateinit var realDevice: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        return SimulatedHeadphone.find(realDevice.address)?.openSocket()
            ?: super.createRfcommSocketToServiceRecord(uuid)
    }
}

@Implements(BluetoothSocket::class)
class SimBluetoothSocketShadow : ShadowBluetoothSocket() {
    @Implementation
    override fun connect() {
        // Robolectric's connect waits on a semaphore that gives up at once for an interrupted
        // thread; a phone's blocking connect takes no notice of the interrupt.
        val interrupted = Thread.interrupted()
        try { super.connect() } finally { if (interrupted) Thread.currentThread().interrupt() }
    }
}

@Implements(BluetoothAdapter::class)
class SimBluetoothAdapterShadow : ShadowBluetoothAdapter() {
    @Implementation
    override fun closeProfileProxy(profile: Int, proxy: BluetoothProfile?) {
    }
}
