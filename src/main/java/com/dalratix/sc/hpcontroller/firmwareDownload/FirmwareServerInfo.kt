/*
 * Picks, once per process, which firmware server configuration to use, and builds download URLs
 * from its scheme, host and base path. Subclasses supply task, which creates a FileLoadTask for a
 * given file name.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

import android.content.Context
import android.view.View

import com.dalratix.sc.hpcontroller.Application

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

abstract
class FirmwareServerInfo(private val modeName:String, private val urlScheme:String, private val urlHost:String,private val urlBasePath:String) {

    companion object {
        val settingDir:File? get() = Application.getInstance().getExternalFilesDir(null)

        val instance:FirmwareServerInfo get() {
            // The first create() in the order Debug, Test, Local, Regular that returns non-null is
            // cached and used from then on.
            if(_instance == null) {
                _instance = DebugFirmwareServerInfo.create()
	                ?: TestFirmwareServerInfo.create()
	                ?: LocalFirmwareServerInfo.create()
	                ?: RegularFirmwareServerInfo.create()
            }
            return _instance!!
        }

	    val modeText: String get() = instance.modeName

	    /**
	     * An empty modeName hides the mode indicator view.
	     */
	    val modeVisibility: Int get() = if(modeText.isNotEmpty()) View.VISIBLE else View.GONE

        private var _instance: FirmwareServerInfo? = null;
    }

    abstract
    fun task(filename:String, context:Context): FileLoadTask?

    @Throws(UnsupportedEncodingException::class, MalformedURLException::class)
    protected
    fun url(filename:String): URL {
        // Only the filename is encoded; for example "a b.bin" becomes "a+b.bin". It is appended
        // straight after urlBasePath, which must end with its own slash.
        val urlText = urlScheme + "://" + urlHost + urlBasePath + URLEncoder.encode(filename, "UTF-8")
        return URL(urlText)
    }
}
