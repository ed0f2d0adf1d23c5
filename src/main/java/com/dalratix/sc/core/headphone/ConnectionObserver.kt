/*
 * Runs as a bound service that watches the headphone connection and tells one client when the
 * connection is gone. A client binds, gets the binder of a Messenger, and sends RequestStart (with
 * the interval in arg1) or RequestStop. RequestStart saves the sender's replyTo and starts a
 * polling runnable on the main looper. Each tick calls checkCondition on every entry of
 * ConnectionManager.targetDevices and treats an empty list as disconnected. On disconnect it sends
 * NotifyDisconnected once and stops rescheduling, so a new RequestStart is needed to resume.
 */
package com.dalratix.sc.core.headphone

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.util.Log

import com.dalratix.sc.core.tool.CLASS_NAME

import java.lang.ref.WeakReference

class ConnectionObserver : Service() {
    /**
     * Only the polling runnable is posted here, so clearing all its callbacks and messages in
     * stopObserve stops exactly that loop.
     */
    private val observer = Handler(Looper.getMainLooper())
    private var messenger: Messenger? = null
    // The replyTo of the last RequestStart; it is sent NotifyDisconnected.
    private var client: Messenger? = null

    /**
     * Clears any earlier chain first so two loops never run at once. Interval example: 0 or -1
     * gives 5000 ms, 300 gives 1000 ms, 8000 stays 8000. The first check runs at once, not after
     * one interval.
     */
    private fun startObserve( checkIntervalMSec: Long ) {
        stopObserve()
        Log.d(CLASS_NAME, "START")
        runnable.checkIntervalMSec = maxOf((if (checkIntervalMSec > 0) checkIntervalMSec else 5_000), 1_000)
        observer.post(runnable)
    }

    private fun stopObserve() {
        Log.d(CLASS_NAME, "STOP")
        observer.removeCallbacksAndMessages(null)
    }

    /**
     * Holds the service only weakly, so the binder does not keep it alive; once it is collected,
     * requests are silently ignored.
     */
    class MessageHandler( service: ConnectionObserver) : Handler() {
        private val co = WeakReference(service)
        override fun handleMessage(msg: Message) {
            if (msg.what == ConnectionObserverMsgType.RequestStart.rawValue) {
                val co = this.co.get()
                co?.client = msg.replyTo
                // arg1 carries the polling interval in milliseconds, and RequestStart replaces the
                // client even while a loop is already running.
                co?.startObserve(msg.arg1.toLong())
            }
            else if (msg.what  == ConnectionObserverMsgType.RequestStop.rawValue) {
                val co = this.co.get()
                co?.stopObserve()
            }
            else {
                super.handleMessage(msg)
            }
        }
    }

    /**
     * Before any RequestStart the client is null, and nothing is sent.
     */
    private fun sendDisconnectedMessage() {
        // 切断メッセージ送信
        client?.send(Message.obtain(null, ConnectionObserverMsgType.NotifyDisconnected.rawValue))
    }

    /**
     * Every bind creates a fresh Messenger and handler, all of which point at this same service
     * instance.
     */
    override fun onBind(intent: Intent?): IBinder?  {
        Log.d(CLASS_NAME, "onBind")
        messenger = Messenger(MessageHandler(this))
        return messenger!!.binder
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(CLASS_NAME, "onCreate")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int  {
        Log.d(CLASS_NAME, "onStartCommand")

        // The system will not recreate the service after killing it; it lives only through its
        // bindings.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(CLASS_NAME, "onDestroy")
        stopObserve()
    }

    /**
     * Shares the interval field with startObserve, which writes it before each post.
     */
    private val runnable = object  : Runnable {
        var checkIntervalMSec = 5_000L;

        private fun isConnected(): Boolean {
            for (controller in ConnectionManager.targetDevices) {
                controller.checkCondition()
            }

            // The result depends only on whether the list is empty after every controller's
            // checkCondition call.
            return ConnectionManager.targetDevices.isNotEmpty()
        }

        override fun run() {
            // The disconnected branch does not repost, so at most one notification is sent per
            // start.
            if (!isConnected()) {
                Log.d(CLASS_NAME, "DISCONNECTED!!!")
                sendDisconnectedMessage()
            }
            else {
                Log.d(CLASS_NAME, "CONNECTED...")
                observer.postDelayed(this, this.checkIntervalMSec)
            }
        }
    }
}
