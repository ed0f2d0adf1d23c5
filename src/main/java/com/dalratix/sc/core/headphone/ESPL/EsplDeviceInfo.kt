/*
 * Holds version parts, a battery percentage and a MAC address, all as raw bytes.
 */
package com.dalratix.sc.core.headphone.ESPL

data class EsplDeviceInfo(val verMajor: Byte,
                          val verMinor: Byte,
                          val verTest: Byte,
                          val battPercent: Byte,
                          val macAddress: ByteArray)
