/*
 * Represents one connected headphone and keeps a local copy of its settings, so the app can read
 * them and get notified when they change. On construction it registers HpepService, EsplService
 * and GaiaService and opens their Bluetooth connections. Each sync* method queues a Get command,
 * and each change* method updates the local value first and then queues a Set command. Commands
 * from the device come in through onReceiveCommand, which assigns the matching property, and that
 * property's setter notifies the delegate. Every outgoing command goes through cmdQueue, and every
 * incoming command is also passed to cmdQueue.checkReceiveCommand.
 */
package com.dalratix.sc.core.headphone

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.util.Log

import com.dalratix.sc.core.comm.BREDRConnection
import com.dalratix.sc.core.headphone.ESPL.EsplService
import com.dalratix.sc.core.headphone.Gaia.GaiaService
import com.dalratix.sc.core.headphone.Models.ep_e70a
import com.dalratix.sc.core.headphone.Models.yh_e500a
import com.dalratix.sc.core.headphone.Models.yh_e700a
import com.dalratix.sc.core.headphone.Models.yh_l700a
import com.dalratix.sc.core.headphone.Yamaha.HeadphoneChannel
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.FirmwareVersion
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetAmbModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetAmbientSoundGainCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetAmbientSoundModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetAutoPowerOffTimeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetEXOptimizerModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetFirmwareVersionCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetGamingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetHeadTrackingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetKikuVRModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetSensorTypeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetVCareControlCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetWearDetectionModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbientSoundGain
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAmbientSoundMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneAutoPowerOffTime
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneEXOptimizerMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneGamingMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneHeadTrackingMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneKikuVREnable
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneKikuVRMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneSensorData
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneSensorType
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneVCareControlMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.HeadphoneWearDetectionMode
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.ProximityData
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendAdauBytes
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendAmbModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendAmbientSoundGainCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendAmbientSoundModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendAutoPowerOffTimeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendBDAddressCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendBatteryLevelCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendEXOptimizerModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendFirmwareVersionCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendGamingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendHeadTrackingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendKikuVRModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendMicOffCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendMicOnCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendProximityDataCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendSensorDataCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendSensorTypeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendSerialNumberCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendVCareControlCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendWearDetectionModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetAmbModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetAmbientSoundGainCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetAmbientSoundModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetAutoPowerOffTimeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetEXOptimizerModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetGamingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetHeadTrackingModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetKikuVRModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetSensorTypeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetVCareControlCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetWearDetectionModeCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepService
import com.dalratix.sc.core.tool.getConnectedBtDevices
import com.dalratix.sc.core.tool.CLASS_NAME
import com.dalratix.sc.core.tool.INSTANCE_NAME
import com.dalratix.sc.core_support.modelInfomationFromDeviceName

/**
 * Matches by deviceAddress only, so two controllers for the same address count as the same device.
 */
fun List<HeadphoneController>?.containsDevice(device: HeadphoneController): Boolean {
    return this.containsDevice(device.deviceAddress)
}

/**
 * A null list gives false. Otherwise the loop stops at the first controller whose address equals
 * the given one.
 */
fun List<HeadphoneController>?.containsDevice(address: String): Boolean {
    this?.forEach {
        if (it.deviceAddress == address) {
            return true
        }
    }
    return false
}

/**
 * The delegate may be null or replaced at any time. Every notification uses a safe call, so a
 * missing delegate just drops the events.
 */
class HeadphoneController(
    device: BluetoothDevice,
    var delegate: HeadphoneControllerDelegate?
) : HeadphoneServiceManager(device
) {
    // *****************************************************************************
    // HeadphoneControllerDelegate
    // *****************************************************************************
    interface HeadphoneControllerDelegate {
        /**
         * Every callback has an empty default body, so an implementer only overrides the events it
         * needs.
         */
        fun headphoneControllerWillTerminate(controller: HeadphoneController){}
        fun headphoneControllerDidInitalized(controller: HeadphoneController, result: Boolean){}
        fun headphoneControllerDidUpdateSerialNumber(controller: HeadphoneController, serialNumber: Map<HeadphoneChannel, ByteArray>){}
        fun headphoneControllerDidUpdateBatteryVoltage(controller: HeadphoneController, voltages: Map<HeadphoneChannel, UShort?>){}
        fun headphoneControllerDidUpdateFirmwareVersion(controller: HeadphoneController, versions: Map<HeadphoneChannel, FirmwareVersion?>){}
        /**
         * Returning true makes onReceiveCommand skip its own property update for this command. The
         * default false keeps that update.
         */
        fun headphoneControllerDidReceiveCommand(controller: HeadphoneController, cmd: HeadphoneCommand) : Boolean {return false}
        fun headphoneControllerDidSendCommand(controller: HeadphoneController, cmd: HeadphoneCommand, result: Boolean){}
        /**
         * Receives a copy of the raw bytes before the services parse them, whether or not they
         * form a complete command.
         */
        fun headphoneControllerDidReceiveBytes(controller: HeadphoneController, bytes: ByteArray){}
        fun headphoneControllerDidUpdateVCareControlMode(controller: HeadphoneController, mode: HeadphoneVCareControlMode){}
        fun headphoneControllerDidUpdateAutoPowerOffTime(controller: HeadphoneController, time: HeadphoneAutoPowerOffTime){}
        fun headphoneControllerDidUpdateAmbMode(controller: HeadphoneController, mode: HeadphoneAmbMode){}
        fun headphoneControllerDidUpdateEXOptimizerMode(controller: HeadphoneController, mode: HeadphoneEXOptimizerMode){}
        /**
         * Reports the stored enable flag and the stored mode. The mode may still hold the last
         * active mode while enable is off.
         */
        fun headphoneControllerDidUpdateKikuVRMode(controller: HeadphoneController, enable: HeadphoneKikuVREnable, mode: HeadphoneKikuVRMode){}
        fun headphoneControllerDidUpdateHeadTrackingMode(controller: HeadphoneController, mode: HeadphoneHeadTrackingMode){}
        fun headphoneControllerDidUpdateSensorType(controller: HeadphoneController, type: HeadphoneSensorType){}
        fun headphoneControllerDidUpdateSensorData(controller: HeadphoneController, data: HeadphoneSensorData?){}
        fun headphoneControllerDidUpdateBDAddress(controller: HeadphoneController, address: Map<HeadphoneChannel, ByteArray>){}
        fun headphoneControllerDidUpdateAmbientSoundMode(controller: HeadphoneController, mode: HeadphoneAmbientSoundMode){}
        fun headphoneControllerDidUpdateWearDetectionMode(controller: HeadphoneController, mode: HeadphoneWearDetectionMode){}
        fun headphoneControllerDidUpdateProximityData(controller: HeadphoneController, data: Map<HeadphoneChannel, ProximityData>){}
        fun headphoneControllerDidUpdateGamingMode(controller: HeadphoneController, mode: HeadphoneGamingMode){}
        fun headphoneControllerDidUpdateAmbientSoundGain(controller: HeadphoneController, gain: HeadphoneAmbientSoundGain){}
        fun headphoneControllerDidUpdateMicOn(controller: HeadphoneController){}
        fun headphoneControllerDidUpdateMicOff(controller: HeadphoneController){}
    }

    /**
     * Turns on logging of every sent and received command class. It is false here, so only the
     * lifecycle messages are logged.
     */
    private var debugOutComm = false
    private fun debugOutError(text: String)
    {
        Log.e(INSTANCE_NAME, text)
    }
    private fun debugOutInfo(text: String)
    {
        Log.i(INSTANCE_NAME, text)
    }

    /**
     * The setter is private, so only SendSensorDataCommand handling in onReceiveCommand updates
     * this value. Every assignment, including null, reaches the delegate.
     */
    var sensorData: HeadphoneSensorData? = null
        private set(v)
        {
            field = v
            delegate?.headphoneControllerDidUpdateSensorData(this, v)
        }

    /**
     * Created with this controller. sendHeadphoneCommand always goes through this queue, and
     * cleanup empties it.
     */
    var cmdQueue: CommandQueue = CommandQueue(this)

    //HeadphoneVCareControlMode
    var vcareControlMode: HeadphoneVCareControlMode = HeadphoneVCareControlMode.Unknown
        /**
         * The setters with a body notify the delegate on every assignment, even when the value has
         * not changed. They are internal so that callers in this package, such as
         * SyncVcareControlModeCallback, can set them.
         */
        internal set(v) {
            field = v
            delegate?.headphoneControllerDidUpdateVCareControlMode(this, v)
        }

    //HeadphoneAutoPowerOffTime
    var autoPowerOffTime: HeadphoneAutoPowerOffTime = HeadphoneAutoPowerOffTime.Unknown
        internal set(v) {
            field = v
            delegate?.headphoneControllerDidUpdateAutoPowerOffTime(this, v)
        }

    //SerialNumber
    var serialNumber: Map<HeadphoneChannel, ByteArray> = mutableMapOf(
        Pair(HeadphoneChannel.Right, ByteArray(0)),
        Pair(HeadphoneChannel.Left, ByteArray(0))
    )
        /**
         * Starts with an empty array for each channel. A new map replaces the old one as a whole,
         * and onReceiveCommand builds that map by merging into the current values.
         */
        private set(v) {
            field = v
            delegate?.headphoneControllerDidUpdateSerialNumber(this, v)
        }

    //BatteryVoltage
    var batteryVoltage: Map<HeadphoneChannel, UShort?> = mutableMapOf(
        Pair(HeadphoneChannel.Right, null),
        Pair(HeadphoneChannel.Left, null)
    )
        /**
         * Both channels stay null until a SendBatteryLevelCommand arrives. The map from that
         * command then replaces this one as it is, including any missing channels.
         */
        private set(v) {
            field = v
            delegate?.headphoneControllerDidUpdateBatteryVoltage(this, v)
        }

    //FirmwareVersion
    var firmwareVersion: Map<HeadphoneChannel, FirmwareVersion?> = mutableMapOf(
        Pair(HeadphoneChannel.Right, null),
        Pair(HeadphoneChannel.Left, null)
    )
        /**
         * Replaced as a whole by each SendFirmwareVersionCommand. getMinFirmwareVersion reads it
         * only for the channels the model has.
         */
        private set(v) {
            field = v
            delegate?.headphoneControllerDidUpdateFirmwareVersion(this, v)
        }

    //AmbMode
    var ambMode: HeadphoneAmbMode = HeadphoneAmbMode.Unknown
        internal set(v) {
            field = v
            delegate?.headphoneControllerDidUpdateAmbMode(this, v)
        }

    //ExOptimizerMode
    var exOptimizerMode: HeadphoneEXOptimizerMode = HeadphoneEXOptimizerMode.Unknown
        internal set(v) {
            field = v
            delegate?.headphoneControllerDidUpdateEXOptimizerMode(this, v)
        }

    //KikuVREnable
    var kikuVREnable: HeadphoneKikuVREnable = HeadphoneKikuVREnable.Unknown
        /**
         * Changed only by the kikuVRMode setter and never notified on its own. Its value always
         * travels with the kikuVRMode notification.
         */
        private set

    //KikuVRMode
    var kikuVRMode: HeadphoneKikuVRMode = HeadphoneKikuVRMode.Unknown
        /**
         * Separates the enable state from the remembered mode. The stored mode changes only when
         * the new value reports ON, while kikuVREnable follows every new value.
         */
        internal set(v)
        {
            // Updates only if the mode differs or the enable state would change. A repeat of the
            // same value changes nothing but still notifies.
            if (field != v || kikuVREnable != v.isEnable())
            {
                // A value whose isEnable() is not ON leaves the previous active mode in field, so
                // turning it back on can restore that mode.
                if (v.isEnable() == HeadphoneKikuVREnable.ON)
                {
                    field = v
                }
                kikuVREnable = v.isEnable()
            }
            // Runs on every assignment, whether or not the condition above changed anything.
            delegate?.headphoneControllerDidUpdateKikuVRMode(this, kikuVREnable, field)
        }

    //HeadTrackingMode
    var headTrackingMode: HeadphoneHeadTrackingMode = HeadphoneHeadTrackingMode.Unknown
        internal set(v) {
            field = v
            delegate?.headphoneControllerDidUpdateHeadTrackingMode(this, v)
        }

    //SensorType
    var sensorType: HeadphoneSensorType = HeadphoneSensorType.Unknown
        internal set(v) {
            field = v
            delegate?.headphoneControllerDidUpdateSensorType(this, v)
        }

    //BDAddress
    var bdAddress: Map<HeadphoneChannel, ByteArray> = mapOf()
        /**
         * Stays empty until the device sends a SendBDAddressCommand. The received map then
         * replaces it.
         */
        private set(v) {
            field = v
            delegate?.headphoneControllerDidUpdateBDAddress(this, v)
        }

    //AmbientSoundMode
    var ambientSoundMode: HeadphoneAmbientSoundMode = HeadphoneAmbientSoundMode.Unknown
        internal set(v) {
            field = v
            delegate?.headphoneControllerDidUpdateAmbientSoundMode(this, v)
        }

    //WearDetectionMode
    var wearDetectionMode: HeadphoneWearDetectionMode = HeadphoneWearDetectionMode.Unknown
        internal set(v) {
            field = v
            delegate?.headphoneControllerDidUpdateWearDetectionMode(this, v)
        }

    //ProximityData
    var proximityData: Map<HeadphoneChannel, ProximityData> = mapOf()
        /**
         * Stays empty until the device sends a SendProximityDataCommand, which replaces it as a
         * whole.
         */
        private set(v) {
            field = v
            delegate?.headphoneControllerDidUpdateProximityData(this, v)
        }

    //GamingMode
    var gamingMode: HeadphoneGamingMode = HeadphoneGamingMode.Unknown
        internal set(v) {
            field = v
            delegate?.headphoneControllerDidUpdateGamingMode(this, v)
        }

    //AmbientSoundGain
    var ambientSoundGain: HeadphoneAmbientSoundGain = HeadphoneAmbientSoundGain.Unknown
        internal set(v) {
            field = v
            delegate?.headphoneControllerDidUpdateAmbientSoundGain(this, v)
        }

    //------------------------
    //初期化処理用
    //------------------------
    var hpepService: HpepService? = null
        /**
         * The three service references become null through onDeleteService once their service is
         * dropped. Callers must expect null after a failed setup or a terminated connection.
         */
        private set
    var esplService: EsplService? = null
        private set
    var gaiaService: GaiaService? = null
        private set

    //Lifecycle
    init {
        //Add Services
        hpepService = HpepService()
        // The services are added before setupConnection runs, because it opens one connection per
        // registered service. Their order also sets the priority in sendCommand and in receive
        // parsing.
        services.add(hpepService!!)
        esplService = EsplService()
        services.add(esplService!!)
        gaiaService = GaiaService()
        services.add(gaiaService!!)

        //接続
        setupConnection()
    }

    //Method
    fun syncVcareControlMode(retryCount: Int? = null, defaultValue: HeadphoneVCareControlMode? = null)
    {
        //GetVCareControlCommand
        sendHeadphoneCommand(
            GetVCareControlCommand(),
            null, retryCount,
            { _, response ->
                // no response: fall back to the given default
                if (response == null && defaultValue != null) {
                    // The actual value is applied by onReceiveCommand when the device reports it.
                    // This callback only fills in the default when no response command came back.
                    vcareControlMode = defaultValue
                }
            })
    }

    /**
     * The local value and the delegate update come first. Unknown is only stored locally, never
     * sent. The empty callback ignores failures, so the local value stays even if the Set command
     * is never delivered.
     */
    fun changeVcareControlMode(mode: HeadphoneVCareControlMode)
    {
        vcareControlMode = mode
        if (vcareControlMode != HeadphoneVCareControlMode.Unknown)
        {
            sendHeadphoneCommand(SetVCareControlCommand(mode), callback = { _, _ -> })
        }
    }

    /**
     * retryCount goes to the queue unchanged, and the response timeout is passed as null. With no
     * defaultValue, an unanswered request leaves autoPowerOffTime as it was.
     */
    fun syncAutoPowerOffTime(retryCount: Int? = null, defaultValue: HeadphoneAutoPowerOffTime? = null)
    {
        //GetAutoPowerOffTimeCommand
        sendHeadphoneCommand(
            GetAutoPowerOffTimeCommand(),
            null, retryCount,
            { _, response ->
                if (response == null && defaultValue != null) {
                    autoPowerOffTime = defaultValue
                }
            })
    }

    /**
     * Same order as changeVcareControlMode: the value is stored and notified first, then sent only
     * when it is not Unknown.
     */
    fun changeAutoPowerOffTime(time: HeadphoneAutoPowerOffTime)
    {
        autoPowerOffTime = time
        if (autoPowerOffTime != HeadphoneAutoPowerOffTime.Unknown)
        {
            sendHeadphoneCommand(SetAutoPowerOffTimeCommand(time), callback = { _, _ -> })
        }
    }

    /**
     * Builds a percentage for each channel the model has, from the last reported voltages. A
     * channel with no voltage, or a model with no battLevelTable, maps to null.
     */
    fun getBatteryRemainPercent(): Map<HeadphoneChannel, Float?>
    {
        var ret = mutableMapOf<HeadphoneChannel, Float?>()

        // Left/Right どちらも無ければnull
        var infomation = modelInfomationFromDeviceName(deviceName ?: "")
        // An unrecognised device name gives zero iterations, so the result is an empty map.
        for (i in 0 until (infomation?.existingChannel?.size ?: 0))
        {
            var channel = infomation?.existingChannel!![i]
            var v = batteryVoltage[channel]
            var p: Float? = null
            if (v != null)
            {
                // Converts through the model's table. For example, if Right has a voltage and Left
                // is still null, the result holds a percentage for Right and null for Left.
                p = infomation?.battLevelTable?.volt2percent(v.toInt())
            }
            ret[channel] = p
        }

        return ret
    }

    /**
     * Returns the lowest known percentage across the model's channels, skipping nulls. For
     * example, Right 80f and Left 65f gives 65f, Right null and Left 40f gives 40f, and no known
     * values gives null.
     */
    fun getMinBatteryRemainPercent(): Float?
    {
        var percent = getBatteryRemainPercent()

        // Left/Right どちらも無ければnull
        var infomation = modelInfomationFromDeviceName(deviceName ?: "")
        var p: Float? = null

        for (i in 0 until (infomation?.existingChannel?.size ?: 0))
        {
            var channel = infomation?.existingChannel!![i]
            var v = percent[channel]

            if (v != null) {
                // The first non-null value sets p, and after that only a strictly smaller value
                // replaces it.
                if (p == null || p > v)
                {
                    p = v
                }
            }

        }

        return p
    }

    /**
     * Returns the oldest reported version across the model's channels, comparing by toInt().
     * Channels without a version are skipped. On a tie the first channel in existingChannel wins.
     */
    fun getMinFirmwareVersion(): FirmwareVersion?
    {
        // Reads the property once, so the whole loop works on the same map even if a new report
        // replaces it meanwhile.
        var firmwareVersion = firmwareVersion

        // Left/Right どちらも無ければnull
        var infomation = modelInfomationFromDeviceName(deviceName ?: "")

        var ver: FirmwareVersion? = null

        for (i in 0 until (infomation?.existingChannel?.size ?: 0))
        {
            var channel = infomation?.existingChannel!![i]
            var v = firmwareVersion[channel]
            if (v != null) {
                if (ver == null || ver.toInt() > v.toInt() ) {
                    ver = v
                }
            }
        }

        return ver
    }

    /**
     * Queues GetAmbModeCommand. The reply, or a SetAmbModeCommand echoed by certain models,
     * updates ambMode through onReceiveCommand.
     */
    fun syncAmbMode(retryCount: Int? = null, defaultValue: HeadphoneAmbMode? = null)
    {
        //GetAmbModeCommand
        sendHeadphoneCommand(
            GetAmbModeCommand(),
            null, retryCount,
            { _, response ->
                if (response == null && defaultValue != null) {
                    ambMode = defaultValue
                }
            })
    }

    /**
     * Stores and notifies first, then sends SetAmbModeCommand unless the mode is Unknown.
     */
    fun changeAmbMode(mode: HeadphoneAmbMode)
    {
        ambMode = mode
        if (ambMode != HeadphoneAmbMode.Unknown)
        {
            sendHeadphoneCommand(SetAmbModeCommand(mode), callback = { _, _ -> })
        }
    }

    /**
     * With defaultValue set, an unanswered request forces exOptimizerMode to that default.
     * Otherwise the current value stays.
     */
    fun syncExOptimizerMode(retryCount: Int? = null, defaultValue: HeadphoneEXOptimizerMode? = null)
    {
        //GetEXOptimizerModeCommand
        sendHeadphoneCommand(
            GetEXOptimizerModeCommand(),
            null, retryCount,
            { _, response ->
                if (response == null && defaultValue != null) {
                    exOptimizerMode = defaultValue
                }
            })
    }

    /**
     * Local update and notification first, then SetEXOptimizerModeCommand for any mode other than
     * Unknown.
     */
    fun changeExOptimizerMode(mode: HeadphoneEXOptimizerMode)
    {
        exOptimizerMode = mode
        if (exOptimizerMode != HeadphoneEXOptimizerMode.Unknown)
        {
            sendHeadphoneCommand(SetEXOptimizerModeCommand(mode), callback = { _, _ -> })
        }
    }

    /**
     * A default goes through the kikuVRMode setter. A default that is not ON only switches
     * kikuVREnable and keeps the stored mode.
     */
    fun syncKikuVRMode(retryCount: Int? = null, defaultValue: HeadphoneKikuVRMode? = null)
    {
        //GetKikuVRModeCommand
        sendHeadphoneCommand(
            GetKikuVRModeCommand(),
            null, retryCount,
            { _, response ->
                if (response == null && defaultValue != null) {
                    kikuVRMode = defaultValue
                }
            })
    }

    /**
     * The guard reads the stored mode after the setter has run, while the command sends the
     * argument mode.
     */
    fun changeKikuVRMode(mode: HeadphoneKikuVRMode)
    {
        kikuVRMode = mode
        if (kikuVRMode != HeadphoneKikuVRMode.Unknown)
        {
            sendHeadphoneCommand(SetKikuVRModeCommand(mode), callback = { _, _ -> })
        }
    }

    /**
     * Falls back to defaultValue only when no response command is returned. Device reports set
     * headTrackingMode directly in onReceiveCommand.
     */
    fun syncHeadTrackingMode(retryCount: Int? = null, defaultValue: HeadphoneHeadTrackingMode? = null)
    {
        //GetHeadTrackingModeCommand
        sendHeadphoneCommand(
            GetHeadTrackingModeCommand(),
            null, retryCount,
            { _, response ->
                if (response == null && defaultValue != null) {
                    headTrackingMode = defaultValue
                }
            })
    }

    /**
     * Unknown stays local. Every other mode is stored, notified and then queued as
     * SetHeadTrackingModeCommand.
     */
    fun changeHeadTrackingMode(mode: HeadphoneHeadTrackingMode)
    {
        headTrackingMode = mode
        if (headTrackingMode != HeadphoneHeadTrackingMode.Unknown)
        {
            sendHeadphoneCommand(SetHeadTrackingModeCommand(mode), callback = { _, _ -> })
        }
    }

    /**
     * Queues GetSensorTypeCommand. The reported type arrives as SendSensorTypeCommand.
     */
    fun syncSensorType(retryCount: Int? = null, defaultValue: HeadphoneSensorType? = null)
    {
        //GetSensorTypeCommand
        sendHeadphoneCommand(
            GetSensorTypeCommand(),
            null, retryCount,
            { _, response ->
                if (response == null && defaultValue != null) {
                    sensorType = defaultValue
                }
            })
    }

    /**
     * Stores the type before sending, so the delegate sees it even if the command later fails.
     */
    fun changeSensorType(type: HeadphoneSensorType)
    {
        sensorType = type
        if (sensorType != HeadphoneSensorType.Unknown)
        {
            sendHeadphoneCommand(SetSensorTypeCommand(type), callback = { _, _ -> })
        }
    }

    /**
     * Falls back to defaultValue only when no response comes back. The reported mode arrives as
     * SendAmbientSoundModeCommand.
     */
    fun syncAmbientSoundMode(retryCount: Int? = null, defaultValue: HeadphoneAmbientSoundMode? = null)
    {
        //GetAmbientSoundModeCommand
        sendHeadphoneCommand(
            GetAmbientSoundModeCommand(),
            null, retryCount,
            { _, response ->
                if (response == null && defaultValue != null) {
                    ambientSoundMode = defaultValue
                }
            })
    }

    /**
     * Stores and notifies first, then sends SetAmbientSoundModeCommand unless the mode is Unknown.
     */
    fun changeAmbientSoundMode(mode: HeadphoneAmbientSoundMode)
    {
        ambientSoundMode = mode
        if (ambientSoundMode != HeadphoneAmbientSoundMode.Unknown)
        {
            sendHeadphoneCommand(SetAmbientSoundModeCommand(mode), callback = { _, _ -> })
        }
    }

    /**
     * Same pattern as the other sync methods. The device's answer is applied from
     * SendWearDetectionModeCommand.
     */
    fun syncWearDetectionMode(retryCount: Int? = null, defaultValue: HeadphoneWearDetectionMode? = null)
    {
        //GetWearDetectionModeCommand
        sendHeadphoneCommand(
            GetWearDetectionModeCommand(),
            null, retryCount,
            { _, response ->
                if (response == null && defaultValue != null) {
                    wearDetectionMode = defaultValue
                }
            })
    }

    /**
     * Stores and notifies first, then sends SetWearDetectionModeCommand unless the mode is
     * Unknown.
     */
    fun changeWearDetectionMode(mode: HeadphoneWearDetectionMode)
    {
        wearDetectionMode = mode
        if (wearDetectionMode != HeadphoneWearDetectionMode.Unknown)
        {
            sendHeadphoneCommand(SetWearDetectionModeCommand(mode), callback = { _, _ -> })
        }
    }

    /**
     * Falls back to defaultValue only when no response command is returned.
     */
    fun syncGamingMode(retryCount: Int? = null, defaultValue: HeadphoneGamingMode? = null)
    {
        //GetGamingModeCommand
        sendHeadphoneCommand(
            GetGamingModeCommand(),
            null, retryCount,
            { _, response ->
                if (response == null && defaultValue != null) {
                    gamingMode = defaultValue
                }
            })
    }

    /**
     * Stores and notifies first, then sends SetGamingModeCommand unless the mode is Unknown.
     */
    fun changeGamingMode(mode: HeadphoneGamingMode)
    {
        gamingMode = mode
        if (gamingMode != HeadphoneGamingMode.Unknown)
        {
            sendHeadphoneCommand(SetGamingModeCommand(mode), callback = { _, _ -> })
        }
    }

    /**
     * Falls back to defaultValue only when no response command is returned. The reported gain
     * arrives as SendAmbientSoundGainCommand.
     */
    fun syncAmbientSoundGain(retryCount: Int? = null, defaultValue: HeadphoneAmbientSoundGain? = null)
    {
        //GetAmbientSoundGainCommand
        sendHeadphoneCommand(
            GetAmbientSoundGainCommand(),
            null, retryCount,
            { _, response ->
                if (response == null && defaultValue != null) {
                    ambientSoundGain = defaultValue
                }
            })
    }

    /**
     * Stores and notifies first, then sends SetAmbientSoundGainCommand unless the gain is Unknown.
     */
    fun changeAmbientSoundGain(gain: HeadphoneAmbientSoundGain)
    {
        ambientSoundGain = gain
        if (ambientSoundGain != HeadphoneAmbientSoundGain.Unknown)
        {
            sendHeadphoneCommand(SetAmbientSoundGainCommand(gain), callback = { _, _ -> })
        }
    }

    /**
     * Empties the command queue before tearing down the connections, so no queued command goes out
     * on a closing link. Running connections are only stopped here, and termination is reported
     * later through the base class.
     */
    public fun cleanup()
    {
        cmdQueue.clear()
        removeAllConnection()
    }

    /**
     * Asks for the devices currently connected over A2DP and checks the result in a callback. If
     * this controller's address is not among them, it runs cleanup.
     */
    public fun checkCondition() {
        getConnectedBtDevices(BluetoothProfile.A2DP) {
            var hit = false
            // このデバイスがまだ接続されているか確認
            for (device in it) {
                // Matches by address string only, the same key that containsDevice uses.
                if (device.address == deviceAddress) {
                    hit=true
                    break
                }
            }
            if (!hit) {
                cleanup()
            }
        }
    }

    /**
     * Queues the command instead of sending it directly. responseTimeoutMSec and retryCount go to
     * the queue unchanged, and the callback gets the result and the response command, if any.
     */
    fun sendHeadphoneCommand(cmd: HeadphoneCommand,
                            responseTimeoutMSec: Long? = null,
                            retryCount: Int? = null,
                            callback: ((CommandSendResult, HeadphoneCommand?) -> Unit)? = null
    )
    {
        // Drops the queue callback's middle argument and passes on only the result and the
        // response.
        cmdQueue.pushSendCommand(cmd, responseTimeoutMSec, retryCount) { ret, _, response ->
            callback?.invoke(ret, response)
        }
    }

    //ここでのみ sendCommand
    fun sendHeadphoneCommandDirect(cmd: HeadphoneCommand): Boolean {
        // Locks on the controller, so two callers never write to the services at the same moment.
        synchronized(this) {
            val ret = sendCommand(cmd)
            if (debugOutComm) {
                debugOutInfo("send " + cmd.CLASS_NAME + " = " + ret.toString())
            }
            // The delegate hears about every attempt, including failed ones, after the send has
            // returned.
            delegate?.headphoneControllerDidSendCommand(this, cmd, ret)
            return ret
        }
    }

    //受信データをそのまま一旦返すのみ
    override fun onConnectionReceiveData(conn: BREDRConnection, receiveBuff: ByteArray, dataSize: Int): Int
    {
        // Copies only the first dataSize bytes, because the buffer may be larger than the data
        // received. With dataSize 0 the range is empty and an empty array is passed.
        delegate?.headphoneControllerDidReceiveBytes(this, receiveBuff.sliceArray(IntRange(0, dataSize - 1)))

        // The base class parses the bytes into commands and returns how many it consumed.
        return super.onConnectionReceiveData(conn, receiveBuff, dataSize)
    }

    // *****************************************************************************
    // HeadphoneServiceManager, override
    // *****************************************************************************

    override fun onServicesInitialized(result: Boolean)
    {
        debugOutInfo("onServicesInitialized = " + deviceName + "(" + deviceAddress + ")")
        // On failure the delegate is told right away. On success a firmware version request must
        // finish first.
        if (!result)
        {
            //初期化エラー
            delegate?.headphoneControllerDidInitalized(this, result)

        }
        else
        {
            // The callback ignores whether the request succeeded, so the delegate always receives
            // result true here. The version itself arrives through SendFirmwareVersionCommand.
            sendHeadphoneCommand(GetFirmwareVersionCommand(), callback = {
                ret, cmd ->
                delegate?.headphoneControllerDidInitalized(this, result)
            })
        }
    }

    /**
     * Called by the base class once the last service has been removed.
     */
    override fun onServicesTerminated()
    {
        debugOutInfo("onServicesTerminated = " + deviceName + "(" + deviceAddress + ")")
        // Removes the controller from ConnectionManager before the delegate hears that it will
        // terminate.
        ConnectionManager.removeDevice(this)
        delegate?.headphoneControllerWillTerminate(this)
    }

    /**
     * Clears whichever of the three references matches the dropped service, so callers do not keep
     * using a service that has been cleaned up.
     */
    override fun onDeleteService(service: HeadphoneService)
    {
        if (service == hpepService)
        {
            hpepService = null
        }
        else if (service == esplService)
        {
            esplService = null
        }
        else if (service == gaiaService)
        {
            gaiaService = null
        }
    }

    //------------------------
    //コマンド受信
    //------------------------
    public override fun onReceiveCommand(cmd: HeadphoneCommand)
    {
        // Logs only when debugOutComm is on.
        if (debugOutComm) {
            debugOutInfo("recv " + cmd.CLASS_NAME)
        }
        // A null delegate gives null here, which the next check treats as not handled.
        var handled = delegate?.headphoneControllerDidReceiveCommand(this, cmd)
        // Runs the built-in update only when the delegate did not return true. Commands not listed
        // below change nothing.
        if (handled != true) {
            when (cmd) {
                is SendMicOffCommand -> {
                    delegate?.headphoneControllerDidUpdateMicOff(this)
                }
                is SendMicOnCommand -> {
                    delegate?.headphoneControllerDidUpdateMicOn(this)
                }
                is SendVCareControlCommand -> {
                    vcareControlMode = cmd.mode
                }
                is SendAutoPowerOffTimeCommand -> {
                    autoPowerOffTime = cmd.time
                }
                is SendSerialNumberCommand -> {
                    // Merges instead of replacing. For example, existing values Right A and Left B
                    // plus an incoming Left C give Right A and Left C.
                    var serials = mutableMapOf<HeadphoneChannel, ByteArray>()
                    serials.putAll(serialNumber)
                    cmd.serialNumber[HeadphoneChannel.Right]?.let { serials.put(HeadphoneChannel.Right, it) }
                    cmd.serialNumber[HeadphoneChannel.Left]?.let { serials.put(HeadphoneChannel.Left, it) }
                    serialNumber = serials
                }
                is SendBatteryLevelCommand -> {
                    batteryVoltage = cmd.batteryVoltage
                }
                is SendFirmwareVersionCommand -> {
                    firmwareVersion = cmd.firmwareVersion
                }
                is SendAmbModeCommand -> {
                    ambMode = cmd.mode
                }
                is SetAmbModeCommand -> {
                    // A SetAmbModeCommand coming from the device updates ambMode only for these
                    // four models and is ignored for all others.
                    if (modelName == ep_e70a.modelName ||
                        modelName == yh_e500a.modelName ||
                        modelName == yh_e700a.modelName ||
                        modelName == yh_l700a.modelName
                    ) {
                        ambMode = cmd.mode
                    }
                }
                is SendEXOptimizerModeCommand -> {
                    exOptimizerMode = cmd.mode
                }
                is SendKikuVRModeCommand -> {
                    kikuVRMode = cmd.mode
                }
                is SetKikuVRModeCommand -> {
                    // An incoming SetKikuVRModeCommand is applied only for yh_l700a.
                    if(modelName == yh_l700a.modelName) {
                        kikuVRMode = cmd.mode
                    }
                }
                is SendHeadTrackingModeCommand -> {
                    headTrackingMode = cmd.mode
                }
                is SendSensorTypeCommand -> {
                    sensorType = cmd.type
                }
                is SendSensorDataCommand -> {
                    // Goes through the private setter, which also notifies the delegate with the
                    // new data.
                    sensorData = cmd.data
                }
                is SendBDAddressCommand -> {
                    bdAddress = cmd.address
                }
                is SendAmbientSoundModeCommand -> {
                    ambientSoundMode = cmd.mode
                }
                is SendWearDetectionModeCommand -> {
                    wearDetectionMode = cmd.mode
                }
                is SendProximityDataCommand -> {
                    proximityData = cmd.data
                }
                is SendGamingModeCommand -> {
                    gamingMode = cmd.mode
                }
                is SendAmbientSoundGainCommand -> {
                    ambientSoundGain = cmd.gain
                }
                is SendAdauBytes -> {

                }
            }
        }

        // Every received command reaches the queue, whether or not the delegate handled it.
        cmdQueue.checkReceiveCommand(cmd)
    }
}
