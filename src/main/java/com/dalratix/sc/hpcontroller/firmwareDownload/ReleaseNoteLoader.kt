/*
 * Loads a release-note file through the shared FWLoader download machinery, then parses the
 * received bytes into a ReleaseNoteFile by decoding them as UTF-8 JSON with Gson.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import android.content.Context
import androidx.loader.app.LoaderManager
import com.google.gson.Gson
import java.nio.charset.Charset

class ReleaseNoteLoader(
    task :FileLoadTask,
    context: Context,
    loaderManager: LoaderManager,
    succeeded: (ReleaseNoteFile) -> Unit,
    failed: (FileLoadError) -> Unit,
    progress: ((FileLoader.Status, Int, Int) -> Unit)? = null
) : FWLoader<ReleaseNoteFile>(task, 30000, 60000, context, loaderManager, succeeded, failed, progress) {

    override fun parseProc(content: FileLoadContent): ReleaseNoteFile {
        // Naming UTF-8 here keeps decoding independent of the device's default charset.
        val json = String(content.rawData, Charset.forName("UTF-8"))
        return Gson().fromJson(json, ReleaseNoteFile::class.java)
    }

}
