/*
 * Holds downloaded bytes plus optional content type and encoding.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

data
class FileLoadContent(val rawData: ByteArray, val type: String? = null, val encoding: String? = null)
