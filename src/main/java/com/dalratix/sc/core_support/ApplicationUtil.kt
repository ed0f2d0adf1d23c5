/*
 * Top-level helpers that reach the context and system services through Application's stored
 * instance. They can only be called after Application.onCreate has set that instance.
 */
package com.dalratix.sc.core_support

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.dalratix.sc.hpcontroller.Application

fun getApplicationContext(): Context {
    return Application.getInstance()
}

fun getBluetoothManager(): BluetoothManager {
    return Application.getInstance().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
}

fun checkSmartphoneBatteryLevel(): Boolean {
    // Registering a null receiver returns the current sticky battery broadcast without subscribing
    // to later changes.
    val batteryStatus: Intent? = IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { ifilter ->
        getApplicationContext().registerReceiver(null, ifilter)
    }
    // Are we charging / charged?
    val status: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
    val isCharging: Boolean = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL

    // Battery level as a fraction of the scale
    val batteryPct: Float? = batteryStatus?.let { intent ->
        val level: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale: Int = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

        level / scale.toFloat()
    }
    // With no broadcast the result is -100, which fails the threshold below. Level 40 on scale 100
    // gives 40.
    val percentage = (batteryPct ?: -1f) * 100f

    // Passes when the battery is at least half full, or is charging or full at any level.
    return ((percentage >= 50.0f) || isCharging)
}

fun isDebugBuild() : Boolean {
    return false
}

fun isCmdDebugger() : Boolean {
    return false
}
