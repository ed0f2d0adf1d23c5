/*
 * Falls back to the default sensorType on the controller when the command send does not succeed. A
 * successful send leaves it alone.
 */
package com.dalratix.sc.core.headphone

import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneSensorType

/***
 * Internal class for implementing [HeadphoneController.syncSensorType] callback function.
 */
internal class SyncSensorTypeCallback(
    private val defaultValue: HeadphoneSensorType?, private val controller: HeadphoneController
) : (CommandSendResult, HeadphoneCommand?) -> Unit {
    override operator fun invoke(result: CommandSendResult, command: HeadphoneCommand?) {
        // All non-Succeeded results take this branch. The command parameter is not read.
        if (result != CommandSendResult.Succeeded) {
            // Does nothing if no default was passed in.
            this.defaultValue?.let {
                this.controller.sensorType = it
            }
        }
    }
}
