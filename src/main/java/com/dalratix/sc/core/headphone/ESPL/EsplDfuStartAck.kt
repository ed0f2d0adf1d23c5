/*
 * Acknowledgement recognised by the start request's command byte 0x41.
 */
package com.dalratix.sc.core.headphone.ESPL

class EsplDfuStartAck(data: ByteArray): EsplDfuAck(EsplDfuStartRequest.ID, data) {}
