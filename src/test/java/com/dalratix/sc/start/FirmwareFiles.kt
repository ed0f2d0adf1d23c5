package com.dalratix.sc.start

import com.dalratix.sc.core_support.modelInfomationFromDeviceName
import com.dalratix.sc.hpcontroller.firmwareDownload.RegularFirmwareServerInfo
import com.dalratix.sc.sim.FirmwareServer

/**
 * Writes the firmware server's files for one model: its release index naming the given version as
 * the last release, that release's note, and the firmware image.
 */
object FirmwareFiles {
    /** version is four digits as in the index ("0200" is 2.00). */
    fun serve(deviceName: String, version: String, image: ByteArray = defaultImage(version)): FirmwareServer {
        val model = modelInfomationFromDeviceName(deviceName)!!
        val server = FirmwareServer(RegularFirmwareServerInfo.host, RegularFirmwareServerInfo.path)
        val relnote = "Relnote_Yamaha_${model.modelName}_$version.json"
        val firmware = "Firmware_${model.modelName}_$version.bin"
        server.put(model.fwIndexFilename, """
            {"header": {"model": "${model.modelName}", "date": "2026-12-01", "copyright": ""},
             "release": {"$version": {"firmware": "$firmware", "relnote": "$relnote"}}}
        """.trimIndent())
        server.put(relnote, """
            {"header": {"model": "${model.modelName}", "version": "${version.substring(0, 2).toInt()}.${version.substring(2)}",
                        "date": "2026-12-01", "copyright": ""},
             "relnote": {"en": "Version ${version.substring(0, 2).toInt()}.${version.substring(2)}: improves the connection.", "jp": ""}}
        """.trimIndent())
        server.put(firmware, image)
        return server
    }

    fun defaultImage(version: String): ByteArray = ByteArray(4096) { (it * 7 + version.hashCode()).toByte() }
}
