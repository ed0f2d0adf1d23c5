/*
 * Local mode reads firmware files from a folder on external storage through file URLs and
 * LocalFileLoadTask instead of HTTP.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import android.content.Context
import android.os.Environment

import java.io.File

class LocalModeInfo(private val baseDir: String) : FWServerInfo() {
    companion object {
        fun create(): LocalModeInfo? {
            try {
                val sdCard = Environment.getExternalStorageDirectory()
                val dirPath = sdCard.path + "/Yamaha/Headphones Controller/"
                @Suppress("SpellCheckingInspection")
                val f = File(dirPath + "hpep-local2b4615a1e7fcf19210bbff3fda80950c")
                // Local mode turns on only when the marker file exists and its whole text equals
                // its own name; a missing or unreadable file throws, is caught, and yields null.
                if (f.readText() == "hpep-local2b4615a1e7fcf19210bbff3fda80950c") {
                    return LocalModeInfo(dirPath)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }

    override val modeName = "LOCAL MODE"
    @Suppress("SpellCheckingInspection")
    override val urlScheme = "file"
    @Suppress("SpellCheckingInspection")
    override val urlHost = ""

    override val urlBasePath: String
        get() {
            return baseDir
        }

    override fun task(filename: String, context: Context): FileLoadTask? {
        return try {
            LocalFileLoadTask(url(filename), context)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
