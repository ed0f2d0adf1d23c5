/*
 * Parses bytes arriving on its own connection into ESPL response frames and hands each complete
 * frame to a callback. The return value gives the number of bytes the frame used, or 0 to wait for
 * more data, or -1 when the bytes belong to another connection or match no known frame.
 */
package com.dalratix.sc.core.headphone.ESPL

import com.dalratix.sc.core.comm.BREDRConnection
import com.dalratix.sc.core.headphone.HeadphoneCommand
import com.dalratix.sc.core.headphone.HeadphoneService
import java.util.UUID

class EsplService : HeadphoneService()
{
    /**
     * This is the standard Bluetooth Serial Port Profile UUID.
     */
    override val profileUUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    override fun isTargetCommand(cmd: HeadphoneCommand): Boolean = cmd is EsplCommand

    override fun parseReceiveData(conn: BREDRConnection,receiveData: ByteArray,
                                  callback: (HeadphoneCommand) -> Unit): Int
    {
        if(conn != this.connection)
            return -1

        val parsers = arrayOf<(ByteArray) -> EsplCommand>(
            {GetEsplVersionAck(        it)},
            {GetEsplDfuInfoAck(        it)},
            {EsplDfuStartAck(          it)},
            {EsplDfuWriteAck(          it)},
            {EsplDfuDoneAck(           it)},
            {EsplDfuAbortAck(          it)}
        )

        // Parsers are tried in order, and one whose header check is false lets the next parser
        // try.
        for (parser in parsers)
        {
            val parsedCmd = parser(receiveData)
            if (parsedCmd.isValid)
            {
                callback(parsedCmd)
                return (parsedCmd.commandLength ?: 0)
            }
            else if(parsedCmd.isCommand != false)
                // 0 means the header can't be judged yet or the frame is not complete, so no frame
                // is reported.
                return 0
        }

        return -1
    }
}
