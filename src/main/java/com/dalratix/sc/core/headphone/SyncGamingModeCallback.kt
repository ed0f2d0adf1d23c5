/*
 * When sending fails, the controller's gamingMode is reset to the default given at construction.
 * When it succeeds, nothing happens.
 */
package com.dalratix.sc.core.headphone

import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneGamingMode

/***
 * Internal class for implementing [HeadphoneController.syncGamingMode] callback function.
 */
internal class SyncGamingModeCallback(
    private val defaultValue: HeadphoneGamingMode?, private val controller: HeadphoneController
) : (CommandSendResult, HeadphoneCommand?) -> Unit {
    override operator fun invoke(result: CommandSendResult, command: HeadphoneCommand?) {
        // The reply command is unused, so a null reply does not matter.
        if (result != CommandSendResult.Succeeded) {
            // A null default skips the assignment and keeps the current gamingMode.
            this.defaultValue?.let {
                this.controller.gamingMode = it
            }
        }
    }
}
