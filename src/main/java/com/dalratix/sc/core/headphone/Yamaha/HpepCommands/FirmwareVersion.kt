/*
 * Converts a three-part version (major, minor, sub_minor) to and from three forms: BCD bytes,
 * four-digit index strings and decimal strings. toInt packs the parts as major times 100 plus
 * minor times 10 plus sub_minor, and toIndexFileString zero-pads that number to four digits.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

data class FirmwareVersion private constructor(
    val major: UShort,
    val minor: UByte,
    val sub_minor: UByte
) {
    companion object {
        fun versionFromByteArray(data: ByteArray): FirmwareVersion? {
            if (data.size < 2) return null


            // Each nibble is one decimal digit. For example, the bytes 0x12 and 0x34 give major
            // 12, minor 3 and sub_minor 4.
            val major0 = ((data[0].toInt() shr 4) and 0x0F) and 0xFF
            val major1 = ((data[0].toInt() shr 0 ) and 0x0F) and 0xFF
            val minor = ((data[1].toInt() shr 4) and 0x0F) and 0xFF
            val sub_minor = ((data[1].toInt() shr 0) and 0x0F) and 0xFF

            // A nibble above 9 is not a decimal digit, so the bytes are rejected.
            if ((major0 <= 9) && (major1 <= 9) && (minor <= 9) && (sub_minor <= 9)) {
                return FirmwareVersion(
                    (major0 * 10 + major1).toUShort(),
                    minor.toUByte(),
                    sub_minor.toUByte()
                )
            } else return null
        }

        fun versionFromIndexFileString(str: String): FirmwareVersion? {
            // The string splits as two digits for major and one each for the rest; for example,
            // "0123" gives major 1, minor 2 and sub_minor 3.
            if (str.length != 4) return null

            val num0 = str.substring(0, 2).toIntOrNull()
            val num1 = str.substring(2, 3).toIntOrNull()
            val num2 = str.substring(3, 4).toIntOrNull()

            if (num0 == null || num1 == null || num2 == null) return null

            return FirmwareVersion(
                num0.toUShort(),
                num1.toUByte(),
                num2.toUByte()
            )
        }

        fun versionFromDecimalString(str: String): FirmwareVersion? {
            val major: Int
            val minor: Int

            when {
                // Without a dot, the whole string is the major number and minor is 0.
                str.contains('.').not() -> {
                    major = str.toIntOrNull() ?: return null
                    minor = 0
                }
                str.startsWith('.') -> {
                    major = 0
                    // A single digit after the dot counts as tens; for example, ".5" is padded to
                    // ".50" and gives minor 5 and sub_minor 0.
                    val paddedStr = if (str.length < 3) "${str}0" else str
                    minor = paddedStr.substring(1).toIntOrNull() ?: return null
                }
                else -> {
                    val strList = str.split('.')
                    if (strList.size == 2) {
                        // 0.0 format
                        major = strList[0].toIntOrNull() ?: return null
                        // Pads in the same way, so "1.5" gives minor 50 and "1.23" gives minor 23.
                        val paddedStr = if (strList[1].length < 2) "${strList[1]}0" else strList[1]
                        minor = paddedStr.toIntOrNull() ?: return null
                    } else if (strList.size == 1) {
                        // 0 format
                        major = strList[0].toIntOrNull() ?: return null
                        minor = 0
                    } else {
                        // wrong format
                        return null
                    }
                }
            }

            // Both parts must fit in two digits; for example, "1.234" gives minor 234 and returns
            // null.
            if ((major in 0..99).not() || (minor in 0..99).not()) return null

            // The two-digit minor is split into tens and units; for example, 23 gives minor 2 and
            // sub_minor 3.
            return FirmwareVersion(major.toUShort(), (minor / 10).toUByte(), (minor % 10).toUByte())

        }
    }

    override fun toString(): String {
        // Prints minor and sub_minor back to back after the dot; for example, "1.23".
        return "$major.$minor$sub_minor"
    }

    fun toIndexFileString(): String {
        // For example, version 1.2.3 gives 123, then "0000123", and the last four characters are
        // "0123".
        val numStr = "0000${toInt()}"
        return numStr.substring(numStr.length - 4)
    }

    fun toInt(): Int {
        return major.toInt() * 100 + minor.toInt() * 10 + sub_minor.toInt()
    }
}
