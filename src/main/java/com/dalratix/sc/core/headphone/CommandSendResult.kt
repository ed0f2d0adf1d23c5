/*
 * Outcome handed to each CommandQueue callback when its command finishes.
 */
package com.dalratix.sc.core.headphone

enum class CommandSendResult {
    Succeeded,
    Failed,
    Canceled,
    TimedOut,
    CommandNotSupported,
    NoHeadphone,
}
