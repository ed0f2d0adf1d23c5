package com.dalratix.sc.hpcontroller.firmwareDownload

import com.google.gson.annotations.SerializedName

class ReleaseNoteFile {

    class Header {
        @SerializedName("model") var model: String = ""
        @SerializedName("version") var version: String = ""
        @SerializedName("date") var date: String = ""
        @SerializedName("copyright") var copyright: String = ""
    }

    class ReleaseNote {
        @SerializedName("en") var en: String = ""
        @SerializedName("jp") var jp: String = ""
    }

    @SerializedName("header")
    val header = Header()

    /**
     * Built by default, so a JSON object with no "relnote" key leaves both texts as empty strings.
     */
    @SerializedName("relnote")
    val relnote = ReleaseNote()

}
