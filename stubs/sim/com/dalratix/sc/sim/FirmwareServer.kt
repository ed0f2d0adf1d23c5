/*
 * Stand-in for the firmware server (which can't be had here): a small HTTP server that serves the
 * files of one folder (release index and release note JSON files, firmware images), answers 404
 * for a missing file and redirects (302) the request for a file listed as moved. It listens on
 * port 80 of the address that the app's firmware host name resolves to; the JVM setting -Djdk.net.hosts.file (stubs/sim/hosts) points that name, and the
 * TEST MODE server's name, at this machine's loopback.
 */
package com.dalratix.sc.sim

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList

class FirmwareServer(val host: String, val basePath: String) : AutoCloseable {
    /** The folder whose files are served under basePath. */
    val folder: File = Files.createTempDirectory("firmware-server").toFile()
    /** The paths asked for, in order. */
    val requests = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName(host), 80), 0).apply {
        createContext(basePath) { exchange ->
            val name = URLDecoder.decode(exchange.requestURI.rawPath.removePrefix(basePath), "UTF-8")
            requests.add(name)
            moved[name]?.let { to ->
                exchange.responseHeaders.add("Location", basePath + to)
                exchange.sendResponseHeaders(302, -1)
                exchange.close()
                return@createContext
            }
            val file = File(folder, name)
            val body = if (file.isFile && file.parentFile == folder) file.readBytes() else null
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    /** Files that have moved: the server answers a request for one with a redirect (302) to its new name. */
    val moved = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** Writes a file into the served folder. */
    fun put(name: String, content: ByteArray) = File(folder, name).writeBytes(content)
    fun put(name: String, content: String) = put(name, content.toByteArray())

    override fun close() {
        server.stop(0)
        folder.deleteRecursively()
    }
}
