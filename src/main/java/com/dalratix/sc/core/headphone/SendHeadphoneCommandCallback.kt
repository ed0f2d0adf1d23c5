package com.dalratix.sc.core.headphone

/**
 * Utility class for send headphone command
 */
internal class SendHeadphoneCommandCallback(
    private val callback: ((CommandSendResult, HeadphoneCommand?) -> Unit)?
) : (CommandSendResult, HeadphoneCommand, HeadphoneCommand?) -> Unit {

    /***
     * Main function which is called when the result of sending the command is notified.
     * @param result The value of [CommandSendResult] (Whether the command is succeeded or not)
     * @param sendCmd The headphone command when send the command to the headphone.
     * @param command The headphone command which is received from the headphone if success.
     *                (it may be null if any error is occurred)
     */
    override operator fun invoke(
        result: CommandSendResult, sendCmd: HeadphoneCommand, command: HeadphoneCommand?
    ) {
        // The sent command is dropped, so only the result and the reply reach the wrapped
        // callback. The reply may be null on error, and a null callback makes this do nothing.
        this.callback?.invoke(result, command)
    }
}
