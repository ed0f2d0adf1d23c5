/*
 * Handles the result of a queued vcare control mode request. On any result other than Succeeded it
 * sets the controller's vcareControlMode to the given default, which also notifies the delegate. A
 * null default leaves the mode as it was.
 */
package com.dalratix.sc.core.headphone

import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneVCareControlMode

internal class SyncVcareControlModeCallback(
    private val defaultValue: HeadphoneVCareControlMode?,
    private val controller: HeadphoneController
) : ((CommandSendResult, HeadphoneCommand) -> Unit) {
    override fun invoke(result: CommandSendResult, command: HeadphoneCommand) {
        if (result != CommandSendResult.Succeeded) {
            if (defaultValue != null) {
                controller.vcareControlMode = defaultValue
            }
        }
    }
}
