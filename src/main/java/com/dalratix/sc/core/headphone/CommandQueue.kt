/*
 * Sends headphone commands one at a time, in the order they were pushed. pushSendCommand appends
 * an entry and starts sending only when the list was empty. eatNextCommand posts the head's send
 * on the main looper after a short delay. After the send, the entry either finishes at once, waits
 * for a matching reply delivered through checkReceiveCommand, or arms a timeout that retries or
 * gives up. finishCurrentCommand is the normal exit for the head: it cancels both handlers,
 * removes the entry, runs its callback and schedules the next. clear drains every entry with one
 * shared result.
 */
package com.dalratix.sc.core.headphone

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dalratix.sc.core.headphone.Yamaha.HpepCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.AmbModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.AmbientSoundGainCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.AmbientSoundModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.AutoPowerOffTimeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.BDAddressCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.EXOptimizerModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GamingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetAdauBytes
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetBatteryLevelCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetFirmwareVersionCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetSensorDataCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetSerialNumberCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadTrackingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.KikuVRModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.ProximityDataCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.RegisterSensingNotificationCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.ResetAttitudeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendAdauBytes
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendBatteryLevelCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendFirmwareVersionCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendMicOffCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendMicOnCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendSensorDataCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendSerialNumberCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SensorTypeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetAdauBytes
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetMicOffCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetMicOnCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.StartSensingCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.StopSensingCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.VCareControlCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.WearDetectionModeCommand
import com.dalratix.sc.core.tool.CLASS_NAME
import com.dalratix.sc.core_support.isCmdDebugger
import com.dalratix.sc.core_support.isDebugBuild
import com.dalratix.sc.core_support.modelInfomationFromDeviceName
import java.lang.ref.WeakReference

class CommandQueue(headphone: HeadphoneController) {

    // ----------------------------------------------------------------------------
    // properties
    // ----------------------------------------------------------------------------

    // ヘッドホンへの弱参照
    private var headphone: WeakReference<HeadphoneController> = WeakReference(headphone)
    /**
     * Read again on every access, so each check sees null once the controller is gone.
     * eatNextCommand copies it to a local so the posted send uses the instance it checked.
     */
    private val target get() = headphone.get()

    // 保持・処理順ののキュー
    private val queue = mutableListOf<SendCommandInfo>()

    // コマンド送信間の待ち時間
    private val minSendIntervalMSec: Long = 30

    // 再送信までの待ち時間
    private val retrySendIntervalMSec: Long = 30

    // コマンドの返答待ち受け時間のお手本値 (msec)
    private val recvResponseTimeoutMSec: Long = 5 * 1000

    // 送信間隔のディレイ処理用ハンドラ
    private val intervalHandler = Handler(Looper.getMainLooper())

    // タイムアウト処理用ハンドラ
    private val timeoutHandler = Handler(Looper.getMainLooper())

    // デバッグ出力
    private var debugout: Boolean = false

    // ----------------------------------------------------------------------------
    // data class
    // ----------------------------------------------------------------------------

    // 送信（キュー）コマンド情報
    data class SendCommandInfo(
            val cmd: HeadphoneCommand,
            val responseTimeoutMSec: Long?,
            var retryCount: Int,
            val callback: ((CommandSendResult, HeadphoneCommand, HeadphoneCommand?) -> Unit)?,
            var sent: Boolean = false)

    // ----------------------------------------------------------------------------
    // methods
    // ----------------------------------------------------------------------------

    fun clear(reason: CommandSendResult = CommandSendResult.Canceled) {

        /**
         * Both handlers are cleared first so no pending send or timeout can fire for entries that
         * are about to be dropped.
         */
        timeoutHandler.removeCallbacksAndMessages(null)
        intervalHandler.removeCallbacksAndMessages(null)

        /**
         * Drains head first, so callbacks run in push order, each with the given reason and a null
         * received command.
         */
        while (queue.size > 0) {
            val info = queue[0]
            queue.removeAt(0)
            doCallback(info.callback, reason, info.cmd, null)
        }
    }

    fun pushSendCommand(cmd: HeadphoneCommand, responseTimeoutMSec: Long? = null, retryCount: Int? = null, callback: ((CommandSendResult, HeadphoneCommand, HeadphoneCommand?) -> Unit)? = null) {

        // キューへ追加する
        debugOut("PUSH (${cmd.CLASS_NAME})")
        // A null retryCount means one attempt only; a value of n allows up to n+1 attempts.
        val cmdInfo = SendCommandInfo(cmd, responseTimeoutMSec, retryCount ?: 0, callback)
        queue += cmdInfo

        // キューの１個目なら排出処理する
        if (queue.size == 1) {
            // Only the entry that makes the list non-empty starts sending; later entries wait
            // until the command ahead of them finishes and finishCurrentCommand calls
            // eatNextCommand.
            eatNextCommand()
        }
    }

    fun checkReceiveCommand(cmd: HeadphoneCommand) {

        // キューが無いなら何もしない
        if (queue.isEmpty()) return

        // ヘッドホンを見失っていたらキューを消して何もしない
        if (target == null) {
            debugOut("NO HEADPHONE")
            clear(CommandSendResult.NoHeadphone)
            return
        }

        // キューＮｏ.１に受信コマンドの応答が含まれているか
        val info = queue.first()
        val res = info.cmd.responseCommandType
        // Only the head entry is matched, and the received command's runtime class must equal the
        // expected response class exactly, so a subclass or a reply meant for a later entry is
        // ignored; a head with no expected response (null classifier) never matches.
        if (res?.classifier != cmd::class) return

        // キューＮｏ.１のコマンドを終了する
        debugOut("RECV RESPONSE (${cmd.CLASS_NAME} for ${info.cmd.CLASS_NAME})")
        finishCurrentCommand(CommandSendResult.Succeeded, cmd)
    }

    /**
     * Returns early when the head is already sent, so a repeated call while a reply is awaited
     * does not send it again.
     */
    private fun eatNextCommand(delayMSec: Long = minSendIntervalMSec) {

        // キューが無いなら何もしない
        val info = queue.firstOrNull() ?: return

        // もし送出済みなら何もしない
        if (info.sent) return

        // ヘッドホンを見失っていたらキューを消して何もしない
        val tar = target
        if (tar == null) {
            debugOut("NO HEADPHONE")
            clear(CommandSendResult.NoHeadphone)
            return
        }

        // ハンドラのクリアを行う
        timeoutHandler.removeCallbacksAndMessages(null)
        // Clearing before posting keeps at most one pending send and one pending timeout at any
        // moment.
        intervalHandler.removeCallbacksAndMessages(null)

        // コマンド送出
        intervalHandler.postDelayed({

            // HpepCommandかつ無視対象でない限り送信する
            if (info.cmd is HpepCommand && !isCommandEnabled(info.cmd)) {
                debugOut("SKIP (${info.cmd.CLASS_NAME})")
                finishCurrentCommand(CommandSendResult.CommandNotSupported)
                return@postDelayed
            }

            // 送出イベント
            debugOut("SEND (${info.cmd.CLASS_NAME})")
            // Until this flag is set, a repeated eatNextCommand call cancels and reposts the
            // pending send rather than skipping it.
            info.sent = true
            if (!tar.sendHeadphoneCommandDirect(info.cmd)) {

                // 送出エラー
                debugOut("SEND ERROR (${info.cmd.CLASS_NAME})")
                if (info.retryCount <= 0)
                    finishCurrentCommand(CommandSendResult.Failed)
                else {
                    info.retryCount--
                    info.sent = false
                    // For example, retryCount 2 gives three transmit attempts, each 30 ms after
                    // the previous failure, before the result is Failed.
                    eatNextCommand(retrySendIntervalMSec)
                }
                return@postDelayed
            }

            // レスポンスの有無を確認
            if (info.cmd.responseCommandType == null) {
                // レスポンスを待たず完了
                debugOut("SENT (${info.cmd.CLASS_NAME})")
                // Commands with no response type finish as soon as the transmit call reports
                // success.
                finishCurrentCommand(CommandSendResult.Succeeded)
                return@postDelayed
            }

            // レスポンスキャンセルイベントをセット
            timeoutHandler.postDelayed({

                debugOut("TIMED OUT (${info.cmd.CLASS_NAME})")
                // For example, with retryCount 1 and the default timeout: send after 30 ms, wait
                // 5000 ms, resend after 30 ms, wait 5000 ms, then TimedOut, about 10060 ms in all.
                if (info.retryCount <= 0)
                    finishCurrentCommand(CommandSendResult.TimedOut)
                else {
                    info.retryCount--
                    info.sent = false
                    eatNextCommand(retrySendIntervalMSec)
                }
            }, info.responseTimeoutMSec ?: recvResponseTimeoutMSec)
        }, delayMSec)
    }

    /**
     * The model lookup comes before the debugger check, so an unrecognised device name rejects
     * every HpepCommand even in command-debugger mode. Outside that mode, serial-number commands
     * are always rejected, battery and firmware commands are always allowed, and unlisted types
     * are rejected.
     */
    private fun isCommandEnabled(cmd: HpepCommand): Boolean {

        // モデル情報を参照
        val model = modelInfomationFromDeviceName(target?.deviceName ?: "") ?: return false

        // コマンドデバッガ（全コマンド処理）なら特に無視対象としない
        if (isCmdDebugger()) return true

        // 機種依存の制約があるコマンドは判定する
        return when (cmd) {
            is SetMicOnCommand,
            is SetMicOffCommand,
            is SendMicOnCommand,
            is SendMicOffCommand -> model.hasMic

            is VCareControlCommand -> model.validVCareControlMode.isNotEmpty()

            is AutoPowerOffTimeCommand -> model.validAutoPowerOffTime.isNotEmpty()

            is GetSerialNumberCommand,
            is SendSerialNumberCommand -> false

            is GetBatteryLevelCommand,
            is SendBatteryLevelCommand -> true

            is GetFirmwareVersionCommand,
            is SendFirmwareVersionCommand -> true

            is AmbModeCommand -> model
                    .validAmbMode.isNotEmpty()

            is EXOptimizerModeCommand -> model.validEXOptimizerMode.isNotEmpty()

            is KikuVRModeCommand -> model.validKikuVRMode.isNotEmpty()

            is SensorTypeCommand,
            is ResetAttitudeCommand,
            is RegisterSensingNotificationCommand,
            is StartSensingCommand,
            is StopSensingCommand,
            is GetSensorDataCommand,
            is SendSensorDataCommand -> model.validSensorType.isNotEmpty()

            is HeadTrackingModeCommand -> model.validHeadTrackingMode.isNotEmpty()

            is BDAddressCommand -> model.hasBDAddressNotification

            is AmbientSoundModeCommand -> model.validAmbientSoundMode.isNotEmpty()

            is AmbientSoundGainCommand -> model.validAmbientSoundGain.isNotEmpty()

            is WearDetectionModeCommand -> model.validWearDetectionMode.isNotEmpty()

            is GamingModeCommand -> model.validGamingMode.isNotEmpty()

            is ProximityDataCommand -> model.hasProximityNotification

            is SetAdauBytes,
            is GetAdauBytes,
            is SendAdauBytes -> model.hasAdauMemoryOperation

            else -> false
        }
    }

    private fun finishCurrentCommand(result: CommandSendResult, recvCmd: HeadphoneCommand? = null) {

        // キューが無いなら何もしない
        val info = queue.firstOrNull() ?: return

        // イベントハンドラのクリアを行う
        timeoutHandler.removeCallbacksAndMessages(null)
        // Cleared here so a stale timeout from the finished command cannot fire against the next
        // head.
        intervalHandler.removeCallbacksAndMessages(null)

        // キューから削除→コールバック処理→次コマンド排出処理
        queue.removeAt(0)
        // The callback runs after removal. If it pushes into the now-empty list, pushSendCommand
        // schedules that entry, and the following eatNextCommand just reposts the same unsent
        // head, so it is still sent once.
        doCallback(info.callback, result, info.cmd, recvCmd)
        eatNextCommand()
    }

    private fun doCallback(callback: ((CommandSendResult, HeadphoneCommand, HeadphoneCommand?) -> Unit)?, result: CommandSendResult, sendCmd: HeadphoneCommand, recvCmd: HeadphoneCommand?) {
        callback?.invoke(result, sendCmd, recvCmd)
    }

    private fun debugOut(text: String) {
        // Logs only when both the debugout flag and isDebugBuild() are true.
        if (debugout && isDebugBuild()) Log.d("CommandQueue", text)
    }
}
