/*
 * Acknowledgement recognised by the done request's command byte 0x44.
 */
package com.dalratix.sc.core.headphone.ESPL

class EsplDfuDoneAck(data: ByteArray): EsplDfuAck(EsplDfuDoneRequest.ID, data) {}
