/*
 * Handles the result of a queued wear detection mode request. On any result other than Succeeded
 * it sets the controller's wearDetectionMode to the given default, which also notifies the
 * delegate. A null default changes nothing.
 */
package com.dalratix.sc.core.headphone

import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneWearDetectionMode

internal class SyncWearDetectionModeCallback(
    private val defaultValue: HeadphoneWearDetectionMode?,
    private val controller: HeadphoneController
) : ((CommandSendResult, HeadphoneCommand) -> Unit) {
    override fun invoke(result: CommandSendResult, command: HeadphoneCommand) {
        if (result != CommandSendResult.Succeeded) {
            if (defaultValue != null) {
                controller.wearDetectionMode = defaultValue
            }
        }
    }
}
