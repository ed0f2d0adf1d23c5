/*
 * Restores the controller's ambientSoundGain to the given default when sending the command does
 * not succeed. Success needs no action here.
 */
package com.dalratix.sc.core.headphone

import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbientSoundGain

/***
 * Internal class for implementing [HeadphoneController.syncAmbientSoundGain] callback function.
 */
internal class SyncAmbientSoundGainCallback(
    private val defaultValue: HeadphoneAmbientSoundGain?,
    private val controller: HeadphoneController
) : (CommandSendResult, HeadphoneCommand?) -> Unit {
    override operator fun invoke(result: CommandSendResult, command: HeadphoneCommand?) {
        // Any non-Succeeded result counts as failure. The command argument is ignored, so it may
        // be null.
        if (result != CommandSendResult.Succeeded) {
            // Skipped when no default was supplied; the gain is then left untouched.
            this.defaultValue?.let {
                this.controller.ambientSoundGain = it
            }
        }
    }
}
