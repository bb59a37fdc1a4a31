/*
 * Stand-in for the guest portal's backend, which can't be had here: a small HTTP server on
 * 127.0.0.1 at the port of BuildConfig.PORTAL_ORIGIN (the setting tallavik.portal.origin). It serves
 * the app update it is given: its description and the file, with Range requests. Its page signs the guest
 * in (a session cookie), and its call endpoints start a call to a staff member of its directory, or on
 * an invitation, with a fresh extension on the call center stand-in.
 */
package ai.tallavik.guest.stubs

import ai.tallavik.guest.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.security.MessageDigest
import com.wireguard.crypto.KeyPair
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

object PortalStandIn {
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", URI(BuildConfig.PORTAL_ORIGIN).port), 0)

    /** The update offered: its file, version code and name. */
    @Volatile var apk = ByteArray(0)
    @Volatile var versionCode = 0
    @Volatile var versionName = ""

    class Staff(val name: String, val extension: String, val photoUrl: String?)

    /** Staff members by id, project titles by id, and open invitations (call id to staff id). */
    val staff = ConcurrentHashMap<String, Staff>()
    val projects = ConcurrentHashMap<String, String>()
    val invitations = ConcurrentHashMap<String, String>()
    @Volatile var callCenter: CallCenterStandIn? = null
    /** The body of the last call start request. */
    @Volatile var lastStart: JSONObject? = null

    private val sessions: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val serverKeys = KeyPair()
    private val extensions = AtomicInteger(9000)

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
        server.createContext("/") { exchange ->
            val session = UUID.randomUUID().toString()
            sessions.add(session)
            exchange.responseHeaders.add("Set-Cookie", "guest_session=$session; Path=/")
            reply(exchange, 200, "<html><body>Guest portal</body></html>".toByteArray(), "text/html")
        }
        server.createContext("/api/guest/calls/start") { exchange -> start(exchange) }
        server.createContext("/api/guest/calls/end") { exchange -> reply(exchange, 200, "{}".toByteArray(), "application/json") }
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

    private fun start(exchange: HttpExchange) {
        val session = Regex("""guest_session=([\w-]+)""").find(exchange.requestHeaders.getFirst("Cookie").orEmpty())?.groupValues?.get(1)
        if (session !in sessions) return reply(exchange, 401, ByteArray(0), "application/json")
        if (exchange.requestHeaders.getFirst("X-Tallavik-CSRF") == null) return reply(exchange, 403, ByteArray(0), "application/json")
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
        lastStart = body
        fun refuse(code: Int, message: String) = reply(exchange, code, JSONObject().put("message", message).toString().toByteArray(), "application/json")
        if (body.optBoolean("vpn")) return refuse(409, "فیلترشکن روشن است؛ برای تماس آن را خاموش کنید.")
        val center = callCenter ?: return refuse(503, "مرکز تماس در دسترس نیست.")
        val callId = body.optString("callId")
        val member = (if (callId.isEmpty()) body.optString("staffUserId") else invitations.remove(callId))?.let { staff[it] }
        if (member == null && callId.isEmpty()) return refuse(404, "کارشناس پیدا نشد.")
        val extension = extensions.incrementAndGet().toString()
        val password = UUID.randomUUID().toString().take(12)
        center.passwords[extension] = password
        // An invitation still open: the staff member calls the guest once the guest registers.
        if (member != null && callId.isNotEmpty()) center.callOnRegister.add(extension)
        val json = JSONObject()
            .put("staff", JSONObject().put("name", member?.name ?: "").put("photoUrl", member?.photoUrl ?: JSONObject.NULL))
            .put("projectTitle", projects[body.optString("projectId")] ?: "")
            .put("tunnel", JSONObject()
                .put("address", "127.0.0.1/32")
                .put("endpointHost", "127.0.0.1")
                .put("endpointHostBackup", "localhost")
                .put("endpointPort", 51820)
                .put("serverPublicKey", serverKeys.publicKey.toBase64())
                .put("allowedIps", JSONArray().put("127.0.0.1/32"))
                .put("keepaliveSeconds", 25))
            .put("sip", JSONObject()
                .put("server", "127.0.0.1")
                .put("port", center.port)
                .put("extension", extension)
                .put("password", password)
                .put("displayName", "Guest"))
        if (callId.isEmpty()) json.put("dial", member!!.extension)
        reply(exchange, 200, json.toString().toByteArray(), "application/json")
    }

    fun reply(exchange: HttpExchange, code: Int, body: ByteArray, type: String) {
        requests.add("${exchange.requestMethod} ${exchange.requestURI.path}" +
            (exchange.requestHeaders.getFirst("Range")?.let { " Range: $it" } ?: ""))
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
