/*
 * Holds one firmware update's data: target headphone and channel, release note, file name, image
 * bytes and a retryPoint fragment; equals compares fwImage by reference.
 */
package com.dalratix.sc.hpcontroller.ui

import com.dalratix.sc.core.headphone.HeadphoneController
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.hpcontroller.firmwareDownload.ReleaseNoteFile

data class FwUpdateInfo(
    var targetHeadphone: HeadphoneController,
    val targetChannel: HeadphoneChannel? = null,
    val releaseNote: ReleaseNoteFile? = null,
    val fwFilename: String? = null,
    var fwImage: ByteArray? = null,
    var retryPoint: UpdateFragment? = null
)
