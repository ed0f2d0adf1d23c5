/*
 * Enumerates the two firmware update protocols this package distinguishes.
 */
package com.dalratix.sc.core.headphone

enum class FirmwareUpdateProtocol {
    GAIA,
    ESPL_DFU
}
