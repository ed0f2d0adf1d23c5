/*
 * Adds no members; it only gives SetMicOffCommand a distinct type.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

internal class SendMicOffCommand(data: ByteArray) : SetMicOffCommand(data) {
}
