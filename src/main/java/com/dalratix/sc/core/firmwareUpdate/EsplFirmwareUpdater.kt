/*
 * Runs a headphone firmware update as a fixed chain of device commands: a version query to pick
 * the channel, a version check, DFU info, DFU start, a loop of chunked writes, DFU done, and then
 * waits for the phone link to drop and return. Each step sends its command asynchronously and
 * continues the chain from the response callback, so steps run only in the order nested in
 * startUpdate. The dfuStatus field carries the last status the device reported from one step to
 * the next, and each step checks it before or after its command. A failure stops the chain by
 * calling finishUpdate with null and a step-specific code; success ends with finishUpdate given
 * the controller from the SPP step and null.
 */
package com.dalratix.sc.core.firmwareUpdate

import com.dalratix.sc.core.headphone.CommandSendResult
import com.dalratix.sc.core.headphone.ESPL.EsplDfuDoneAck
import com.dalratix.sc.core.headphone.ESPL.EsplDfuDoneRequest
import com.dalratix.sc.core.headphone.ESPL.EsplDfuStartAck
import com.dalratix.sc.core.headphone.ESPL.EsplDfuStartRequest
import com.dalratix.sc.core.headphone.ESPL.EsplDfuStatus
import com.dalratix.sc.core.headphone.ESPL.EsplDfuWriteAck
import com.dalratix.sc.core.headphone.ESPL.EsplDfuWriteRequest
import com.dalratix.sc.core.headphone.ESPL.EsplLocalDeviceID
import com.dalratix.sc.core.headphone.ESPL.GetEsplDfuInfoAck
import com.dalratix.sc.core.headphone.ESPL.GetEsplDfuInfoRequest
import com.dalratix.sc.core.headphone.ESPL.GetEsplVersionAck
import com.dalratix.sc.core.headphone.ESPL.GetEsplVersionRequest
import com.dalratix.sc.core.headphone.HeadphoneController
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.FirmwareVersion
import java.util.Timer
import java.util.TimerTask

/**
 * Specializes FirmwareUpdater with the ESPL command sequence; startUpdate is the entry point and
 * the other methods are its steps.
 */
class EsplFirmwareUpdater(delegate: FwUpdaterDelegate) : FirmwareUpdater(delegate) {
    // process
    override fun startUpdate(
            headphone: HeadphoneController,
            firmware: ByteArray,
            version: FirmwareVersion?,
            nextProc: (HeadphoneController?, Int?) -> Unit
    ) {
        super.startUpdate(headphone, firmware, version, nextProc)

        // 1. 更新モード起動
        actionMessage = "Get DFU Version..."
        // The lambda receives the channel the device reported, Left or Right; any other device ID
        // ends the update before this lambda runs.
        requestUpdateModeProc(headphone) {targetCh ->
            actionMessage = "Get DFU Version... Done."

            // 2. バージョンチェック
            actionMessage = "Checking Version..."
            checkNeedUpdateProc(
                    headphone, targetCh, version
            ) {
                actionMessage = "Checking Version... Done."

                // 3. DFU情報取得
                actionMessage = "Get DFU Info..."
                // This step must run before requestDfuStartProc, because it sets the dfuStatus
                // that the start step requires to be Idle.
                requestDfuInfoProc(headphone) {
                    actionMessage = "Get DFU Info... Done."

                    // 4.ファイルダウンロードモード
                    waitUserRequest("Start") {
                        // 4-1. ダウンロードモード開始
                        actionMessage = "Starting..."
                        // The device picks the first chunk: its ack supplies the offset and size
                        // that are passed on as ofs1st and size1st.
                        requestDfuStartProc(headphone, firmware) {ofs1st, size1st ->
                            actionMessage = "Starting... Done."

                            // 4-2. ファイル送信
                            isTransferring = true
                            // isTransferring brackets the chunked write loop, from the first chunk
                            // until the device reports Upgrading.
                            actionMessage = "Transferring..."
                            requestDfuWriteProc(
                                    headphone, firmware, ofs1st, size1st
                            ) {
                                isTransferring = false
                                actionMessage = "Transferring... Done."

                                // 5. DFUモード終了
                                waitUserRequest("Upgrade") {
                                    actionMessage = "Upgrading..."
                                    // requestDfuDoneProc requires dfuStatus to be Upgrading, and
                                    // only the final ack of the write loop sets that value.
                                    requestDfuDoneProc(headphone) {
                                        actionMessage = "Upgrading... Done."

                                        // 6. スマホとの切断待ち
                                        actionMessage = "Disconnecting..."
                                        waitA2dpDisconnectProc(headphone) {
                                            actionMessage = "Disconnecting... Done."

                                            // 7. スマホと A2DPの再接続を待つ
                                            actionMessage = "A2DP Connecting..."
                                            // A false connected still moves on to the SPP step;
                                            // only the message changes to Skip.
                                            waitA2dpConnectProc(headphone) {connected ->
                                                actionMessage = "A2DP Connecting... ${if(connected) "Done." else "Skip."}"

                                                // 8. スマホと SPPの接続待ち
                                                actionMessage = "SPP Connecting..."
                                                // The controller the SPP step hands back, as it, is
                                                // the result passed to finishUpdate.
                                                sppConnectProc(headphone) {
                                                    actionMessage = "SPP Connecting... Done."

                                                    // 9. 終了
                                                    finishUpdate(it, null)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    // 内部状態変数
    private var dfuStatus: EsplDfuStatus? = null

    // specification
    private val writeCommandTimeoutMSec: Long = 1000 * 30

    // 1. ファーム更新指示
    private fun requestUpdateModeProc(headphone: HeadphoneController, nextProc: (HeadphoneChannel) -> Unit) {
        // プログレスバー
        var pastSec = 0
        // Progress here counts seconds toward the command timeout; for example, a 10 000 ms
        // timeout gives a maximum of 10, and the timer adds one each second, starting one second
        // in.
        progressMax = (commandTimeoutMSec / 1000).toInt()
        progressCurrent = pastSec
        val timer = Timer()
        // The timer is cancelled as soon as the response callback runs, whatever the result, so
        // the bar stops where the wait ended.
        timer.schedule(object : TimerTask(){
            override fun run() {
                pastSec++
                progressCurrent = pastSec}
        }, 1000, 1000)

        // コマンド送信
        headphone.sendHeadphoneCommand(GetEsplVersionRequest(), commandTimeoutMSec) { result, command ->
            timer.cancel()

            // A success result alone is not enough: the reply must also be a GetEsplVersionAck, or
            // the same code is reported as for an unknown device ID.
            if( result == CommandSendResult.Succeeded && command is GetEsplVersionAck){
                when(command.localDeviceID){
                    EsplLocalDeviceID.Left -> nextProc(HeadphoneChannel.Left)
                    EsplLocalDeviceID.Right -> nextProc(HeadphoneChannel.Right)
                    else -> finishUpdate(null, 0x41002)
                }
            }else{
                finishUpdate(null, 0x41002)
            }
        }
    }

    // 3. ファーム更新情報取得
    internal fun requestDfuInfoProc(headphone: HeadphoneController, nextProc: ()->Unit) {
        // プログレスバー
        var pastSec = 0
        // This uses the same seconds-based progress as step 1.
        progressMax = (commandTimeoutMSec / 1000).toInt()
        progressCurrent = pastSec
        val timer = Timer()
        timer.schedule(object : TimerTask(){
            override fun run() {
                pastSec++
                progressCurrent = pastSec}
        }, 1000, 1000)

        // コマンド送信
        headphone.sendHeadphoneCommand(GetEsplDfuInfoRequest(), commandTimeoutMSec) { result, command ->
            timer.cancel()

            // The status is stored before it is checked, so later steps see what this ack reported
            // even when the check fails.
            if (result == CommandSendResult.Succeeded && command is GetEsplDfuInfoAck){
                // OK
                dfuStatus = command.status

                // ステータス確認（not_Idleはエラー遷移）
                if(dfuStatus != EsplDfuStatus.Idle){
                    // Any status other than Idle stops the update with its own code before a start
                    // command is ever sent.
                    finishUpdate(null, 0x42003)
                    return@sendHeadphoneCommand
                }

                // 次へ
                uiHandler.post { nextProc() }
            }else{
                // FAIL
                finishUpdate(null, 0x42002)
            }
        }
    }

    // 4-1. ファイル送信開始指示
    internal fun requestDfuStartProc(
            headphone: HeadphoneController, firmware: ByteArray, nextProc: (UInt, UInt) -> Unit
    ) {
        // プログレス
        var pastSec = 0
        // Progress is reset before the status check, so even an immediate failure leaves the bar
        // at zero.
        progressMax = (commandTimeoutMSec / 1000).toInt()
        progressCurrent = pastSec

        // ステータス確認（not_Idleはエラー遷移）
        if(dfuStatus != EsplDfuStatus.Idle){
            // dfuStatus comes from requestDfuInfoProc; if that step has not run, it is still null
            // and this check fails. The timer is created only after this point, so returning here
            // leaves none running.
            finishUpdate(null, 0x43003)
            return
        }

        // プログレスバー
        val timer = Timer()
        timer.schedule(object : TimerTask(){
            override fun run() {
                pastSec++
                progressCurrent = pastSec}
        }, 1000, 1000)

        // コマンド送信
        headphone.sendHeadphoneCommand(EsplDfuStartRequest(firmware.size), commandTimeoutMSec) { result, command ->
            timer.cancel()

            // The ack must report Ready and carry both the first offset and the first size; each
            // missing piece has its own code (0x43005, 0x43006, 0x43007).
            if(result  == CommandSendResult.Succeeded && command is EsplDfuStartAck){
                // OK
                dfuStatus = command.status

                // ステータス確認（not_Readyはエラー遷移）
                if(dfuStatus != EsplDfuStatus.Ready){
                    finishUpdate(null, 0x43005)
                    return@sendHeadphoneCommand
                }

                // 書き込み先頭確認
                val requestOffset = command.requestOffset
                if(requestOffset == null){
                    finishUpdate(null, 0x43006)
                    return@sendHeadphoneCommand
                }
                val requestSize = command.requestSize
                if(requestSize == null){
                    finishUpdate(null, 0x43007)
                    return@sendHeadphoneCommand
                }

                // 次へ
                uiHandler.post { nextProc(requestOffset.toUInt(), requestSize.toUInt()) }
            }else{
                // FAIL
                finishUpdate(null, 0x43004)
            }
        }
    }

    // 4-2. ファーム書き込み（繰り返し）
    private fun requestDfuWriteProc(
            headphone: HeadphoneController, firmware: ByteArray, ofs1st: UInt, size1st: UInt, nextProc: () -> Unit
    ) {
        // For the transfer, progress switches from seconds to bytes: the maximum is the firmware
        // length and the current value is the end of the latest chunk sent.
        progressMax = firmware.size
        progressCurrent = 0

        // 最初のWriteRequest
        writeProc(firmware, headphone, nextProc, ofs1st, size1st)
    }
    /**
     * Sends one chunk, then uses its ack either to send the range the device asks for next, by
     * calling itself, or to end the loop when the device reports Upgrading. Each chunk waits up to
     * writeCommandTimeoutMSec (30 000 ms) rather than the shared command timeout.
     */
    private fun writeProc(
            firmware: ByteArray, headphone: HeadphoneController, nextProc: () -> Unit, ofs: UInt, size: UInt
    ) {
        // 範囲チェック
        val end = ofs + size
        // ofs equals end only when the requested size is 0, so an empty request stops the update
        // instead of sending nothing. For example, ofs 4096 and size 1024 give end 5120, which
        // copies bytes 4096 to 5119 and sets progress to 5120. The range must lie inside firmware,
        // since copyOfRange throws when end exceeds its size.
        if(ofs == end){
            finishUpdate(null, 0x44007)
            return
        }

        // データ切り出し
        val writeData = firmware.copyOfRange(ofs.toInt(), end.toInt())

        // プログレスバー
        progressCurrent = end.toInt()

        // コマンド送信
        headphone.sendHeadphoneCommand(EsplDfuWriteRequest(writeData), writeCommandTimeoutMSec) { result, command ->
            if( result == CommandSendResult.Succeeded && command is EsplDfuWriteAck){
                // OK
                dfuStatus = command.status

                // The device's status decides the next move: Upgrading means it has all the data,
                // Ready or Downloading means it wants another chunk, and anything else ends with
                // 0x44003.
                when (dfuStatus) {
                    EsplDfuStatus.Upgrading -> {
                        // 次へ
                        uiHandler.post { nextProc() }
                    }
                    // The next range is whatever the device requests, not ofs + size, so the
                    // device may ask for a chunk again or jump ahead.
                    EsplDfuStatus.Ready, EsplDfuStatus.Downloading ->
                    {
                        // 次を送る

                        // 書き込み先頭確認
                        val requestOffset = command.requestOffset
                        // A missing offset or size ends the update (0x44005 or 0x44006) rather
                        // than guessing the next chunk.
                        if(requestOffset == null){
                            finishUpdate(null, 0x44005)
                            return@sendHeadphoneCommand
                        }
                        val requestSize = command.requestSize
                        if(requestSize == null){
                            finishUpdate(null, 0x44006)
                            return@sendHeadphoneCommand
                        }

                        // 送信
                        writeProc(firmware, headphone, nextProc, requestOffset.toUInt(), requestSize.toUInt())
                    }
                    else -> {
                        // error
                        finishUpdate(null, 0x44003)
                    }
                }
            }else{
                // FAIL
                finishUpdate(null, 0x44004)
            }
        }
    }

    // 5. ファームアップデート実行指示
    internal fun requestDfuDoneProc(headphone: HeadphoneController, nextProc: () -> Unit) {
        // プログレスバー
        var pastSec = 0
        progressMax = (commandTimeoutMSec / 1000).toInt()
        progressCurrent = pastSec

        // ステータス確認（not_Upgradingはエラー遷移）
        if(dfuStatus != EsplDfuStatus.Upgrading){
            // This check runs before the timer starts, so a failed check leaves no timer running.
            finishUpdate(null, 0x45003)
            return
        }

        // プログレスバー
        val timer = Timer()
        timer.schedule(object : TimerTask(){
            override fun run() {
                pastSec++
                progressCurrent = pastSec}
        }, 1000, 1000)

        // コマンド送信
        headphone.sendHeadphoneCommand(EsplDfuDoneRequest(), commandTimeoutMSec) { result, command ->
            timer.cancel()

            // Done is the only status accepted here, and this step is where it can first appear;
            // any other status ends with 0x45005.
            if(result  == CommandSendResult.Succeeded && command is EsplDfuDoneAck){
                // OK
                dfuStatus = command.status

                // ステータス確認（DONEはここにしかない）
                if(dfuStatus != EsplDfuStatus.Done){
                    finishUpdate(null, 0x45005)
                    return@sendHeadphoneCommand
                }

                // 次へ
                uiHandler.post { nextProc() }
            }else{
                // FAIL
                finishUpdate(null, 0x45004)
            }
        }
    }
}
