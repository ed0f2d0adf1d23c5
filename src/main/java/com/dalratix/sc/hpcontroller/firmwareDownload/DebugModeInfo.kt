/*
 * Debug-mode server info whose host comes from the constructor; create always returns null, so
 * FWServerInfo never selects this mode.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

class DebugModeInfo(private val hostAddr: String) : FWServerInfo() {
    companion object {
        @Suppress("RedundantNullableReturnType")
        fun create(): DebugModeInfo? {
            return null
        }
    }

    override val modeName = "DEBUG MODE"
    override val urlHost: String
        get() {
            return hostAddr
        }
}
