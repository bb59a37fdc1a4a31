/*
 * Stand-in for the call center's SIP server, which can't be had here: a small SIP registrar and staff
 * side on a UDP port of 127.0.0.1. It challenges REGISTER with digest auth (RFC 2617, qop=auth) and
 * keeps the bindings; answers INVITEs to its staff extensions with 100, 180 and 200 with an SDP of its
 * own, and sends each RTP packet it gets back to its sender; takes ACK, BYE, CANCEL, re-INVITE and
 * REFER (202 and a NOTIFY with the outcome); and calls a registered extension when asked.
 */
package ai.tallavik.guest.stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class CallCenterStandIn : AutoCloseable {
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    val port: Int = socket.localPort
    private val timer = Executors.newSingleThreadScheduledExecutor()

    /** Extension to password, for REGISTER. */
    val passwords = ConcurrentHashMap<String, String>()
    /** Staff extension to the delay before it answers, in ms; a negative delay never answers. */
    val staff = ConcurrentHashMap<String, Long>()
    /** Registered extension to the address its REGISTER came from. */
    val bindings = ConcurrentHashMap<String, InetSocketAddress>()
    /** Extensions to call once they register. */
    val callOnRegister: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Every SIP message received, as text. */
    val received = CopyOnWriteArrayList<String>()
    /** How long an unanswered staff extension rings before the call gets 480, in ms. */
    @Volatile var ringTimeoutMs = 30_000L
    /** While false, it is unreachable: every message it gets is lost. */
    @Volatile var reachable = true
    /** While true, it challenges REGISTER as a proxy does: 407 with Proxy-Authenticate. */
    @Volatile var proxyAuth = false
    /** The longest registration it grants, in seconds. */
    @Volatile var maxExpires = 3600
    /** RTP packets received on the calls' media sockets. */
    @Volatile var rtpPackets = 0
    /** The RFC 4733 telephone-event packets (payload type 101) received. */
    val telephoneEvents = CopyOnWriteArrayList<ByteArray>()

    private val nonces: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private class Message(val text: String, val from: InetSocketAddress) {
        val startLine = text.substringBefore("\r\n")
        val isRequest = !startLine.startsWith("SIP/2.0")
        val method = if (isRequest) startLine.substringBefore(' ') else ""
        val status = if (isRequest) 0 else startLine.split(' ')[1].toInt()
        val headers = text.substringBefore("\r\n\r\n").split("\r\n").drop(1)
            .map { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val body = text.substringAfter("\r\n\r\n", "")
        fun header(name: String) = headers.firstOrNull { it.first == name.lowercase() }?.second
        fun all(name: String) = headers.filter { it.first == name.lowercase() }.map { it.second }
        val callId get() = header("Call-ID") ?: ""
        /** The user of the request URI, else of the To header. */
        val user get() = listOf(if (isRequest) startLine else "", header("To") ?: "")
            .firstNotNullOfOrNull { Regex("""sip:([^@;>]+)@""").find(it)?.groupValues?.get(1) } ?: ""
    }

    /** One call with a guest, from either side. */
    private inner class Call(val callId: String, val peer: InetSocketAddress) {
        val audio = echo()
        val video = echo()
        var invite: Message? = null
        var localTag = tag()
        var fromHeader = ""
        var toHeader = ""
        var remoteTarget = ""
        var cseq = 1
        var answered = false
        var inviteBranch = ""
        fun close() { audio.close(); video.close() }
    }

    private val calls = ConcurrentHashMap<String, Call>()

    init {
        Thread({ receiveLoop() }, "call-center").apply { isDaemon = true; start() }
    }

    private fun receiveLoop() {
        val buffer = ByteArray(65536)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try { socket.receive(packet) } catch (_: Exception) { continue }
            val message = Message(String(buffer, 0, packet.length, Charsets.UTF_8), packet.socketAddress as InetSocketAddress)
            if (!reachable) continue
            received.add(message.text)
            try {
                if (message.isRequest) onRequest(message) else onResponse(message)
            } catch (error: Exception) {
                error.printStackTrace()
            }
        }
    }

    private fun onRequest(m: Message) {
        val call = calls[m.callId]
        // Any method not listed here is answered 200 OK, whereas a standard SIP server answers a
        // method it does not support with 405 Method Not Allowed.
        when (m.method) {
            "REGISTER" -> register(m)
            "INVITE" -> if (call == null) invite(m) else if (tagOf(m.header("To")) != null) {
                respond(m, 200, "OK", call.localTag, answerSdp(call, m.body))
            }
            "ACK" -> Unit
            "BYE" -> {
                // BYE gets 200 even when no call has this Call-ID; a standard SIP server answers
                // 481 Call/Transaction Does Not Exist.
                respond(m, 200, "OK")
                calls.remove(m.callId)?.close()
            }
            "CANCEL" -> {
                // CANCEL also gets 200 when no call matches, where a standard SIP server answers
                // 481.
                respond(m, 200, "OK")
                if (call != null && !call.answered) {
                    calls.remove(m.callId)
                    call.close()
                    call.invite?.let { respond(it, 487, "Request Terminated", call.localTag) }
                }
            }
            "REFER" -> {
                respond(m, 202, "Accepted")
                val target = Regex("""sip:([^@;>]+)@""").find(m.header("Refer-To") ?: "")?.groupValues?.get(1) ?: ""
                val outcome = if (staff.containsKey(target) || bindings.containsKey(target)) "200 OK" else "404 Not Found"
                if (call != null) request(call, "NOTIFY", "Event: refer\r\nSubscription-State: terminated;reason=noresource\r\n" +
                    "Content-Type: message/sipfrag\r\n", "SIP/2.0 $outcome\r\n")
            }
            else -> respond(m, 200, "OK")
        }
    }

    private fun register(m: Message) {
        val ext = m.user
        val password = passwords[ext]
        val auth = m.header(if (proxyAuth) "Proxy-Authorization" else "Authorization")
        if (password == null) {
            respond(m, 404, "Not Found")
            return
        }
        if (auth == null) {
            val nonce = UUID.randomUUID().toString().replace("-", "")
            nonces.add(nonce)
            val challenge = "Digest realm=\"tallavik\", nonce=\"$nonce\", qop=\"auth\", algorithm=MD5\r\n"
            if (proxyAuth) respond(m, 407, "Proxy Authentication Required", extra = "Proxy-Authenticate: $challenge")
            else respond(m, 401, "Unauthorized", extra = "WWW-Authenticate: $challenge")
            return
        }
        if (!digestValid(auth, "REGISTER", ext, password)) {
            respond(m, 403, "Forbidden")
            return
        }
        val expires = (Regex(""";expires=(\d+)""").find(m.header("Contact") ?: "")?.groupValues?.get(1)
            ?: m.header("Expires"))?.trim()?.toIntOrNull() ?: 3600
        if (expires == 0) {
            bindings.remove(ext)
            respond(m, 200, "OK")
            return
        }
        val granted = minOf(expires, maxExpires)
        val first = bindings.put(ext, m.from) == null
        respond(m, 200, "OK", extra = "Contact: ${m.header("Contact")?.substringBefore(";expires")};expires=$granted\r\nExpires: $granted\r\n")
        if (first && callOnRegister.remove(ext)) timer.schedule({ call(ext) }, 200, TimeUnit.MILLISECONDS)
    }

    private fun digestValid(auth: String, method: String, ext: String, password: String): Boolean {
        val p = Regex("""(\w+)="?([^",]*)"?""").findAll(auth.removePrefix("Digest"))
            .associate { it.groupValues[1].lowercase() to it.groupValues[2] }
        val nonce = p["nonce"] ?: return false
        // Only the nonce and username are checked against what was issued: HA1 uses the realm the
        // client wrote, the uri is not compared, issued nonces are never removed, and nc is not
        // checked for reuse. A real registrar computes HA1 with its own realm.
        if (nonce !in nonces || p["username"] != ext) return false
        val ha1 = md5("$ext:${p["realm"]}:$password")
        val ha2 = md5("$method:${p["uri"]}")
        val expected = if (p["qop"] == "auth") md5("$ha1:$nonce:${p["nc"]}:${p["cnonce"]}:auth:$ha2") else md5("$ha1:$nonce:$ha2")
        return expected == p["response"]
    }

    private fun invite(m: Message) {
        val delay = staff[m.user]
        if (delay == null) {
            respond(m, 404, "Not Found")
            return
        }
        val call = Call(m.callId, m.from)
        call.invite = m
        calls[m.callId] = call
        respond(m, 100, "Trying")
        respond(m, 180, "Ringing", call.localTag)
        if (delay < 0) timer.schedule({
            if (calls.remove(m.callId, call)) {
                call.close()
                respond(m, 480, "Temporarily Unavailable", call.localTag)
            }
        }, ringTimeoutMs, TimeUnit.MILLISECONDS)
        else timer.schedule({
            if (calls[m.callId] === call) {
                call.answered = true
                call.fromHeader = (m.header("To") ?: "") + ";tag=" + call.localTag
                call.toHeader = m.header("From") ?: ""
                call.remoteTarget = Regex("<([^>]*)>").find(m.header("Contact") ?: "")?.groupValues?.get(1) ?: ""
                call.cseq = 100
                respond(m, 200, "OK", call.localTag, answerSdp(call, m.body))
            }
        }, delay, TimeUnit.MILLISECONDS)
    }

    /** Calls the registered extension [ext]; returns the call's id. */
    fun call(ext: String, video: Boolean = false): String {
        val peer = bindings[ext] ?: throw IllegalStateException("$ext is not registered")
        val call = Call(UUID.randomUUID().toString(), peer)
        call.fromHeader = "\"Staff\" <sip:staff@127.0.0.1>;tag=${call.localTag}"
        call.toHeader = "<sip:$ext@127.0.0.1>"
        call.remoteTarget = "sip:$ext@${peer.hostString}:${peer.port}"
        calls[call.callId] = call
        call.inviteBranch = request(call, "INVITE", "Content-Type: application/sdp\r\n", offerSdp(call, "sendrecv", video))
        return call.callId
    }

    /** Cancels its own INVITE to a guest that has not answered yet. */
    fun cancel(callId: String) {
        val call = calls.remove(callId) ?: return
        send("CANCEL ${call.remoteTarget} SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:$port;branch=${call.inviteBranch}\r\n" +
            "From: ${call.fromHeader}\r\nTo: ${call.toHeader}\r\nCall-ID: $callId\r\nCSeq: 1 CANCEL\r\nContent-Length: 0\r\n\r\n", call.peer)
        call.close()
    }

    /** Sends a re-INVITE with the audio [direction] on an answered call. */
    fun reInvite(callId: String, direction: String, video: Boolean = false) {
        val call = calls[callId] ?: return
        request(call, "INVITE", "Content-Type: application/sdp\r\n", offerSdp(call, direction, video))
    }

    /** Ends an answered call with a BYE. */
    fun hangup(callId: String) {
        val call = calls.remove(callId) ?: return
        request(call, "BYE", "", "")
        call.close()
    }

    /** The id of the answered call with the extension [ext], or null. */
    fun callWith(ext: String): String? = calls.values.firstOrNull {
        it.answered && (it.toHeader.contains("sip:$ext@") || it.fromHeader.contains("sip:$ext@"))
    }?.callId

    private fun onResponse(m: Message) {
        val call = calls[m.callId] ?: return
        if (!m.header("CSeq").orEmpty().endsWith("INVITE") || m.status < 200) return
        val to = m.header("To") ?: ""
        if (m.status < 300) {
            call.answered = true
            call.toHeader = to
            call.remoteTarget = Regex("<([^>]*)>").find(m.header("Contact") ?: "")?.groupValues?.get(1) ?: call.remoteTarget
        }
        // Every ACK gets a fresh branch; SIP requires the ACK for a final response of 300 or more
        // to repeat the INVITE's own Via branch.
        val ack = "ACK ${call.remoteTarget} SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:$port;branch=${branch()}\r\n" +
            "From: ${call.fromHeader}\r\nTo: $to\r\nCall-ID: ${call.callId}\r\n" +
            "CSeq: ${m.header("CSeq")!!.substringBefore(' ')} ACK\r\nContent-Length: 0\r\n\r\n"
        send(ack, call.peer)
        if (m.status >= 300) calls.remove(m.callId)?.close()
    }

    /** Sends an in-dialog request to the guest; returns its branch. */
    private fun request(call: Call, method: String, extra: String, body: String): String {
        val branch = branch()
        val text = "$method ${call.remoteTarget} SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:$port;branch=$branch\r\n" +
            "Max-Forwards: 70\r\nFrom: ${call.fromHeader}\r\nTo: ${call.toHeader}\r\nCall-ID: ${call.callId}\r\n" +
            "CSeq: ${call.cseq++} $method\r\nContact: <sip:staff@127.0.0.1:$port>\r\n$extra" +
            "Content-Length: ${body.toByteArray().size}\r\n\r\n$body"
        send(text, call.peer)
        return branch
    }

    private fun respond(m: Message, status: Int, reason: String, toTag: String? = null, sdp: String? = null, extra: String = "") {
        val sb = StringBuilder("SIP/2.0 $status $reason\r\n")
        m.all("Via").forEach { sb.append("Via: ").append(it).append("\r\n") }
        sb.append("From: ").append(m.header("From")).append("\r\n")
        val to = m.header("To") ?: ""
        sb.append("To: ").append(if (toTag != null && tagOf(to) == null) "$to;tag=$toTag" else to).append("\r\n")
        sb.append("Call-ID: ").append(m.callId).append("\r\nCSeq: ").append(m.header("CSeq")).append("\r\n")
        if (m.method == "INVITE" && status in 200..299) sb.append("Contact: <sip:${m.user}@127.0.0.1:$port>\r\n")
        sb.append(extra)
        if (sdp != null) sb.append("Content-Type: application/sdp\r\n")
        val body = sdp ?: ""
        sb.append("Content-Length: ").append(body.toByteArray().size).append("\r\n\r\n").append(body)
        send(sb.toString(), m.from)
    }

    /** The staff side's answer to [offer]: its audio codec, and video when offered. */
    private fun answerSdp(call: Call, offer: String): String {
        val pt = Regex("""m=audio \d+ RTP/AVP ([0-9 ]+)""").find(offer)?.groupValues?.get(1)
            ?.split(' ')?.firstOrNull { it == "0" || it == "8" } ?: "0"
        val direction = when (Regex("""a=(sendrecv|sendonly|recvonly|inactive)""").find(offer)?.groupValues?.get(1)) {
            "sendonly" -> "recvonly"
            "recvonly" -> "sendonly"
            "inactive" -> "inactive"
            else -> "sendrecv"
        }
        var sdp = sessionSdp(call, pt, direction)
        Regex("""m=video (\d+) RTP/AVP (\d+)""").find(offer)?.let {
            sdp += if (it.groupValues[1] == "0") "m=video 0 RTP/AVP ${it.groupValues[2]}\r\n"
            else videoSdp(call, it.groupValues[2], direction)
        }
        return sdp
    }

    private fun offerSdp(call: Call, direction: String, video: Boolean) =
        sessionSdp(call, "0 8", direction) + if (video) videoSdp(call, "97", direction) else ""

    private fun sessionSdp(call: Call, payloads: String, direction: String) =
        "v=0\r\no=staff 1 ${call.cseq} IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n" +
            "m=audio ${call.audio.localPort} RTP/AVP $payloads 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n" +
            "a=rtpmap:101 telephone-event/8000\r\na=$direction\r\n"

    private fun videoSdp(call: Call, pt: String, direction: String) =
        "m=video ${call.video.localPort} RTP/AVP $pt\r\na=rtpmap:$pt H264/90000\r\na=$direction\r\n"

    /** A media socket that sends each packet back to its sender. */
    private fun echo(): DatagramSocket {
        val media = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        Thread({
            val buffer = ByteArray(2048)
            while (!media.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    media.receive(packet)
                    rtpPackets++
                    if ((buffer[1].toInt() and 0x7F) == 101) telephoneEvents.add(buffer.copyOf(packet.length))
                    media.send(DatagramPacket(buffer, packet.length, packet.socketAddress))
                } catch (_: Exception) {
                }
            }
        }, "call-center-media").apply { isDaemon = true; start() }
        return media
    }

    private fun send(text: String, to: InetSocketAddress) {
        val data = text.toByteArray(Charsets.UTF_8)
        try { socket.send(DatagramPacket(data, data.size, to)) } catch (_: Exception) {}
    }

    private fun tagOf(header: String?) = header?.let { Regex(""";tag=([^;,>\s]+)""").find(it)?.groupValues?.get(1) }
    private fun tag() = UUID.randomUUID().toString().take(8)
    private fun branch() = "z9hG4bK" + UUID.randomUUID().toString().take(12)
    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    override fun close() {
        calls.values.forEach { it.close() }
        timer.shutdownNow()
        socket.close()
    }
}
