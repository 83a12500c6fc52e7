// Stand-in for the app server that hands out SCAF files. On 127.0.0.1, a GET whose path ends in
// <name>.scaf is answered with a zip archive of the folder root/<name> (the same bytes for the same
// files), and 404 where there is no such folder.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ScafServer(private val root: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val files = File(root, exchange.requestURI.path.substringAfterLast('/').removeSuffix(".scaf")).listFiles()?.sortedBy { it.name }
            if (files == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                val scaf = ByteArrayOutputStream()
                ZipOutputStream(scaf).use { zip ->
                    for (file in files) {
                        zip.putNextEntry(ZipEntry(file.name).apply { time = 0 })
                        zip.write(file.readBytes())
                    }
                }
                exchange.sendResponseHeaders(200, scaf.size().toLong())
                exchange.responseBody.write(scaf.toByteArray())
            }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
