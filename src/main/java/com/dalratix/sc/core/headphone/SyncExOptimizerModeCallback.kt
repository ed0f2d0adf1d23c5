/*
 * Rolls the controller's exOptimizerMode back to its default after a failed send. A successful
 * send leaves the property unchanged.
 */
package com.dalratix.sc.core.headphone

import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneEXOptimizerMode

/***
 * Internal class for implementing [HeadphoneController.syncExOptimizerMode] callback function.
 */
internal class SyncExOptimizerModeCallback(
    private val defaultValue: HeadphoneEXOptimizerMode?,
    private val controller: HeadphoneController
) : (CommandSendResult, HeadphoneCommand?) -> Unit {
    override operator fun invoke(result: CommandSendResult, command: HeadphoneCommand?) {
        // The test is an inequality with Succeeded, so each failure kind is handled the same way.
        if (result != CommandSendResult.Succeeded) {
            // With a null default there is nothing to restore, so no assignment happens.
            this.defaultValue?.let {
                this.controller.exOptimizerMode = it
            }
        }
    }
}
