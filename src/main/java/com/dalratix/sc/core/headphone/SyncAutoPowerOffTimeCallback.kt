/*
 * If the command send ends in anything but Succeeded, sets the controller's autoPowerOffTime back
 * to the supplied default. Otherwise it has no effect.
 */
package com.dalratix.sc.core.headphone

import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAutoPowerOffTime

/***
 * Internal class for implementing [HeadphoneController.syncAutoPowerOffTime] callback function.
 */
internal class SyncAutoPowerOffTimeCallback(
    private val defaultValue: HeadphoneAutoPowerOffTime?,
    private val controller: HeadphoneController
) : (CommandSendResult, HeadphoneCommand?) -> Unit {
    override operator fun invoke(result: CommandSendResult, command: HeadphoneCommand?) {
        // Every other result value, not just one error kind, triggers the fallback. The received
        // command is not consulted.
        if (result != CommandSendResult.Succeeded) {
            // Does nothing when the default is null.
            this.defaultValue?.let {
                this.controller.autoPowerOffTime = it
            }
        }
    }
}
