/*
 * Binds ConnectionObserver inside Robolectric and talks to it through Messengers, checking which
 * reply codes reach the client after start and stop requests. bind creates the service, registers
 * its binder for bindService and idles the main looper, so observer is set before any send.
 * Replies are handled on the main looper, so they show up in received only when a test idles the
 * looper or runs the host.
 */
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
import com.dalratix.sc.sim.SimulatedHeadphone
import com.dalratix.sc.start.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ConnectionObserverTest {
    /**
     * The what value of each reply, in the order it arrived.
     */
    private val received = mutableListOf<Int>()
    private lateinit var service: ServiceController<ConnectionObserver>
    private var observer: Messenger? = null

    @After
    fun tearDown() = AppHost.tearDown()

    private fun bind() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, ConnectionObserver::class.java)
        service = Robolectric.buildService(ConnectionObserver::class.java, intent).create()
        // Makes Robolectric's bindService hand back this service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.component, service.get().onBind(intent))
        app.bindService(intent, object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) { observer = Messenger(binder) }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        // The connection callback is posted to the main looper, and idling runs it so that
        // observer is set.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val client = Messenger(Handler(Looper.getMainLooper()) { received.add(it.what) })

    /**
     * Every request carries 1_000 as arg1 and names client as replyTo, so the service answers the
     * client.
     */
    private fun send(type: ConnectionObserverMsgType) =
        observer!!.send(Message.obtain(null, type.rawValue, 1_000, 0).apply { replyTo = client })

    @Test
    fun startWithNoTargetDeviceNotifiesTheStarterAndStopCancels() {
        // With no devices, a start has no target to poll.
        ConnectionManager.clearDevices()
        bind()

        // A stop right behind the start cancels the poll before it runs.
        send(ConnectionObserverMsgType.RequestStart)
        send(ConnectionObserverMsgType.RequestStop)
        shadowOf(Looper.getMainLooper()).idle()
        // Both messages were queued before the idle, so the stop is handled first and no reply is
        // sent.
        assertEquals(listOf<Int>(), received)

        send(ConnectionObserverMsgType.RequestStart)
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one NotifyDisconnected reply arrives.
        assertEquals(listOf(ConnectionObserverMsgType.NotifyDisconnected.rawValue), received)
    }

    @Test
    fun destroyingTheServiceEndsItsPolling() {
        AppHost.setUp()
        val headphone = SimulatedHeadphone("Yamaha EP-E70A").connect()
        var controller: HeadphoneController? = null
        connectWithDevice(headphone.device, 3000) { controller = it }
        assertTrue(AppHost.runUntil { controller != null })
        // Gives the observer this controller as its target.
        ConnectionManager.setDevices(setOf(controller!!))
        bind()
        send(ConnectionObserverMsgType.RequestStart)
        // Lets polling run for a while before the service is destroyed.
        AppHost.runFor(3_000)
        service.destroy()
        // Once the headphone is gone, a poll still running would find no device and report it.
        headphone.disconnect()
        AppHost.runFor(5_000)
        // No reply at all, not even a disconnect, proves that polling stopped with the service.
        assertEquals(listOf<Int>(), received)
    }
}
