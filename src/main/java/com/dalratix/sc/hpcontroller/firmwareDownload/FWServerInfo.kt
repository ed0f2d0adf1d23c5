/*
 * Describes where firmware release files are fetched from and builds the URL and load task for
 * each file. The companion picks one mode object once, on first use, trying debug, test and local
 * modes in that order and falling back to a plain release instance. Subclasses override only the
 * name, scheme, host, base path or task, and url reads those values when it is called.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import android.content.Context

import java.net.URL
import java.net.URLEncoder

/**
 * ファームウェアダウンロードサーバーの接続情報。
 */
open class FWServerInfo {
    companion object {
        /** ファームウェアアップデートアプリの動作種別 */
        val instance: FWServerInfo = createInstance()

        /** リリースインデックスファイルの識別子 */
        fun releaseIndexFilename(model: String): String {
            return "Relidx_Yamaha_${model}.json"
        }

        /** リリースノートファイルの識別子 */
        fun releaseNoteFilename(model: String, version: String): String {
            return "Relnote_Yamaha_${model}_$version.json"
        }

        /**
         * The first create that returns non-null wins; each one returns null when its mode is off
         * or its check throws.
         */
        private fun createInstance(): FWServerInfo {
            // DEBUG MODE
            DebugModeInfo.create()?.let {
                return it
            }
            // TEST MODE
            TestModeInfo.create()?.let {
                return it
            }
            // LOCAL MODE
            LocalModeInfo.create()?.let {
                return it
            }
            // RELEASE MODE
            return FWServerInfo()
        }
    }

    /** 動作モードの表示名 */
    open val modeName = ""
    /** URLスキーマ */
    open val urlScheme = "https"
    /** URLホスト部名 */
    open val urlHost = "fwserver.example"
    /** URLベースパス文字列 */
    open val urlBasePath: String
        get() = "/hpep/"

    /**
     * リモートファイルURL
     */
    fun url(filename: String): URL {
        val host = urlHost
        // Only the file name is form-encoded, so a space becomes "+": with the default path, "a
        // b.json" gives "/hpep/a+b.json".
        val name = urlBasePath + URLEncoder.encode(filename, "UTF-8")
        return URL("$urlScheme://$host$name")
    }

    /**
     * リモートファイル取得タスク
     */
    open fun task(filename: String, context: Context): FileLoadTask? {
        // A malformed URL or a failed task constructor is printed and turned into null, so callers
        // must handle a null task.
        return try {
            HttpFileLoadTask(url(filename), context)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
