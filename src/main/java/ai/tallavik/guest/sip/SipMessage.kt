/*
 * Parses one datagram of SIP text into start-line fields, an ordered list of header pairs and a
 * raw body, and offers helpers that read header parameters, URIs and caller identity or generate
 * random tags and branches. parse splits the head from the body at the first blank line and
 * decides between request and response from the start line. It then unfolds continuation lines and
 * expands compact header names, so later lookups by full name find them. Lookups ignore case and
 * keep arrival order: header returns the first match and all returns every match.
 */
package ai.tallavik.guest.sip

import java.net.URLDecoder
import java.security.SecureRandom

/** A parsed SIP request or response. SDP / other body text is kept as the raw string. */
class SipMessage private constructor() {

    var isRequest: Boolean = false
    var status: Int = 0
    var method: String = ""
    var uri: String = ""
    var reason: String = ""

    /**
     * A list rather than a map, so repeated headers such as several Via lines are kept in order.
     */
    val headers = ArrayList<Pair<String, String>>()
    var body: String = ""

    fun header(name: String): String? {
        return headers.firstOrNull { it.first.equals(name, ignoreCase = true) }?.second
    }

    fun all(name: String): List<String> {
        return headers.filter { it.first.equals(name, ignoreCase = true) }.map { it.second }
    }

    val callId: String? get() = header("Call-ID")
    /**
     * Reads the branch of the first Via only, because header returns the first match.
     */
    val branch: String? get() = param(header("Via"), "branch")
    /**
     * For "CSeq: 314 INVITE" this gives 314 and cseqMethod gives "INVITE"; a missing or
     * non-numeric header gives 0.
     */
    val cseqNumber: Int
        get() = (header("CSeq") ?: "0").trim().split(' ').firstOrNull()?.toIntOrNull() ?: 0
    val cseqMethod: String
        get() = (header("CSeq") ?: "").trim().split(' ').getOrNull(1)?.uppercase() ?: ""

    companion object {
        // Compact header forms mapped to their full names.
        private val COMPACT = mapOf(
            "v" to "Via", "f" to "From", "t" to "To", "i" to "Call-ID",
            "m" to "Contact", "l" to "Content-Length", "c" to "Content-Type",
            "k" to "Supported",
        )

        fun parse(data: ByteArray, length: Int): SipMessage? {
            val text = String(data, 0, length, Charsets.UTF_8)
            val separator = text.indexOf("\r\n\r\n")
            val head = if (separator >= 0) text.substring(0, separator) else text
            val lines = head.split("\r\n")
            // Splitting an empty head still yields one empty element, so the empty first line is
            // the case this check actually catches.
            if (lines.isEmpty() || lines[0].isEmpty()) return null

            val message = SipMessage()
            val start = lines[0].split(' ', limit = 3)
            // A start line without any space has one field and is rejected.
            if (start.size < 2) return null
            // Any first field starting with the version string marks a response; a non-numeric
            // code leaves status at 0.
            if (start[0].startsWith("SIP/2.0")) {
                message.status = start[1].toIntOrNull() ?: 0
                message.reason = if (start.size > 2) start[2] else ""
            } else {
                message.isRequest = true
                message.method = start[0].uppercase()
                message.uri = start[1]
            }

            // Unfold continuation lines (a leading space or tab continues the previous header).
            for (i in 1 until lines.size) {
                val line = lines[i]
                // A continuation line that comes before any header is handled as an ordinary line
                // and, having no colon, is dropped.
                if (line.isNotEmpty() && (line[0] == ' ' || line[0] == '\t') && message.headers.isNotEmpty()) {
                    val last = message.headers.removeAt(message.headers.size - 1)
                    message.headers.add(Pair(last.first, "${last.second} ${line.trim()}"))
                    continue
                }
                val colon = line.indexOf(':')
                // Skips lines without a colon and lines that begin with one.
                if (colon <= 0) continue
                val name = line.substring(0, colon).trim()
                val canonical = COMPACT[name.lowercase()] ?: name
                message.headers.add(Pair(canonical, line.substring(colon + 1).trim()))
            }

            // The body starts after the four separator characters; with no separator it stays
            // empty.
            if (separator >= 0) message.body = text.substring(separator + 4)
            return message
        }

        // Header parameter helpers.
        fun tag(header: String?): String? = param(header, "tag")
        fun param(header: String?, name: String): String? {
            if (header == null) return null
            // The value stops at a semicolon, comma, angle bracket or whitespace, so
            // "<sip:a@b>;tag=x1" with "tag" gives "x1".
            return Regex(";" + name + "=([^;,>\\s]+)", RegexOption.IGNORE_CASE)
                .find(header)?.groupValues?.get(1)
        }

        fun uriOf(header: String?): String? {
            val value = header ?: return null
            val angle = Regex("<([^>]*)>").find(value)
            if (angle != null) return angle.groupValues[1]
            // Without angle brackets the URI is everything before the first semicolon.
            return value.split(';')[0].trim()
        }

        /** Returns (display name, user) of the caller for a From or To header. */
        fun caller(from: String?): Pair<String, String> {
            val header = from ?: ""
            // "\"Front Desk\" <sip:101@host>" gives ("Front Desk", "101"); without quotes the text
            // before '<' becomes the name, and if '<' is first or absent the name is empty.
            val name = Regex("\"([^\"]*)\"").find(header)?.groupValues?.get(1)
                ?: header.indexOf('<').let { if (it > 0) header.substring(0, it).trim() else "" }
            val uri = uriOf(header) ?: ""
            val user = Regex("sips?:([^@;>]+)@").find(uri)?.groupValues?.get(1)
                // A plus sign stays literal, and a malformed escape leaves the user as it came.
                ?.let { runCatching { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }.getOrDefault(it) }
                ?: uri
            return Pair(name, user)
        }

        private val random = SecureRandom()
        fun newTag(): String = randomString(10)
        fun newBranch(): String = "z9hG4bK" + randomString(16)
        /**
         * Each character is drawn independently from 36 symbols, so randomString(4) has 36^4
         * possible results.
         */
        fun randomString(length: Int): String {
            val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
            return (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
        }
    }
}
