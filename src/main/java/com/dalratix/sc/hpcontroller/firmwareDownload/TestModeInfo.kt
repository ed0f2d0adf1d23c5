/*
 * Test mode keeps the release scheme and host but puts files under a keyword subfolder, giving
 * "/hpep/<keyword>/" plus the encoded name.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import android.os.Environment

import java.io.File

class TestModeInfo : FWServerInfo() {
    companion object {
        fun create(): TestModeInfo? {
            try {
                val sdCard = Environment.getExternalStorageDirectory()
                @Suppress("LocalVariableName")
                val dirPath = sdCard.path + "/Yamaha/Headphones Controller/" + keyword
                @Suppress("SpellCheckingInspection")
                val f = File(dirPath)
                // Enabled only when a file named after the keyword exists in the app folder and
                // holds exactly the keyword; any read failure is caught and yields null.
                if (f.readText() == keyword) {
                    return TestModeInfo()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        @Suppress("SpellCheckingInspection")
        private val keyword = "hpep-test67d0a94818abbbf884f8c3ff2644e985"
    }

    override val modeName = "TEST MODE"
    override val urlBasePath = "/hpep/$keyword/"
}
