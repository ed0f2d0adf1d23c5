/*
 * Holds a release index read with Gson: a header plus a map of release entries, each naming a
 * firmware file and a release note.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import com.google.gson.annotations.SerializedName

class ReleaseIndexFile {
    @SerializedName("header")
    val header: Header = Header()
    /**
     * Starts empty, so an index with no "release" key gives no entries.
     */
    @SerializedName("release")
    val release: HashMap<String, FirmwareInfo> = HashMap()

    class Header {
        @SerializedName("model") var model: String = ""
        @SerializedName("date") var date: String = ""
        @SerializedName("copyright") var copyright: String = ""
    }

    class FirmwareInfo {
        @SerializedName("firmware") var firmware: String = ""
        @SerializedName("relnote") var relnote: String = ""
    }

}
