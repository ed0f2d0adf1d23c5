/*
 * Holds the three unsigned bytes of a proximity payload, in the order PSLT, PSHT, PSDT.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

data class ProximityData(
    val PSLT: UByte,
    val PSHT: UByte,
    val PSDT: UByte,
)  {

    companion object {

        fun dataFromByteArray(data: ByteArray): ProximityData? {
            // Only an array of exactly three bytes is accepted. Each signed byte is reinterpreted
            // as unsigned, so -1 becomes 255.
            return if(data.size == 3) {
                ProximityData(
                    PSLT = data[0].toUByte(),
                    PSHT = data[1].toUByte(),
                    PSDT = data[2].toUByte(),
                )
            } else {
                null
            }
        }
    }
}
