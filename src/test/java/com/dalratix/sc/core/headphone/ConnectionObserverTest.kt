package com.dalratix.sc.core.headphone

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectionObserverTest {
    @Test
    fun startWithNoTargetDeviceNotifiesTheStarterAndStopCancels() {
        ConnectionManager.clearDevices()
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, ConnectionObserver::class.java)
        val service = Robolectric.buildService(ConnectionObserver::class.java, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(intent.component, service.onBind(intent))
        var observer: Messenger? = null
        app.bindService(intent, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) { observer = Messenger(binder) }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        shadowOf(Looper.getMainLooper()).idle()

        val received = mutableListOf<Int>()
        val client = Messenger(Handler(Looper.getMainLooper()) { received.add(it.what) })
        fun send(type: ConnectionObserverMsgType) =
            observer!!.send(Message.obtain(null, type.rawValue, 1_000, 0).apply { replyTo = client })

        // A stop right behind the start cancels the poll before it runs.
        send(ConnectionObserverMsgType.RequestStart)
        send(ConnectionObserverMsgType.RequestStop)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Int>(), received)

        send(ConnectionObserverMsgType.RequestStart)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(ConnectionObserverMsgType.NotifyDisconnected.rawValue), received)
    }
}
