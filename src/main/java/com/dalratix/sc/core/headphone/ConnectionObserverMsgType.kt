/*
 * Message codes carried in Message.what between the connection observer service and its client.
 */
package com.dalratix.sc.core.headphone

enum class ConnectionObserverMsgType(val rawValue: Int) {
    RequestStart(1),
    RequestStop(2),
    NotifyDisconnected(3),
}
