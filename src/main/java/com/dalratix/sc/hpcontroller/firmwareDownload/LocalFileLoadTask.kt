/*
 * Loads a local file named by the URL's path into a byte array. It reports progress in the same
 * Init, Connecting, Loading, Done order as the HTTP task. The file length serves as the total.
 * Failures are caught and returned as a FileLoadResult with an error.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import android.content.Context
import android.util.Log
import com.dalratix.sc.core.tool.CLASS_NAME
import java.io.File
import java.io.FileInputStream
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CancellationException

class LocalFileLoadTask(url: URL, context: Context): FileLoadTask(url, context) {
    override fun load(connectTimeout: Int, readTimeout: Int, progressInterval: Int): FileLoadResult {
        var status = FileLoader.Status.Init
        // Stays null until the size is known, so a failure before that point reports a total of 0
        // in the finally block.
        var bytesTotal: Int? = null
        var result: FileLoadResult? = null
        return try {
            progress(status, 0, 0)
            ctrlFlag.reset()
            status = FileLoader.Status.Connecting
            progress(status, 0, 0)

            val file = open()
            val fileSize = file.length()
            // The inherited read() takes an Int total, so files over 2147483647 bytes are
            // rejected.
            if (fileSize > Integer.MAX_VALUE) throw SizeOverException()
            bytesTotal = fileSize.toInt()
            status = FileLoader.Status.Loading
            progress(status, 0, bytesTotal)
            // A missing file gives length() 0, and then FileInputStream throws
            // FileNotFoundException, which the catch block turns into an error result.
            val bs: ByteArray = read(FileInputStream(file), bytesTotal, progressInterval)
            FileLoadResult(FileLoadContent(bs), null).also { result = it }
        } catch (e: Exception) {
            Log.e(this.CLASS_NAME, "Failed to load(${url}) = ${e}.")
            FileLoadResult(null, if (e is SocketTimeoutException && status == FileLoader.Status.Connecting) FileLoadError.errorWithException(e, FileLoadError.ErrorType.ConnectError) else FileLoadError.errorWithException(e))
        } finally {
            progress(FileLoader.Status.Done, result?.content?.rawData?.size ?: 0, bytesTotal ?: 0)
        }
    }

    private fun open(): File {
        if (ctrlFlag.isCancel()) throw CancellationException()
        // Only the path part of the URL is used, and existence is not checked here.
        return File(url.getPath())
    }

    private fun read(file: File, progressInterval: Int): ByteArray {
        return read(FileInputStream(file), 0, progressInterval)        // ファイルにはContentLengthがないため、読み込み先頭でtotalBytes不明として初回のprogress()を呼び出し
    }

}
