/*
 * Checks that the Bluetooth runtime permissions are held, requests the missing ones through
 * MainActivity, and publishes the outcome through the granted LiveData. check() starts a
 * background thread that collects missing permissions, posts the system request to the main looper
 * and blocks on requestPermissionSemaphore. The activity must pass the request result to
 * applyPermissionsResult, which records the denied permissions and releases the semaphore. The
 * thread then posts true only if nothing was denied. On API levels up to R the list is empty and
 * granted becomes true without asking.
 */
package com.dalratix.sc.hpcontroller.bluetooth

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dalratix.sc.core.tool.CLASS_NAME
import com.dalratix.sc.hpcontroller.ui.MainActivity
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore

class BluetoothPermission {

    companion object {

        private var checkThread: Thread? = null

        /**
         * Null until the first check finishes, and isGranted reads null as false.
         */
        internal val _granted = MutableLiveData<Boolean>()
        val granted : LiveData<Boolean> = _granted

        val isGranted : Boolean
            get() = _granted.value ?: false

        /**
         * Written by applyPermissionsResult on the main thread and read by the check thread after
         * the semaphore is acquired.
         */
        internal var deniedPermissions = arrayOf<String>()

        const val permissions_request = 1
        internal var requestPermissionSemaphore : Semaphore? = null

        fun check(activity: MainActivity) {
            // A call made while a check is running only logs, so that caller learns the outcome
            // through granted.
            if (checkThread != null) {
                Log.w(CLASS_NAME, "checking now.")
                return
            }
            checkThread = Thread {
                val permissions = checkPermissions(activity)
                val granted = requestPermissions(activity, permissions)
                // Clearing this lets later check() calls start a new thread.
                checkThread = null
                _granted.postValue(granted)
            }
            checkThread?.start()
        }

        private fun checkPermissions(activity: MainActivity) : Array<String> {
            val permissions = mutableListOf<String>()
            // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions only above R, so older
            // levels ask for nothing.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
                }
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.BLUETOOTH_SCAN)
                }
            }
            return permissions.toTypedArray()
        }

        private fun requestPermissions(activity: MainActivity, requests: Array<String>) : Boolean {
            if (requests.isEmpty()) {
                return true
            }
            return runBlocking {
                // Released by applyPermissionsResult once the user has answered.
                requestPermissionSemaphore = Semaphore(1, 1)
                val handler = Handler(Looper.getMainLooper())
                handler.post {
                    // Reset before asking, so denials left from an earlier request do not count
                    // for this one.
                    deniedPermissions = arrayOf<String>()
                    ActivityCompat.requestPermissions(activity, requests, permissions_request)
                }
                requestPermissionSemaphore?.acquire()
                requestPermissionSemaphore = null
                _granted.postValue(deniedPermissions.isEmpty())
                deniedPermissions.isEmpty()
            }
        }

        /**
         * Example: permissions [BLUETOOTH_CONNECT, BLUETOOTH_SCAN] with grantResults [GRANTED,
         * DENIED] leaves deniedPermissions as [BLUETOOTH_SCAN], and requestPermissions then
         * returns false.
         */
        fun applyPermissionsResult(permissions: Array<String>, grantResults: IntArray) {
            val denied = mutableListOf<String>()
            permissions.forEachIndexed { index, permission ->
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission)
                }
            }
            deniedPermissions = denied.toTypedArray()
            // With no request waiting, the semaphore is null and only deniedPermissions changes.
            requestPermissionSemaphore?.release()
        }
    }

}
