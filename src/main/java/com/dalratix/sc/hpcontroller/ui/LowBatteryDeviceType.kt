/*
 * Two device kinds, Smartphone and Earphone, for low-battery cases.
 */
package com.dalratix.sc.hpcontroller.ui

enum class LowBatteryDeviceType {
    Smartphone,
    Earphone
}
