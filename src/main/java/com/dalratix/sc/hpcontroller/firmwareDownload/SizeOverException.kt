/*
 * Exception type for content larger than allowed, carrying a fixed message.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

class SizeOverException : IllegalStateException("Size too large")
