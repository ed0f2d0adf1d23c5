/*
 * Debug HTTP server entry with a fixed path, whose create factory always returns null.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

// no support
class DebugFirmwareServerInfo(host: String) : HttpFirmwareServerInfo("DEBUG MODE", host, "/hpep/"){
    companion object {
        fun create(): DebugFirmwareServerInfo? = null
    }
}
