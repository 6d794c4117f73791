// Stand-in for the update service https://www.updates.example: serves [folder] over HTTP on loopback, where a
// URL stream handler sends that one host's https URLs; other https hosts fail.
package com.cyrator.bot.host

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.nio.file.Files

object UpdateService {
    val folder: File = System.getProperty("updates")?.let(::File) ?: Files.createTempDirectory("updates").toFile()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange ->
            val file = File(folder, exchange.requestURI.path)
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                file.inputStream().use { it.copyTo(exchange.responseBody) }
            } else {
                exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        server.start()
        val https = object : URLStreamHandler() {
            // Unlike the JDK's https handler, this opens plain HTTP to loopback, with no TLS or
            // certificate check.
            override fun openConnection(url: URL): URLConnection {
                if (url.host != "www.updates.example") throw UnknownHostException(url.host)
                return URL("http", server.address.hostString, server.address.port, url.file).openConnection()
            }
        }
        URL.setURLStreamHandlerFactory { protocol -> https.takeIf { protocol == "https" } }
    }
}
