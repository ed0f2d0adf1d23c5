/*
 * Wraps received ESPL DFU bytes as the reply to the DFU info request.
 */
package com.dalratix.sc.core.headphone.ESPL

class GetEsplDfuInfoAck(data: ByteArray) : EsplDfuAck(GetEsplDfuInfoRequest.ID, data) {

}
