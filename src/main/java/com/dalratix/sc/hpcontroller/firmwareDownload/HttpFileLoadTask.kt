/*
 * Downloads a file over HTTP GET into a byte array and reports each stage through progress():
 * Init, Connecting, Loading, then always Done from the finally block. open() runs the cancel,
 * permission and connectivity checks before connecting. load() then reads the body with the
 * inherited read() and checks the response code. Every exception becomes a FileLoadResult carrying
 * an error instead of being thrown.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.util.Log
import com.dalratix.sc.core.tool.CLASS_NAME
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CancellationException

class HttpFileLoadTask(url: URL, context: Context): FileLoadTask(url, context) {
    /**
     * status is updated before each stage so the catch block can tell a connect timeout from a
     * later one.
     */
    override fun load(connectTimeout: Int, readTimeout: Int, progressInterval: Int): FileLoadResult {
        var status = FileLoader.Status.Init
        var connection: HttpURLConnection? = null
        var result: FileLoadResult? = null
        return try {
            progress(status, 0, 0)
            // open() checks ctrlFlag.isCancel(), so the flag is reset first.
            ctrlFlag.reset()
            status = FileLoader.Status.Connecting
            progress(status, 0, 0)
            connection = open(connectTimeout, readTimeout)
            status = FileLoader.Status.Loading
            // contentLength is -1 when the server sends no length, and that value is passed on as
            // the total.
            progress(status, 0, connection.contentLength)
            val bs: ByteArray = connection.inputStream.let { read(it, connection.contentLength, progressInterval) }
            // The code is only checked after the body is read. For codes of 400 and above,
            // HttpURLConnection.inputStream already throws on the line above. Redirects are not
            // followed, so a 3xx reply ends here as BadResponseException.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw BadResponseException(connection.responseCode)
            FileLoadResult(FileLoadContent(bs), null).also { result = it }
        } catch (e: Exception) {
            Log.e(this.CLASS_NAME, "Failed to load(${url}) = ${e}.")
            // A SocketTimeoutException counts as ConnectError only while status is still
            // Connecting. A timeout during Loading gets the default error type.
            FileLoadResult(null, if (e is SocketTimeoutException && status == FileLoader.Status.Connecting) FileLoadError.errorWithException(e, FileLoadError.ErrorType.ConnectError) else FileLoadError.errorWithException(e))
        } finally {
            close(connection)
            // The Done report always fires. It gives 0 loaded bytes on failure, and a total of 0
            // when open() threw and connection stayed null.
            progress(FileLoader.Status.Done, result?.content?.rawData?.size ?: 0, connection?.contentLength ?: 0)
        }

    }

    private fun open(connectTimeout: Int, readTimeout: Int): HttpURLConnection {
        if (ctrlFlag.isCancel()) throw CancellationException()
        if (!hasInternetPermission()) throw PermissionException()
        if (!isOnline()) throw OfflineException()

        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            setConnectTimeout(connectTimeout)
            setReadTimeout(readTimeout)
            setInstanceFollowRedirects(false)
            connect()
        }
    }

    private fun close(connection: HttpURLConnection?) {
        connection?.let {
            try {
                it.disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun hasInternetPermission(): Boolean {
        return context.packageManager.checkPermission(
            Manifest.permission.INTERNET,
            context.packageName) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasNetworkAccessPermission(): Boolean {
        return context.packageManager.checkPermission(
            Manifest.permission.ACCESS_NETWORK_STATE,
            context.packageName) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Without ACCESS_NETWORK_STATE this returns false, so open() then always throws
     * OfflineException.
     */
    private fun isOnline(): Boolean {
        if (hasNetworkAccessPermission()) {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val info = cm?.activeNetworkInfo
            return info?.isConnected ?: false

        }
        return false
    }

}
