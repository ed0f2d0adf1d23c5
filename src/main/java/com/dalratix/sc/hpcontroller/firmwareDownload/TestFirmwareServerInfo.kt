/*
 * Supplies a firmware server description for test mode. It is created only when a marker file in
 * the configured setting directory holds exactly its own file name; otherwise callers get null.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import java.io.File

class TestFirmwareServerInfo private constructor(path: String) :
    HttpFirmwareServerInfo("TEST MODE", "firmware.example", path) {

    companion object {
        // Test mode is enabled when the marker file in the setting directory contains its own name.
        fun create(): TestFirmwareServerInfo? {
            return try {
                val file = "${FirmwareServerInfo.settingDir?.path}/hpep-test67d0a94818abbbf884f8c3ff2644e985"
                if (File(file).readText() == "hpep-test67d0a94818abbbf884f8c3ff2644e985") {
                    TestFirmwareServerInfo("/hpep/hpep-test67d0a94818abbbf884f8c3ff2644e985/")
                } else {
                    null
                }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
