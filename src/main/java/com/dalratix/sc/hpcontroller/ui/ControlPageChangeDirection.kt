/*
 * Two directions in which the control page can change.
 */
package com.dalratix.sc.hpcontroller.ui

enum class ControlPageChangeDirection {
    Left, Right
}
