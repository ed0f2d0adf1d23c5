/*
 * Status byte values read by EsplDfuAck.status; a byte not listed here gives null there.
 */
package com.dalratix.sc.core.headphone.ESPL

enum class EsplDfuStatus(val rawValue: Byte)
{
    Error(0xFF.toByte()),
    Idle(0x00.toByte()),
    Ready(0x01.toByte()),
    Downloading(0x02.toByte()),
    Upgrading(0x03.toByte()),
    Done(0x04.toByte()),
    Aborted(0x05.toByte());
}
