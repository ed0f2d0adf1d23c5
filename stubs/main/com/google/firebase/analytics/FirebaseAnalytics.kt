/*
 * Stand-in for the analytics service client, written from this app's callers only (no registry
 * serves the real one). It sends nothing anywhere: it keeps what it is given (logged events with
 * their parameters, user properties and the collection switch) in memory so it can be inspected,
 * and writes each of them to android.util.Log. While collection is switched off nothing is kept.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    /** Parameter names of the documented analytics naming kind. */
    object Param {
        const val ITEM_ID = "item_id"
        const val CONTENT_TYPE = "content_type"
    }

    /** Event names of the documented analytics naming kind. */
    object Event {
        const val SELECT_CONTENT = "select_content"
    }

    /** One logged event; params is a copy of the bundle given to logEvent (null if none). */
    class LoggedEvent(val name: String, val params: Bundle?)

    private val events = mutableListOf<LoggedEvent>()
    private val properties = mutableMapOf<String, String?>()

    /** Whether events and user properties are kept; on by default, as with the service. */
    @Volatile
    var isCollectionEnabled: Boolean = true
        private set

    /** Events logged while collection was on, oldest first. */
    val loggedEvents: List<LoggedEvent> get() = synchronized(this) { events.toList() }

    /** User properties set while collection was on; a null value clears the property. */
    val userProperties: Map<String, String?> get() = synchronized(this) { properties.toMap() }

    fun logEvent(name: String, params: Bundle?) {
        if (!isCollectionEnabled) return
        val copy = params?.let { Bundle(it) }
        synchronized(this) { events.add(LoggedEvent(name, copy)) }
        Log.d(TAG, "logEvent: $name $copy")
    }

    fun setUserProperty(name: String, value: String?) {
        if (!isCollectionEnabled) return
        synchronized(this) {
            if (value == null) properties.remove(name) else properties[name] = value
        }
        Log.d(TAG, "setUserProperty: $name=$value")
    }

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        isCollectionEnabled = enabled
        Log.d(TAG, "setAnalyticsCollectionEnabled: $enabled")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"

        @Volatile
        private var instance: FirebaseAnalytics? = null

        /** One instance per process; the context is not kept. */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics =
            instance ?: synchronized(this) { instance ?: FirebaseAnalytics().also { instance = it } }
    }
}
