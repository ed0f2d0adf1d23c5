/*
 * Decodes a sensor sample from bytes: a type code at index 0, then integers read at offsets 1, 5
 * and 9 for x, y and z. Each integer is scaled to a float through intToQ31Float.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.tool.toInt

data class HeadphoneSensorData(
    val type: HeadphoneSensorType,
    val x: Float,
    val y: Float,
    val z: Float,
) {
    companion object {
        // Q31 fixed-point to float; the divisor is negative, so the sign is inverted
        private fun intToQ31Float(i: Int): Float {
            // For example, i = 1073741824 gives -0.5, and Int.MIN_VALUE gives 1.0.
            return i / -2147483648f
        }

        /**
         * Returns null if the type byte matches no code or if any of the three reads yields null.
         * An empty array throws at data[0] instead. A type byte of -1 matches Unknown.
         */
        fun dataFromByteArray(data: ByteArray): HeadphoneSensorData? {
            val type = HeadphoneSensorType.values().find { it.rawValue == data[0] }
                ?: return null

            val x = data.toInt(1)?.let {
                intToQ31Float(it)
            } ?: return null

            val y = data.toInt(5)?.let {
                intToQ31Float(it)
            } ?: return null

            val z = data.toInt(9)?.let {
                intToQ31Float(it)
            } ?: return null

            return HeadphoneSensorData(type, x, y, z)
        }
    }
}
