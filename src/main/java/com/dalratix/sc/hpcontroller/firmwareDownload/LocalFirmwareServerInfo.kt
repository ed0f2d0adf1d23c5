/*
 * Enables local mode only when a marker file inside settingDir exists and holds exactly its own
 * name. The returned info then points at settingDir. A null settingDir, an unreadable file or a
 * mismatch all give null.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import java.io.File

class LocalFirmwareServerInfo(dir: String) : FileFirmwareServerInfo("LOCAL MODE", dir) {
    companion object {
        fun create(): LocalFirmwareServerInfo? {
            return try {
                settingDir?.let { settingDir ->
                    val localIndex = "${settingDir.path}/$settingFileName"
                    val text = File(localIndex).readText()
                    // An exact comparison, so a trailing newline in the file fails it.
                    if (text == settingFileName) {
                        LocalFirmwareServerInfo("${settingDir.path}/")
                    } else {
                        null
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        /**
         * Used both as the marker's file name and as its required content.
         */
        private const val settingFileName = "hpep-local2b4615a1e7fcf19210bbff3fda80950c"
    }

}
