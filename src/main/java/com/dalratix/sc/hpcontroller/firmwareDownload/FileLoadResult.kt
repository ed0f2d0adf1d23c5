/*
 * Carries either loaded content or a load error as one loader result.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

data
class FileLoadResult(val content: FileLoadContent?, val error: FileLoadError?)
