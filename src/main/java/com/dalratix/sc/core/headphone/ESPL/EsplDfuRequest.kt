/*
 * One constructor makes a bare marker-plus-command frame, and the other makes a zeroed buffer for
 * subclasses to fill.
 */
package com.dalratix.sc.core.headphone.ESPL

abstract class EsplDfuRequest : EsplCommand
{
    protected constructor(cmdID: Byte) : super(byteArrayOf(START_BYTE, cmdID))
    protected constructor(size: Int) : super(ByteArray(size))
}
