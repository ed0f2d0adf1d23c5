/*
 * Thrown by HttpFileLoadTask.open() when no connected network is found.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

class OfflineException : IllegalStateException("Offline")
