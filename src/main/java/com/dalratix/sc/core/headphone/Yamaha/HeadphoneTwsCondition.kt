package com.dalratix.sc.core.headphone.Yamaha

/**
 * TWS conditions carry byte codes from -1 for Unknown up to 3 for TwsLR.
 */
enum class HeadphoneTwsCondition(val rawValue: Byte) {
    Unknown(-1),
    NoTws(0),
    TwsR(1),
    TwsL(2),
    TwsLR(3),
    ;

    /**
     * Every constant yields an empty string here, not its name.
     */
    override fun toString(): String {
        return when (this) {
            Unknown -> ""
            NoTws -> ""
            TwsR -> ""
            TwsL -> ""
            TwsLR -> ""
        }
    }

    companion object {
    }
}
