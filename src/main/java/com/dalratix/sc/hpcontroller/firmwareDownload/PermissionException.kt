/*
 * Thrown by HttpFileLoadTask.open() when INTERNET permission is not granted.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

class PermissionException : IllegalStateException("Permission Denied")
