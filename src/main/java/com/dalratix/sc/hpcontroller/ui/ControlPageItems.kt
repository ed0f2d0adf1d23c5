/*
 * Holds optional Kotlin types for a control page's top, middle and bottom slots.
 */
package com.dalratix.sc.hpcontroller.ui

import kotlin.reflect.KType

data class ControlPageItems(
    val top: KType?,
    val mid: KType?,
    val bottom: KType?
)
