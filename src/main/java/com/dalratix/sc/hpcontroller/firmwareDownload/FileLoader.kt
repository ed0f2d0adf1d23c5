/*
 * Runs a FileLoadTask inside an AsyncTaskLoader registered with a LoaderManager and turns the
 * outcome into onSucceeded, onFailed or onProgress calls for subclasses. Construction starts the
 * load at once. loadInBackground runs the task on a worker thread and posts progress to the main
 * looper. onLoadFinished dispatches the result and then destroys the loader. cancel goes through
 * the loader, which cancels the task and reports a Cancelled error.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import android.content.Context
import android.os.Bundle
import android.os.Handler

import androidx.loader.app.LoaderManager
import androidx.loader.content.AsyncTaskLoader
import androidx.loader.content.Loader

abstract
class FileLoader(protected val task:FileLoadTask,
				 protected val connectTimeout:Int, protected val readTimeout:Int,
				 private val context:Context, private val loaderManager:LoaderManager):
	LoaderManager.LoaderCallbacks<FileLoadResult> {
	enum class Status {
		Init,
		Connecting,
		Loading,
		Done
	}

	/**
	 * The id comes from the object's identity hash, so each instance normally has its own loader
	 * slot; identity hashes are not guaranteed unique.
	 */
	private val id:Int get() = System.identityHashCode(this)

	init {
		try {
			// An existing loader under this id is restarted rather than reused, so the load runs
			// with this object's callbacks.
			if(loaderManager.getLoader<FileLoadResult>(id) == null) {
				loaderManager.initLoader(id, null,this)
			} else {
				loaderManager.restartLoader(id, null,this)
			}
		} catch (e: Exception) {
			e.printStackTrace()
			// This runs from the base class init, before subclass properties are initialized,
			// which onFailed overrides must tolerate.
			onFailed(FileLoadError.errorWithException(e))
		}
	}

	fun cancel() {
		val loader = loaderManager.getLoader<FileLoadResult>(id)
		loader?.cancelLoad()
	}

	/////////////////////////////////////////////////////////////////////////////////////////////
	// Loader Callback Routines
	/////////////////////////////////////////////////////////////////////////////////////////////
	override
	fun onCreateLoader(id: Int, args: Bundle?): Loader<FileLoadResult> {
		debugOut("onCreateLoader() id=:${id}")
		val loader = object:AsyncTaskLoader<FileLoadResult>(context) {
			private var loading:Boolean = false

			override
			fun loadInBackground(): FileLoadResult {
				debugOut("loadInBackground:${id}")
				// Progress arrives on the background thread, so it is posted to the main-looper
				// handler; 200 is the progressInterval argument of load.
				task.progressProc = { status, current, total -> handler.post { onProgress(status, current, total) } }
				return task.load(connectTimeout, readTimeout, 200)
			}

			override
			fun onStartLoading() {
				if (loading) {
					return
				}
				// On restart a cached result is delivered again, and a new load starts only when
				// there is no result or the content changed.
				if (result != null) {
					deliverResult(result)
				}
				if (takeContentChanged() || result == null) {
					forceLoad()
				}
			}

			override
			fun cancelLoadInBackground() {
				super.cancelLoadInBackground()
				// task.cancel closes the stream the task is reading, so the background read can
				// end instead of waiting for more data.
				task.cancel()
			}

			override
			fun onCanceled(data: FileLoadResult?) {
				super.onCanceled(data)
				reset()
			}

			override
			fun deliverResult(data: FileLoadResult?) {
				if (isReset) {
					result = null
				}

				result = data

				if (isStarted) {
					super.deliverResult(data)
				}
			}

			private var handler:Handler = Handler(context.mainLooper)
			private var result:FileLoadResult? = null
		}

		// Cancellation reaches subclasses only through this listener as a Cancelled error, not
		// through onLoadFinished.
		loader.registerOnLoadCanceledListener { loader -> onFailed(FileLoadError(FileLoadError.ErrorType.Cancelled)) }

		return loader
	}

	override
	fun onLoadFinished(loader: Loader<FileLoadResult>, result: FileLoadResult?) {
		debugOut("onLoadFinished() id=:$loader.id")

		// A null result becomes UnknownError, and an error takes priority over content when both
		// are set.
		if (result == null) {
			onFailed(FileLoadError(FileLoadError.ErrorType.UnknownError))
		} else if(result.error != null) {
			onFailed(result.error)
		} else if(result.content != null) {
			onSucceeded(result.content)
		}

		// The loader is destroyed after each delivery, so the next load under this id creates a
		// fresh one.
		loaderManager.destroyLoader(loader.id)
	}

	override
	fun onLoaderReset(loader: Loader<FileLoadResult>) {
		debugOut("onLoaderReset() id=:${loader.id}")
	}

	private fun debugOut(text:String) {}

	abstract fun onFailed(error: FileLoadError)
	abstract fun onProgress(status: Status, current: Int, total: Int)
	abstract fun onSucceeded(content: FileLoadContent)
}
