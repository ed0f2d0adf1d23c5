/*
 * Holds five packed ARGB colour ints for accent, normal and negative styling.
 */
package com.dalratix.sc.hpcontroller.headphone

data class ColorTable(
    val accentColor : Int,
    val normalBkgrndColor : Int,
    val normalTextColor : Int,
    val negativeBkgrndColor : Int,
    val negativeTextColor : Int
)
