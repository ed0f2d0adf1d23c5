/*
 * Lists the firmware update stages, each paired with a one-byte raw value from 0 (Idle) to 12
 * (Complete).
 */
package com.dalratix.sc.core.firmwareUpdate

enum class GaiaUpdateStatus (val rawValue: Byte) {
    Idle(0),
    Initializing(1),
    Transferring(2),
    Validating(3),
    Transferred(4),
    Rebooting(5),
    Reconnecting(6),
    Reconnected(7),
    Commit(8),
    Committing(9),
    Aborting(10),
    Aborted(11),
    Complete(12),
}
