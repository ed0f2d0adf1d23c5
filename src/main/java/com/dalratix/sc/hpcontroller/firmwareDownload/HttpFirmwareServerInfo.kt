/*
 * Server info for the "http" scheme that hands out HttpFileLoadTask instances.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import android.content.Context

open class HttpFirmwareServerInfo(modeName: String, host: String, path: String): FirmwareServerInfo(modeName, "http", host, path) {

    /**
     * Returns null when building the URL or the task throws.
     */
    override fun task(filename: String, context: Context): FileLoadTask? {
        return try {
            HttpFileLoadTask(url(filename), context)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

}
