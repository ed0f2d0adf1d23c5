/*
 * Fetches a release index with connect and read timeouts of 30000 and 60000, and parses the bytes
 * into a ReleaseIndexFile. Results go to the succeeded, failed and optional progress callbacks
 * through FWLoader.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import android.content.Context
import androidx.loader.app.LoaderManager
import com.google.gson.Gson
import java.nio.charset.Charset

class ReleaseIndexLoader(
    task: FileLoadTask,
    context: Context,
    loaderManager: LoaderManager,
    succeeded: (ReleaseIndexFile) -> Unit,
    failed: (FileLoadError) -> Unit,
    progress: ((FileLoader.Status, Int, Int) -> Unit)? = null
) :
    FWLoader<ReleaseIndexFile>(task, 30000, 60000, context, loaderManager, succeeded, failed, progress)
{
    override fun parseProc(content: FileLoadContent): ReleaseIndexFile {
        val json = String(content.rawData, Charset.forName("UTF-8"))
        return Gson().fromJson(json, ReleaseIndexFile::class.java)
    }
}
