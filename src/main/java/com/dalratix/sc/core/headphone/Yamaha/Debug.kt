/*
 * Adds parseTest extensions to the companions of several HPEP command classes. Each extension
 * builds command objects from fixed inputs and writes isValid, isCommand and the parsed fields to
 * the Android log under the CLASS_NAME tag. The SetAdauBytes and GetAdauBytes tests also build
 * commands from an AdauAddress made by fromValue(0x01u, 0x80u). The calls share no state and need
 * no order. Only the two proximity tests return the command they built.
 */
package com.dalratix.sc.core.headphone.Yamaha

import android.util.Log
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.AdauAddress
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetAdauBytes
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.GetProximityDataCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendAdauBytes
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SendProximityDataCommand
import com.dalratix.sc.core.headphone.Yamaha.HpepCommands.SetAdauBytes
import com.dalratix.sc.core.tool.CLASS_NAME

/**
 * Declared internal, unlike the public GetProximityDataCommand test below.
 */
internal fun SendProximityDataCommand.Companion.parseTest(): SendProximityDataCommand {
    val command = SendProximityDataCommand(byteArrayOf())
    // The data field is logged only when the parse reports the command valid.
    if (command.isValid) {
        Log.i(CLASS_NAME, "parse OK: data = ${command.data}")
    } else {
        Log.i(CLASS_NAME, "parse NG")
    }
    return command
}

fun GetProximityDataCommand.Companion.parseTest(): GetProximityDataCommand {
    val command = GetProximityDataCommand(byteArrayOf())
    if (command.isValid) {
        Log.i(CLASS_NAME, "parse OK")
    } else {
        Log.i(CLASS_NAME, "parse NG")
    }
    return command
}

fun SetAdauBytes.Companion.parseTest() {
    arrayOf(
        byteArrayOf(),
        byteArrayOf(),
        byteArrayOf(),
        byteArrayOf(),
        byteArrayOf(),
        byteArrayOf(),
    ).forEachIndexed { i, bytes -> SetAdauBytes(bytes).let { Log.i(CLASS_NAME, "$i : ${it.isValid}, ${it.isCommand}, ${it.addr}, ${it.value}") } }

    // The payloads hold 1, 4, 5, 3 and 6 bytes. Each payload is logged with its array index, so a
    // log line is matched to its input by that index.
    AdauAddress.fromValue(0x01u, 0x80u).let { addr ->
        arrayOf(
            ubyteArrayOf(0x01u),
            ubyteArrayOf(0x12u, 0x34u, 0x81u, 0x82u),
            ubyteArrayOf(0x12u, 0x34u, 0x81u, 0x82u, 0x83u),
            ubyteArrayOf(0x12u, 0x34u, 0x81u),
            ubyteArrayOf(0x12u, 0x34u, 0x81u, 0x82u, 0x83u, 0x84u),
        ).forEachIndexed { i, bytes -> SetAdauBytes(addr, bytes).let { Log.i(CLASS_NAME, "$i : ${it.isValid}, ${it.isCommand}, ${it.addr}, ${it.value}") } }
    }
}

fun GetAdauBytes.Companion.parseTest() {
    arrayOf(
        byteArrayOf(),
        byteArrayOf(),
        byteArrayOf(),
        byteArrayOf(),
        byteArrayOf(),
    ).forEachIndexed { i, bytes -> GetAdauBytes(bytes).let { Log.i(CLASS_NAME, "$i : ${it.isValid}, ${it.isCommand}, ${it.addr}") } }

    // The same address value is reused for every call in the loop.
    AdauAddress.fromValue(0x01u, 0x80u).let { addr ->
        for (i in 0 .. 5)
            // The range 0..5 is inclusive, giving six calls. Each value of i is passed as the
            // second constructor argument and also labels its log line.
            GetAdauBytes(addr, i).let { Log.i(CLASS_NAME, "$i : ${it.isValid}, ${it.isCommand}, ${it.addr}") }
    }
}

internal fun SendAdauBytes.Companion.parseTest() {
    // Unlike the Set and Get tests, no address is logged here, only value.
    arrayOf(
        byteArrayOf(),
        byteArrayOf(),
        byteArrayOf(),
        byteArrayOf(),
        byteArrayOf(),
    ).forEachIndexed { i, bytes -> SendAdauBytes(bytes).let { Log.i(CLASS_NAME, "$i : ${it.isValid}, ${it.isCommand}, ${it.value}") } }
}
