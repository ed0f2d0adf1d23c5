package com.dalratix.sc.core.headphone

fun List<HeadphoneController>?.containsDevice(device: HeadphoneController): Boolean {
    return this.containsDevice(device.deviceAddress)
}

/**
 * Matches on deviceAddress only; a null or empty list yields false.
 */
fun List<HeadphoneController>?.containsDevice(address: String): Boolean {
    this?.forEach {
        if (it.deviceAddress == address) {
            return true
        }
    }
    return false
}
