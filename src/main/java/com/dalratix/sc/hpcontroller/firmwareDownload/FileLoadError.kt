/*
 * Describes why a load failed with a coded error kind, an optional parameter and a text
 * description. errorWithException turns a caught exception into such an error, either by
 * classifying it or by using a forced kind, and records the exception's class and message.
 */
package com.dalratix.sc.hpcontroller.firmwareDownload

data
class FileLoadError(val type: ErrorType, val param: Any? = null, val description: String? = null) {
	enum class ErrorType(val rawValue:UByte) {
		NoError			(0u),
		Cancelled		(1u),
		PermissionDenied(2u),
		Offline			(3u),
		BadURL			(4u),
		ConnectError	(5u),
		BadResponse		(6u),
		NotFound		(7u),
		TimedOut		(8u),
		UnknownHost		(9u),
		IOException		(10u),
		SizeError		(11u),
		ParseError		(12u),
		UnknownError	(15u),
	}

	companion object {
		fun errorWithException(e:Exception, forceType:ErrorType? = null): FileLoadError {
			// Branches are tested in order, so FileNotFoundException, SocketTimeoutException and
			// UnknownHostException must stay above the general IOException case, or they would all
			// be reported as IOException.
			val type = forceType ?: when (e) {
				is java.util.concurrent.CancellationException -> ErrorType.Cancelled
				is PermissionException -> ErrorType.PermissionDenied
				is OfflineException -> ErrorType.Offline
				is SizeOverException -> ErrorType.SizeError
				is BadResponseException -> ErrorType.BadResponse
				is java.io.FileNotFoundException -> ErrorType.NotFound
				is java.net.SocketTimeoutException -> ErrorType.TimedOut
				is java.net.UnknownHostException -> ErrorType.UnknownHost
				is java.io.IOException -> ErrorType.IOException
				is java.net.URISyntaxException -> ErrorType.BadURL
				else -> ErrorType.UnknownError
			}

			// param is set only when BadResponseException was classified rather than forced; for
			// example, forceType=ParseError leaves it null even for a BadResponseException.
			val statusCode:Int? = if(forceType != null || e !is BadResponseException) null else e.statusCode

			return FileLoadError(type, statusCode, "${e::class.java} : ${e.message}")
		}
	}
}
