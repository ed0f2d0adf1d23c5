/*
 * Shared base that adds only pass-through parse and build constructors on top of HpepCommand.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

abstract class BDAddressCommand: HpepCommand {
    protected constructor(data: ByteArray) : super(data)
    protected constructor(argumentSize: Int) : super(argumentSize)
}
