/*
 * Abstract base that forwards its two protected constructors to HpepCommand and adds no members.
 */
package com.dalratix.sc.core.headphone.Yamaha.HpepCommands

import com.dalratix.sc.core.headphone.Yamaha.HpepCommand

abstract class ProximityDataCommand : HpepCommand {
    protected constructor(data: ByteArray) : super(data)
    protected constructor(argumentSize: Int) : super(argumentSize)
}
