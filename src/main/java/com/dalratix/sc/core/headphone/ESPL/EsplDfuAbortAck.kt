/*
 * Acknowledgement recognised by the abort request's command byte 0x43.
 */
package com.dalratix.sc.core.headphone.ESPL

class EsplDfuAbortAck(data: ByteArray): EsplDfuAck(EsplDfuAbortRequest.ID, data) {}
