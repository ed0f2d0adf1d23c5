/*
 * Builds the release-note filename from the header's model and version. A version that
 * FirmwareVersion cannot parse becomes "0000".
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.FirmwareVersion

internal class ReleaseNoteFileUtil(val releaseNote: ReleaseNoteFile) {

    val expectedFilename: String
        get() {
            val version = FirmwareVersion.versionFromDecimalString(releaseNote.header.version)
            return "Relnote_Yamaha_${releaseNote.header.model}_${version?.toIndexFileString() ?: "0000"}.json"
        }


}
