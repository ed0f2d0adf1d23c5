/*
 * Helpers that check a headphone link, read its battery level and connect to a headphone, all
 * through callbacks, with the connection work on the main looper. verifyHeadphoneConnection
 * accepts a controller only if it reports being connected and its address is among the connected
 * A2DP devices. getDeviceBatteryRemain asks for the battery level and reads one channel's percent
 * from the controller. ConnectWithController keeps building a HeadphoneController for a known
 * device, one second after each failure, until one initializes or the timeout fires.
 * connectWithDeviceName runs discovery, attaches to the first device with a matching name, and
 * uses a timedOut flag to drop late results.
 */
package com.dalratix.sc.core.headphone

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetBatteryLevelCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendBatteryLevelCommand
import com.dalratix.sc.core.tool.CLASS_NAME
import com.dalratix.sc.core.tool.getConnectedBtDevices
import com.dalratix.sc.core_support.getBluetoothManager

const val firmwareUpdateBatteryRemainLow = 50.0

const val connectTimeoutMSec = 3000L

fun verifyHeadphoneConnection(controller: HeadphoneController?, callback: (Boolean) -> Unit) {
	// Posting to the main looper means the callback always runs there, even for a null controller.
	Handler(Looper.getMainLooper()).post {
		if (controller == null) {
			callback(false)
			return@post
		}
		if (!controller.isConnected) {
			callback(false)
			return@post
		}
		// The controller's own flag is not enough: the address must also match a connected A2DP
		// device, and an empty list gives false.
		getConnectedBtDevices(BluetoothProfile.A2DP) { devices ->
			for (device in devices) {
				if (device.address == controller.deviceAddress) {
					callback(true)
					// Leaving the lambda at the first match keeps the callback from also getting
					// false.
					return@getConnectedBtDevices
				}
			}
			callback(false)
		}
	}
}

fun getDeviceBatteryRemain(
	controller: HeadphoneController,
	channel: HeadphoneChannel,
	callback: (Float?) -> Unit) {
	// The result flag is not checked; any reply other than SendBatteryLevelCommand, or a channel
	// missing from the map, gives null.
	controller.sendHeadphoneCommand(GetBatteryLevelCommand()) { result, resCommand ->
		val percent = if (resCommand is SendBatteryLevelCommand) {
			controller.getBatteryRemainPercent()[channel]
		}
		else {
			null
		}
		callback(percent)
	}
}

fun connectWithController(
	controller: HeadphoneController,
	timeoutMSec: Long,
	callback: (HeadphoneController?) -> Unit) {
	// Only the controller's device is used, so a new controller is built rather than the one
	// passed in.
	connectWithDevice(controller.device, timeoutMSec, callback)
}

// Keeps creating a controller for the device until one initializes or the timeout expires.
private class ConnectWithController(
	private val timeoutMSec: Long,
	private val callback: (HeadphoneController?) -> Unit,
	private val device: BluetoothDevice) : HeadphoneController.HeadphoneControllerDelegate {

	private val retryHandler = Handler(Looper.getMainLooper())

	private val timeoutHandler = Handler(Looper.getMainLooper())

	private var timedOut = false

	/**
	 * The attempt in progress; delegate calls from any other controller are ignored.
	 */
	private var connecting: HeadphoneController? = null
	fun start() {
		// When the timeout fires it cancels pending retries, detaches and cleans up the current
		// attempt and reports null; timedOut then stops retry from scheduling more attempts.
		timeoutHandler.postDelayed({
			retryHandler.removeCallbacksAndMessages(null)
			timeoutHandler.removeCallbacksAndMessages(null)
			timedOut = true
			Log.d(CLASS_NAME, "connect timed out")
			connecting?.delegate = null
			connecting?.cleanup()
			connecting = null
			callback(null)
		}, timeoutMSec)
		retryHandler.post {
			connect()
		}
	}

	private fun connect() {
		try {
			// A constructor that throws leads straight to retry; otherwise the outcome arrives
			// through the delegate methods.
			connecting = HeadphoneController(
				device, this
			)
		}
		catch (e: Exception) {
			Log.d(CLASS_NAME, "create HeadphoneController failed = $e")
			retry()
		}
	}

	private fun retry() {
		connecting?.delegate = null
		connecting?.cleanup()
		connecting = null
		if (!timedOut) {
			// With a 3000 ms timeout and attempts that fail at once, tries start at about 0, 1000
			// and 2000 ms before null is reported at 3000.
			retryHandler.postDelayed({
				connect()
			}, 1000)
		}
	}

	override fun headphoneControllerDidInitalized(
		controller: HeadphoneController,
		result: Boolean) {
		if (controller != connecting) {
			return
		}
		if (result) {
			retryHandler.removeCallbacksAndMessages(null)
			timeoutHandler.removeCallbacksAndMessages(null)
			// Clearing the delegate keeps a later termination of the working controller from
			// starting a retry.
			connecting?.delegate = null
			if (!timedOut) {
				callback(controller)
			}
			else {
				controller.cleanup()
			}
		}
		else {
			retry()
		}
	}

	override fun headphoneControllerWillTerminate(controller: HeadphoneController) {
		if (controller != connecting) {
			return
		}
		retry()
	}
}

fun connectWithDevice(
	device: BluetoothDevice,
	timeoutMSec: Long,
	callback: (HeadphoneController?) -> Unit) {
	ConnectWithController(timeoutMSec, callback, device).start()
}

fun connectWithDeviceName(
	deviceName: String,
	timeoutMSec: Long,
	context: Context,
	callback: (HeadphoneController?) -> Unit) {
	class Receiver : BroadcastReceiver(),
		HeadphoneController.HeadphoneControllerDelegate {

		private val manager: BluetoothManager = getBluetoothManager()

		private val adapter: BluetoothAdapter = manager.adapter

		private val timeoutHandler = Handler(Looper.getMainLooper())

		private var timedOut = false

		private var found = false

		fun startScan() {
			Handler(Looper.getMainLooper()).post {
				context.registerReceiver(
					this,
					IntentFilter(
						BluetoothDevice.ACTION_FOUND
					)
				)
				// If discovery cannot start, null is reported at once and no timeout is scheduled.
				if (!adapter.startDiscovery()) {
					timeoutHandler.removeCallbacksAndMessages(null)
					stopScan()
					callback(null)
					return@post
				}

				timeoutHandler.postDelayed({
					timedOut = true
					stopScan()
					callback(null)
				}, timeoutMSec)
			}
		}

		fun stopScan() {
			// The work is posted, so broadcasts already queued may still arrive; the catch covers
			// a receiver that is already unregistered.
			Handler(Looper.getMainLooper()).post {
				try {
					context.unregisterReceiver(this)
				}
				catch (_: Exception) {
					// not registered
				}
				adapter.cancelDiscovery()
			}
		}

		override fun onReceive(
			context: Context?,
			intent: Intent?) {
			if (!timedOut) {
				if (intent?.action == BluetoothDevice.ACTION_FOUND) {
					val device =
						intent.getParcelableExtra<BluetoothDevice>(
							BluetoothDevice.EXTRA_DEVICE
						)
					// Only the first device with a matching name is used; found also covers
					// broadcasts already queued before the posted unregister runs.
					if (device != null && device.name == deviceName && !found) {
						found = true
						stopScan()
						// No reference is kept; the controller reports back only through this
						// delegate.
						HeadphoneController(
							device, this
						)
					}
				}
			}
		}

		override fun headphoneControllerDidInitalized(
			controller: HeadphoneController,
			result: Boolean) {
			// Results after the timeout are dropped so the callback does not fire twice; the late
			// controller is cleaned up.
			if (!timedOut) {
				timeoutHandler.removeCallbacksAndMessages(null)
				if (result) {
					callback(controller)
				}
				else {
					callback(null)
				}
			}
			else {
				controller.cleanup()
			}
		}

		override fun headphoneControllerWillTerminate(controller: HeadphoneController) {
			// A termination before the timeout reports null.
			if (!timedOut) {
				timeoutHandler.removeCallbacksAndMessages(null)
				callback(null)
			}
		}
	}

	Receiver().startScan()
}
