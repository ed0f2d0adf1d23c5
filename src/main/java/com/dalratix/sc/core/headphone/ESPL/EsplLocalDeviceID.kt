/*
 * Raw byte values for left and right, with 0xFF as Unknown.
 */
package com.dalratix.sc.core.headphone.ESPL

enum class EsplLocalDeviceID(val rawValue: Byte)
{
    Unknown(0xFF.toByte()),
    Left(0x00.toByte()),
    Right(0x01.toByte());
}
