/*
 * Acknowledgement recognised by the write request's command byte 0x42.
 */
package com.dalratix.sc.core.headphone.ESPL

class EsplDfuWriteAck(data: ByteArray) : EsplDfuAck(EsplDfuWriteRequest.ID, data){}
