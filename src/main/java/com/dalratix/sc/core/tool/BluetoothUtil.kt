/*
 * Reports the classic Bluetooth devices connected on one profile through a callback. A missing or
 * disabled adapter answers at once with an empty list. Otherwise a profile proxy is requested, and
 * a local listener delivers the result asynchronously, guarded by a shared flag, then closes the
 * proxy.
 */
package com.dalratix.sc.core.tool

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile

import com.dalratix.sc.core_support.getApplicationContext
import com.dalratix.sc.core_support.getBluetoothManager

import kotlin.jvm.internal.Ref

@SuppressLint("MissingPermission")
fun getConnectedBtDevices(profileType: Int, callback: (List<BluetoothDevice>)->Unit) {
	val adapter = getBluetoothManager().getAdapter()
	if (adapter == null) {
		callback(ArrayList<BluetoothDevice>())
		return
	}
	if (!adapter.isEnabled()) {
		callback(ArrayList<BluetoothDevice>())
		return
	}

	class Listener(private val callbacked: Ref.BooleanRef, private val profileType: Int, private val callback: (List<BluetoothDevice>)->Unit, private val adapter: BluetoothAdapter): BluetoothProfile.ServiceListener {
		override fun onServiceConnected(type: Int, prof: BluetoothProfile) {
			if (!callbacked.element) {
				val list = ArrayList<BluetoothDevice>()
				// A proxy for a different profile still ends the request, with an empty list.
				if(type == profileType)	{
					val devices = prof.getConnectedDevices()
					devices.forEach {
						// Tests the classic bit, so dual-mode devices pass and LE-only devices are
						// dropped.
						if (it.type and BluetoothDevice.DEVICE_TYPE_CLASSIC != 0) {
							list.add(it)
						}
					}
				}
				callback(list)
				callbacked.element = true
			}
			// Runs on every connection event, even after the result has already been delivered.
			adapter.closeProfileProxy(type, prof)
		}

		override fun onServiceDisconnected(type: Int) {
			if (!callbacked.element) {
				callback(ArrayList<BluetoothDevice>())
				callbacked.element = true
			}
		}
	}

	// A mutable flag shared by both listener callbacks, so that once a list is delivered, later
	// connect or disconnect events do not call back again.
	val isCallbacked = Ref.BooleanRef()
	isCallbacked.element = false

	val listener = Listener(isCallbacked, profileType, callback, adapter)

	adapter.getProfileProxy(getApplicationContext(), listener, profileType)
}
