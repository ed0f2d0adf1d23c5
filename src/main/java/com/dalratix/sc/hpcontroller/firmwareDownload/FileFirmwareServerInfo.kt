/*
 * Reads firmware files from a local directory: it builds a LocalFileLoadTask for the name's URL
 * and returns null if that throws.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import android.content.Context

open class FileFirmwareServerInfo(modeName: String, dir: String) : FirmwareServerInfo(modeName, "file", "", dir) {
    override fun task(filename: String, context: Context): FileLoadTask? = try {
        LocalFileLoadTask(url(filename), context)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
