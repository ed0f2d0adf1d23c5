/*
 * Adapts the FileLoader callback hooks to three lambdas. A subclass supplies parseProc to turn the
 * loaded content into T, and that value goes to succeeded. Load failures pass straight to failed,
 * and progress updates go to the optional progress lambda.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import android.content.Context
import androidx.loader.app.LoaderManager

abstract class FWLoader<T>(task: FileLoadTask,
                        connectTimeout: Int, readTimeout: Int,
                        context: Context, loaderManager: LoaderManager,
                                 protected val succeeded: (T) -> Unit,
                                 protected val failed: (FileLoadError) -> Unit,
                                 protected val progress: ((FileLoader.Status, Int, Int) -> Unit)? = null
): FileLoader(task, connectTimeout, readTimeout, context, loaderManager) {

    abstract fun parseProc(content: FileLoadContent): T

    override fun onSucceeded(content: FileLoadContent) {
        // Any exception from parseProc, or from succeeded itself, is reported to failed as a
        // ParseError with the exception message.
        try {
            succeeded(parseProc(content))
        } catch (e: Exception) {
            failed(FileLoadError(FileLoadError.ErrorType.ParseError, e.message))

        }
    }

    override fun onFailed(error: FileLoadError) {
        failed(error)
    }

    override fun onProgress(status: Status, current: Int, total: Int) {
        progress?.invoke(status, current, total)
    }
}
