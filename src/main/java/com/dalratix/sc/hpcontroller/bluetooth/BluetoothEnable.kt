/*
 * Checks whether the Bluetooth adapter is on and, if it is off, asks the running MainActivity to
 * turn it on, then hands the outcome to the queued callbacks. check() queues each callback and
 * starts at most one background thread at a time. That thread reads the adapter state, posts the
 * enable request to the main looper and waits on a semaphore until the activity's callback
 * releases it. It then drains the callback list under its lock and invokes each callback on that
 * background thread.
 */
package com.dalratix.sc.hpcontroller.bluetooth

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.dalratix.sc.hpcontroller.Application
import com.dalratix.sc.hpcontroller.ui.MainActivity
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore

class BluetoothEnable {

    private constructor()

    companion object {

        private var checkThread: Thread? = null

        private val callbacks = mutableListOf<((enabled: Boolean) -> Unit)>()

        // Passed as the request code to MainActivity.requestBluetoothEnable.
        internal val enableRequest = 2

        // Callbacks added while a check is running share that check's result instead of starting a
        // second one. The list and the thread are changed only under the list's lock.
        fun check(callback: ((enabled: Boolean) -> Unit)) = synchronized(callbacks) {
            callbacks.add(callback)
            if (checkThread == null) {
                checkThread = Thread {
                    var enabled = checkEnabled()
                    if (!enabled) {
                        // With no live MainActivity, no request is made and every queued callback
                        // receives false.
                        MainActivity.instance?.let {
                            enabled = requestBluetoothEnable(it)
                        }
                    }
                    // Copying and clearing under the lock, with checkThread reset, means a
                    // callback added from here on starts a new check. The callbacks then run
                    // outside the lock.
                    val copy = mutableListOf<((enabled: Boolean) -> Unit)>().let { synchronized(callbacks) {
                        it.addAll(callbacks)
                        callbacks.clear()
                        checkThread = null
                        it
                    } }
                    copy.forEach { callback -> callback.invoke(enabled) }
                }
                checkThread?.start()
            }
        }

        private fun checkEnabled(): Boolean {
            val bluetoothManager =
                Application.getInstance().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            // A device with no adapter yields null, which counts as disabled.
            return bluetoothManager.adapter?.isEnabled ?: false
        }

        private fun requestBluetoothEnable(activity: MainActivity): Boolean {
            return runBlocking {
                var result = false
                // Starts with no free permit, so acquire() waits until the activity reports the result.
                val semaphore = Semaphore(1, 1)
                val handler = Handler(Looper.getMainLooper())
                // This waits on the check thread while the request runs on the main thread.
                // Calling it from the main thread would block the very looper that must deliver
                // the result.
                handler.post {
                    activity.requestBluetoothEnable(enableRequest) { enabled ->
                        result = enabled
                        semaphore.release()
                    }
                }
                semaphore.acquire()
                result
            }
        }

    }

}
