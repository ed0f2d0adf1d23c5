package com.dalratix.sc.start

import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.FirmwareVersion
import com.dalratix.sc.core_support.modelInfomationFromDeviceName
import com.dalratix.sc.hpcontroller.firmwareDownload.RegularFirmwareServerInfo
import com.dalratix.sc.sim.FirmwareServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * Writes the firmware server's files for one model: its release index naming the given version as
 * the last release, that release's note, and the firmware image.
 */
object FirmwareFiles {
    /** version is four digits as in the index ("0200" is 2.00). */
    fun serve(deviceName: String, version: String, image: ByteArray = defaultImage(version)): FirmwareServer {
        val server = FirmwareServer(RegularFirmwareServerInfo.host, RegularFirmwareServerInfo.path)
        write(server.folder, deviceName, version, image)
        return server
    }

    /** Writes the files into a folder (a server's, or the one the app's LOCAL MODE reads). */
    fun write(folder: File, deviceName: String, version: String, image: ByteArray = defaultImage(version)) {
        val model = modelInfomationFromDeviceName(deviceName)!!
        val relnote = "Relnote_Yamaha_${model.modelName}_$version.json"
        val firmware = "Firmware_${model.modelName}_$version.bin"
        File(folder, model.fwIndexFilename).writeText("""
            {"header": {"model": "${model.modelName}", "date": "2026-12-01", "copyright": ""},
             "release": {"$version": {"firmware": "$firmware", "relnote": "$relnote"}}}
        """.trimIndent())
        File(folder, relnote).writeText("""
            {"header": {"model": "${model.modelName}", "version": "${version.substring(0, 2).toInt()}.${version.substring(2)}",
                        "date": "2026-12-01", "copyright": ""},
             "relnote": {"en": "Version ${version.substring(0, 2).toInt()}.${version.substring(2)}: improves the connection.", "jp": ""}}
        """.trimIndent())
        File(folder, firmware).writeBytes(image)
    }

    /** The ways spoil() can break the served files. */
    val FAULTS = listOf("no-index", "other-model", "other-note")

    /**
     * Breaks the served files of one model as a faulty server would have them: "no-index" removes
     * its release index; "other-model" makes the index another model's; "other-note" makes each
     * release note tell of a version one below the one it is named for.
     */
    fun spoil(server: FirmwareServer, deviceName: String, fault: String) {
        val model = modelInfomationFromDeviceName(deviceName)!!
        val index = File(server.folder, model.fwIndexFilename)
        fun edit(file: File, change: (JsonObject) -> Unit) =
            file.writeText(JsonParser.parseString(file.readText()).asJsonObject.also(change).toString())
        when (fault) {
            "no-index" -> index.delete()
            "other-model" -> edit(index) { it.getAsJsonObject("header").addProperty("model",
                if (model.modelName == "EP-E70A") "TW-E3B" else "EP-E70A") }
            "other-note" -> server.folder.listFiles { f -> f.name.startsWith("Relnote_") }!!.forEach { note ->
                edit(note) { json ->
                    val header = json.getAsJsonObject("header")
                    val version = FirmwareVersion.versionFromDecimalString(header.get("version").asString)!!.toInt() - 1
                    header.addProperty("version", "%d.%02d".format(version / 100, version % 100))
                }
            }
            else -> throw IllegalArgumentException("fault must be one of $FAULTS")
        }
    }

    /** An image the simulated headphone boots (see SimulatedFirmwareImage), carrying the version. */
    fun defaultImage(version: String): ByteArray = com.dalratix.sc.sim.SimulatedFirmwareImage.make(version)
}
