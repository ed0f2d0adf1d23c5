/*
 * Downloads firmware as raw bytes: it passes 30*1000 and 5*60*1000 as the connect and read
 * timeouts and returns the content's bytes unchanged.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import android.content.Context

import androidx.loader.app.LoaderManager

class FirmwareLoader(task: FileLoadTask, context:Context, loaderManager: LoaderManager,
					 succeeded:(result:ByteArray)->Unit,
					 failed:(error:FileLoadError)->Unit,
					 progress:((status: FileLoader.Status, current:Int, total:Int)->Unit)? = null) :
	FWLoader<ByteArray>(task,
		30*1000, 5*60*1000,
		context, loaderManager,
		succeeded, failed, progress) {
	override
	fun parseProc(content: FileLoadContent): ByteArray {
		return content.rawData
	}
}
