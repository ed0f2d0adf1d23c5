/*
 * Derives facts from a parsed ReleaseIndexFile: the index filename expected for its model, and its
 * newest release key.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import com.dalratix.sc.core_support.modelInfomationFromModelName

internal class ReleaseIndexFileUtil(val indexFile: ReleaseIndexFile) {

    val expectedFilename: String? get() {
        return modelInfomationFromModelName(indexFile.header.model)?.fwIndexFilename
    }

    /**
     * Keeps the largest key that parses as an integer and returns it unchanged. For keys "0102",
     * "0110" and "abc", the result is "0110". An empty map gives "0000".
     */
    val lastVersion: String get() {
        var max = "0000"
        for ((key, _) in indexFile.release.entries) {
            if (key.toIntOrNull()?.let { it > (max.toIntOrNull() ?: 0) } == true) {
                max = key
            }
        }
        return max
    }
}
