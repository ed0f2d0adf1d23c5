/*
 * Adds no members; it only gives SetMicOnCommand a distinct type.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

internal class SendMicOnCommand(data: ByteArray) : SetMicOnCommand(data) {
}
