/*
 * HTTP server info with an empty mode name and constant host and path. The private constructor
 * leaves create() as the only factory.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

class RegularFirmwareServerInfo private constructor(): HttpFirmwareServerInfo("", host, path) {

    companion object {
        fun create(): RegularFirmwareServerInfo { return RegularFirmwareServerInfo() }
        const val host: String = "firmware-server.example"
        const val path: String = "/hpep/"
    }

}
