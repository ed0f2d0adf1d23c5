/*
 * Exception carrying a response status code, which also appears in its message text.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

class BadResponseException(val statusCode: Int): IllegalStateException("Bad Response($statusCode)")
