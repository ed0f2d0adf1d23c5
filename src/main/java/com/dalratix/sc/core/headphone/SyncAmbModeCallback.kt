/*
 * On any send result other than Succeeded, puts the stored default back into the controller's
 * ambMode. On success it does nothing.
 */
package com.dalratix.sc.core.headphone

import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbMode

/***
 * Internal class for implementing [HeadphoneController.syncAmbMode] callback function.
 */
internal class SyncAmbModeCallback(
    private val defaultValue: HeadphoneAmbMode?, private val controller: HeadphoneController
) : (CommandSendResult, HeadphoneCommand?) -> Unit {
    override operator fun invoke(result: CommandSendResult, command: HeadphoneCommand?) {
        if (result != CommandSendResult.Succeeded) {
            // A null default means there is no fallback, so ambMode keeps its current value. The
            // received command is never read.
            this.defaultValue?.let {
                this.controller.ambMode = it
            }
        }
    }
}
