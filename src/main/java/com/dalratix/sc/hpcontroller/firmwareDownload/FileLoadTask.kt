/*
 * Base class for a cancellable download from a URL. Subclasses implement load and call read to
 * pull a stream into memory, which reports progress through progressProc. CtrlFlag is shared
 * between the reading thread and any caller of cancel. Its synchronized methods let cancel set the
 * flag and close the stream that read registered.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import android.content.Context

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL

abstract
class FileLoadTask(protected val url: URL, protected val context: Context) {
	class CtrlFlag {
		@Synchronized fun reset() { cancelRequest = false; inputStream = null }
		@Synchronized fun setStream(inputStream: InputStream) { this.inputStream = inputStream }
		/**
		 * The flag is set before close, so the read loop still sees the cancellation even if close
		 * throws; close errors are discarded.
		 */
		@Synchronized fun setCancel() { try { cancelRequest = true; inputStream?.close() } catch (e:Exception) {} }
		@Synchronized fun isCancel(): Boolean { return cancelRequest }

		private var cancelRequest: Boolean = false
		private var inputStream: InputStream? = null
	}

	fun cancel() {
		ctrlFlag.setCancel()
	}

	abstract fun load(connectTimeout: Int, readTimeout: Int, progressInterval: Int = 0): FileLoadResult

	@Throws(IOException::class)
	protected fun read(inputStream: InputStream, totalSize: Int, progressInterval: Int): ByteArray {
		ctrlFlag.setStream(inputStream)
		val buffer = ByteArrayOutputStream()
		var lastProgress: Long = System.currentTimeMillis()
		// Cancellation is only checked between chunks; leaving the loop this way throws
		// CancellationException, which errorWithException maps to Cancelled.
		while (! ctrlFlag.isCancel()) {
			val temp = ByteArray(4096)
			val len = inputStream.read(temp)
			// At end of stream one last progress call always reports the full size, whatever the
			// interval.
			if (len <=0) {
				buffer.flush()
				progress(FileLoader.Status.Loading, buffer.size(), totalSize)
				return buffer.toByteArray()
			} else {
				buffer.write(temp, 0, len)
				val nowTime: Long = System.currentTimeMillis()
				// Throttles callbacks: with progressInterval 200 and the last report at t=1000,
				// the next one goes out for a chunk arriving at t>=1200. An interval of 0 reports
				// every chunk.
				if (lastProgress + progressInterval <= nowTime) {
					progress(FileLoader.Status.Loading, buffer.size(), totalSize)
					lastProgress = nowTime
				}
			}
		}
		throw java.util.concurrent.CancellationException()
	}

	protected fun progress(status: FileLoader.Status, current: Int, total: Int) {
		progressProc?.invoke(status, current, total)
	}

	protected val ctrlFlag:CtrlFlag = CtrlFlag()
	var progressProc: ((status: FileLoader.Status, current: Int, total: Int) -> Unit)? = null


}
