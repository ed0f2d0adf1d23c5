/*
 * Turns raw bytes received on a BR/EDR connection into HpepCommand objects and reports which
 * commands this service handles. parseReceiveData first checks that the buffer came from the
 * connection this service holds. It then offers the whole buffer to a fixed, ordered list of
 * command constructors and hands the first valid result to the caller's callback. Its integer
 * result is the accepted command's length, 0 when the search stops without a length, or -1 when
 * the buffer is not for this service. isTargetCommand separately tests whether a given command is
 * an HpepCommand.
 */
package com.dalratix.sc.core.headphone.Yamaha

import com.dalratix.sc.core.comm.BREDRConnection
import com.dalratix.sc.core.headphone.Gaia.GaiaService
import com.dalratix.sc.core.headphone.HeadphoneCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendMicOnCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendMicOffCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetVCareControlCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetVCareControlCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendVCareControlCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetAutoPowerOffTimeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetAutoPowerOffTimeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendAutoPowerOffTimeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetBatteryLevelCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendBatteryLevelCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetSerialNumberCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendSerialNumberCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetFirmwareVersionCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendFirmwareVersionCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetAmbModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetAmbModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendAmbModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetEXOptimizerModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetEXOptimizerModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendEXOptimizerModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetKikuVRModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetKikuVRModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendKikuVRModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetSensorTypeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetSensorTypeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendSensorTypeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.ResetAttitudeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.RegisterSensingNotificationCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.StartSensingCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.StopSensingCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetSensorDataCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendSensorDataCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetHeadTrackingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetHeadTrackingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendHeadTrackingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetBDAddressCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendBDAddressCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetAmbientSoundModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetAmbientSoundModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendAmbientSoundModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetWearDetectionModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetWearDetectionModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendWearDetectionModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetProximityDataCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendProximityDataCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetGamingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetGamingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendGamingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetAmbientSoundGainCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetAmbientSoundGainCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendAmbientSoundGainCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetAdauBytes
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetAdauBytes
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendAdauBytes

/**
 * Adds the HPEP command set on top of GaiaService by overriding only the receive parser and the
 * command type test.
 */
class HpepService : GaiaService() {

    /**
     * Calls callback at most once per call, synchronously and before returning, with the accepted
     * command, and returns -1, 0 or that command's length. receiveData is parsed from its first
     * byte and never sliced here, so any offset handling belongs to the caller and the command
     * constructors.
     */
    override fun parseReceiveData(
        conn: BREDRConnection,
        receiveData: ByteArray,
        callback: (cmd: HeadphoneCommand) -> Unit
    ): Int {

        // The != operator calls equals, so a conn that is equal to the held connection passes, not
        // only the identical object; any other connection is turned away before any parsing work
        // is done.
        if (conn != connection) {
            // For a foreign connection nothing is parsed and the callback is not called.
            return -1
        }

        // This list of constructors is rebuilt on every call. Each entry takes the full buffer and
        // returns an HpepCommand, so adding a command type means adding a lambda here at the
        // position that gives it the right priority.
        val commandFuncs = arrayOf<(ByteArray) -> HpepCommand>(
            { data: ByteArray -> SendMicOnCommand(data) },
            { data: ByteArray -> SendMicOffCommand(data) },
            { data: ByteArray -> SetVCareControlCommand(data) },
            { data: ByteArray -> GetVCareControlCommand(data) },
            { data: ByteArray -> SendVCareControlCommand(data) },
            { data: ByteArray -> SetAutoPowerOffTimeCommand(data) },
            { data: ByteArray -> GetAutoPowerOffTimeCommand(data) },
            { data: ByteArray -> SendAutoPowerOffTimeCommand(data) },
            { data: ByteArray -> GetBatteryLevelCommand(data) },
            { data: ByteArray -> SendBatteryLevelCommand(data) },
            { data: ByteArray -> GetSerialNumberCommand(data) },
            { data: ByteArray -> SendSerialNumberCommand(data) },
            { data: ByteArray -> GetFirmwareVersionCommand(data) },
            { data: ByteArray -> SendFirmwareVersionCommand(data) },
            { data: ByteArray -> SetAmbModeCommand(data) },
            { data: ByteArray -> GetAmbModeCommand(data) },
            { data: ByteArray -> SendAmbModeCommand(data) },
            { data: ByteArray -> SetEXOptimizerModeCommand(data) },
            { data: ByteArray -> GetEXOptimizerModeCommand(data) },
            { data: ByteArray -> SendEXOptimizerModeCommand(data) },
            { data: ByteArray -> SetKikuVRModeCommand(data) },
            { data: ByteArray -> GetKikuVRModeCommand(data) },
            { data: ByteArray -> SendKikuVRModeCommand(data) },
            { data: ByteArray -> SetSensorTypeCommand(data) },
            { data: ByteArray -> GetSensorTypeCommand(data) },
            { data: ByteArray -> SendSensorTypeCommand(data) },
            { data: ByteArray -> ResetAttitudeCommand(data) },
            { data: ByteArray -> RegisterSensingNotificationCommand(data) },
            { data: ByteArray -> StartSensingCommand(data) },
            { data: ByteArray -> StopSensingCommand(data) },
            { data: ByteArray -> GetSensorDataCommand(data) },
            { data: ByteArray -> SendSensorDataCommand(data) },
            { data: ByteArray -> SetHeadTrackingModeCommand(data) },
            { data: ByteArray -> GetHeadTrackingModeCommand(data) },
            { data: ByteArray -> SendHeadTrackingModeCommand(data) },
            { data: ByteArray -> GetBDAddressCommand(data) },
            { data: ByteArray -> SendBDAddressCommand(data) },
            { data: ByteArray -> SetAmbientSoundModeCommand(data) },
            { data: ByteArray -> GetAmbientSoundModeCommand(data) },
            { data: ByteArray -> SendAmbientSoundModeCommand(data) },
            { data: ByteArray -> SetWearDetectionModeCommand(data) },
            { data: ByteArray -> GetWearDetectionModeCommand(data) },
            { data: ByteArray -> SendWearDetectionModeCommand(data) },
            { data: ByteArray -> GetProximityDataCommand(data) },
            { data: ByteArray -> SendProximityDataCommand(data) },
            { data: ByteArray -> SetGamingModeCommand(data) },
            { data: ByteArray -> GetGamingModeCommand(data) },
            { data: ByteArray -> SendGamingModeCommand(data) },
            { data: ByteArray -> SetAmbientSoundGainCommand(data) },
            { data: ByteArray -> GetAmbientSoundGainCommand(data) },
            { data: ByteArray -> SendAmbientSoundGainCommand(data) },
            { data: ByteArray -> SetAdauBytes(data) },
            { data: ByteArray -> GetAdauBytes(data) },
            { data: ByteArray -> SendAdauBytes(data) }
        )

        // Candidates are tried in array order and the first valid one wins. Reordering the list
        // changes which command a buffer that fits several parsers becomes, and where a candidate
        // that is undecided or incomplete stops the search.
        for (func in commandFuncs) {
            // Each candidate builds a fresh object from the same unsliced buffer, so one call may
            // construct many command objects before one is accepted or the search stops.
            val command = func(receiveData)
            // isValid is checked before isCommand, so a valid command is accepted whatever its
            // isCommand reports. Example: if the first two candidates report isCommand false and
            // the third is valid with commandLength 8, the callback runs once with the third
            // command and 8 is returned.
            if (command.isValid) {
                // Nothing here catches exceptions, so an exception thrown by the callback
                // propagates out of parseReceiveData and no length is returned.
                callback(command)
                // A null commandLength becomes 0, the same value returned when the search stops
                // without accepting anything, so whether the callback ran is what tells the two
                // cases apart.
                return command.commandLength ?: 0
            } else if (command.isCommand != false) {
                // A null from isCommand(), or a matching header whose payload has not all arrived,
                // ends the search at once with 0, so later candidates are not tried and nothing is
                // consumed. A false result just moves on to the next candidate.
                return 0
            }
        }
        // Returns -1 when every candidate reports false from isCommand(). Callers treat -1 the
        // same as data from another connection.
        return -1
    }

    /**
     * Returns true for any HpepCommand, including subclasses, and false for every other
     * HeadphoneCommand. It does not look at the command's contents or validity.
     */
    override fun isTargetCommand(cmd: HeadphoneCommand): Boolean {
        return cmd is HpepCommand
    }

}
