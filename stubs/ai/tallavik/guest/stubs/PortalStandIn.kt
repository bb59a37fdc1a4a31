/*
 * Stand-in for the guest portal's backend, which can't be had here: a small HTTP server on
 * 127.0.0.1 at the port of BuildConfig.PORTAL_ORIGIN (the setting tallavik.portal.origin). It serves
 * the app update it is given: its description and the file, with Range requests.
 */
package ai.tallavik.guest.stubs

import ai.tallavik.guest.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

object PortalStandIn {
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", URI(BuildConfig.PORTAL_ORIGIN).port), 0)

    /** The update offered: its file, version code and name. */
    @Volatile var apk = ByteArray(0)
    @Volatile var versionCode = 0
    @Volatile var versionName = ""

    /** Each request as "METHOD path", with " Range: ..." when it asked for one. */
    val requests = CopyOnWriteArrayList<String>()

    /** The update's description, computed from the file it is given. */
    val latest = HttpHandler { exchange ->
        val file = apk
        val hash = MessageDigest.getInstance("SHA-256").digest(file).joinToString("") { "%02x".format(it) }
        val json = JSONObject()
            .put("available", file.isNotEmpty())
            .put("versionCode", versionCode)
            .put("version", versionName)
            .put("size", file.size)
            .put("sha256", hash)
            .put("downloadUrl", "/downloads/guest-$versionCode.apk")
        reply(exchange, 200, json.toString().toByteArray(), "application/json")
    }

    init {
        server.createContext("/api/guest-app/android/latest", latest)
        server.createContext("/downloads/") { exchange ->
            val file = apk
            if (exchange.requestURI.path != "/downloads/guest-$versionCode.apk") {
                reply(exchange, 404, ByteArray(0), "text/plain")
                return@createContext
            }
            val from = exchange.requestHeaders.getFirst("Range")
                ?.let { Regex("""bytes=(\d+)-""").find(it)?.groupValues?.get(1)?.toInt() }
            if (from != null && from < file.size) {
                exchange.responseHeaders.add("Content-Range", "bytes $from-${file.size - 1}/${file.size}")
                reply(exchange, 206, file.copyOfRange(from, file.size), "application/vnd.android.package-archive")
            } else {
                reply(exchange, 200, file, "application/vnd.android.package-archive")
            }
        }
        server.start()
    }

    fun reply(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        requests.add("${exchange.requestMethod} ${exchange.requestURI.path}" +
            (exchange.requestHeaders.getFirst("Range")?.let { " Range: $it" } ?: ""))
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
