/*
 * Decides whether newer firmware exists for the connected headphone and reports one Result through
 * a callback. check posts to the main looper, cancels any loaders left from an earlier check, then
 * runs doCheck. doCheck walks a chain: model info from the device name, the release index download
 * and its model match, the headphone's current version against the index's last version, that
 * version's release entry, then the release note download and its filename match. The first step
 * that fails picks the Result, and success yields UpdateAvailable with the note and firmware
 * filename. The two loader references are shared by all checks, and cancel clears both before the
 * caller's callback runs.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import androidx.fragment.app.FragmentActivity
import androidx.loader.app.LoaderManager
import com.dalratix.sc.core.headphone.HeadphoneController
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.FirmwareVersion
import com.dalratix.sc.core_support.modelInfomationFromDeviceName

class FWUpdateChecker {
    /**
     * UpdateAvailable and UpToDate are the two completed outcomes; every other value names the
     * step at which doCheck stopped.
     */
    enum class Result {
        UpdateAvailable,
        UpToDate,

        FailedToGetModelInfo,

        FailedToGetCurrentVersion,
        FailedToGetReleaseIndex,
        UnmatchIndexModel,
        FailedToGetLastVersion,
        FailedToGetLastRelease,
        FailedToGetReleaseNote,
        UnmatchReleaseNote;

        /**
         * Codes are mapped explicitly and do not follow declaration order: UpToDate is 0x06, and
         * FailedToGetReleaseNote is 0x0D while UnmatchReleaseNote is 0x0C. Reordering the enum
         * therefore leaves them unchanged.
         */
        fun toCode(): UInt = when (this) {
            UpdateAvailable -> 0x00u
            UpToDate -> 0x06u
            FailedToGetModelInfo -> 0x05u
            FailedToGetCurrentVersion -> 0x07u
            FailedToGetReleaseIndex -> 0x08u
            UnmatchIndexModel -> 0x09u
            FailedToGetLastVersion -> 0X0Au
            FailedToGetLastRelease -> 0X0Bu
            FailedToGetReleaseNote -> 0X0Du
            UnmatchReleaseNote -> 0X0Cu
        }

        fun toLogString(): String = when (this) {
            UpdateAvailable -> "update available"
            UpToDate -> "up-to-date"
            FailedToGetModelInfo -> "failed to get model-info"
            FailedToGetCurrentVersion -> "failed to get current version"
            FailedToGetReleaseIndex -> "failed to get release-index"
            UnmatchIndexModel -> "rerease-index model didn't match"
            FailedToGetLastVersion -> "failed to get last version"
            FailedToGetLastRelease -> "failed to get last release-info"
            FailedToGetReleaseNote -> "failed to get release-note"
            UnmatchReleaseNote -> "rerease-index and release-note didn't match"
        }
    }

    companion object {
        /**
         * These hold the loaders of the check in progress so cancel can stop them. One pair is
         * shared by every check, so a new check cancels the previous one.
         */
        private var releaseIndexLoader: ReleaseIndexLoader? = null
        internal var releaseNoteLoader: ReleaseNoteLoader? = null
        /**
         * Posting to the main looper makes the check start on the main thread. The wrapped
         * callback cancels and drops the finished loaders before the caller sees the result.
         */
        fun check(activity: FragmentActivity?, headphone: HeadphoneController?,
                    callback: (Result, FileLoadError?, ReleaseNoteFile?, String?) -> Unit,) {
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                cancel()
                doCheck(activity, headphone) { result, error, releaseNote, fwFilename ->
                    if (result == Result.UpToDate || result == Result.UpdateAvailable) {
                    }
                    cancel()
                    callback(result, error, releaseNote, fwFilename)
                }
            }
        }
        private fun doCheck(activity: FragmentActivity?,
                            headphone: HeadphoneController?,
                            callback: (Result, FileLoadError?, ReleaseNoteFile?, String?) -> Unit,
        ) {
            if (headphone == null) {
                callback(Result.FailedToGetModelInfo, null, null, null)
                return
            }
            val deviceName = headphone.deviceName
            val info = modelInfomationFromDeviceName(deviceName)
            if (info == null) {
                callback(Result.FailedToGetModelInfo, null, null, null)
                return
            }
            // If getIndexFile fails before creating a loader, the callback runs synchronously, and
            // this assignment then stores null.
            releaseIndexLoader = getIndexFile(activity, info.fwIndexFilename) { error, index ->
                if (error != null || index == null) {
                    callback(Result.FailedToGetReleaseIndex, error, null, null)
                } else {
                    // Rejects an index whose expected filename differs from the one requested for
                    // this model.
                    if (ReleaseIndexFileUtil(index).expectedFilename != info.fwIndexFilename) {
                        callback(Result.UnmatchIndexModel, null, null, null)
                    } else {
                        val currentVer = headphone.getMinFirmwareVersion()
                        if (currentVer == null) {
                            callback(Result.FailedToGetCurrentVersion, null, null, null)
                        } else {
                            val lastVer = FirmwareVersion.versionFromIndexFileString(ReleaseIndexFileUtil(index).lastVersion)
                            if (lastVer == null) {
                                callback(Result.FailedToGetLastVersion, null, null, null)
                            } else {
                                // Equal versions count as up to date. If both toInt values are 5,
                                // the result is UpToDate, while a last version of 6 continues to
                                // the release lookup.
                                if (lastVer.toInt() <= currentVer.toInt()) {
                                    callback(Result.UpToDate, null, null, null)
                                } else {
                                    // The release map is keyed by the index's string form of a
                                    // version, so the version is converted back through
                                    // toIndexFileString. A missing key ends in
                                    // FailedToGetLastRelease.
                                    val last = index.release[lastVer.toIndexFileString()]
                                    if (last == null) {
                                        callback(Result.FailedToGetLastRelease, null, null, null)
                                    } else {
                                        // Creating the note loader is deferred to a later
                                        // main-thread message instead of running inside the index
                                        // loader's callback.
                                        val handler = android.os.Handler(android.os.Looper.getMainLooper())
                                        handler.post {
                                            releaseNoteLoader = getReleaseNote(activity, last.relnote) { noteError, note ->
                                                if (noteError != null || note == null) {
                                                    callback(Result.FailedToGetReleaseNote, noteError, null, null)
                                                } else {
                                                    if (ReleaseNoteFileUtil(note).expectedFilename != last.relnote) {
                                                        callback(Result.UnmatchReleaseNote, noteError, null, null)
                                                    } else {
                                                        // noteError is null on this branch, and the firmware
                                                        // filename comes from the release entry, not from
                                                        // the note.
                                                        callback(Result.UpdateAvailable, noteError, note, last.firmware)
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }
                            }

                        }
                    }
                }
            }
        }
        /**
         * Each slot is cancelled and cleared on its own; a null slot is skipped by the ?. call.
         */
        fun cancel() {
            releaseIndexLoader?.cancel()
            releaseIndexLoader = null
            releaseNoteLoader?.cancel()
            releaseNoteLoader = null
        }

        private fun getIndexFile(activity: FragmentActivity?,
                                 filename: String,
                                 nextProc: (FileLoadError?, ReleaseIndexFile?) -> Unit
        ): ReleaseIndexLoader? {
            // Without an activity, or without a task from FirmwareServerInfo.instance, nextProc
            // gets two nulls at once. doCheck reports this as FailedToGetReleaseIndex with no
            // error object.
            if (activity == null) {
                nextProc(null, null)
                return null
            }
            val task = FirmwareServerInfo.instance.task(filename, activity)
            if (task == null) {
                nextProc(null, null)
                return null
            }
            // The loader's success and failure lambdas are folded into the single nextProc,
            // leaving the other argument null.
            return ReleaseIndexLoader(task, activity, LoaderManager.getInstance(activity),
                    { nextProc(null, it) }, { nextProc(it, null) })
        }

        internal fun getReleaseNote(activity: FragmentActivity?,
                                                filename: String,
                                                nextProc: (FileLoadError?, ReleaseNoteFile?) -> Unit
        ): ReleaseNoteLoader? {
            // Mirrors getIndexFile; a pair of nulls here becomes FailedToGetReleaseNote in
            // doCheck.
            if (activity == null) {
                nextProc(null, null)
                return null
            }
            val task = FirmwareServerInfo.instance.task(filename, activity)
            if (task == null) {
                nextProc(null, null)
                return null
            }
            return ReleaseNoteLoader(task, activity, LoaderManager.getInstance(activity),
                    { nextProc(null, it) }, { nextProc(it, null) })
        }

    }
}
