package com.dalratix.sc.core.headphone

/***
 * Internal class for implementing [HeadphoneController.changeWearDetectionMode] callback function.
 */
internal object ChangeWearDetectionModeCallback : (CommandSendResult, HeadphoneCommand?) -> Unit {
    /**
     * Both the result and the reply are ignored, so nothing changes on success or failure.
     */
    override operator fun invoke(result: CommandSendResult, command: HeadphoneCommand?) {
    }
}
