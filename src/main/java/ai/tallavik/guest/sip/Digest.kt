package ai.tallavik.guest.sip

import java.security.MessageDigest
import java.util.Locale

/** RFC 2617 MD5 digest answers to a WWW-Authenticate or Proxy-Authenticate challenge. */
object Digest {
    private val PARAM = Regex("""(\w+)\s*=\s*(?:"([^"]*)"|([^,\s]+))""")

    /**
     * The Authorization header value for [method] on [uri]. With qop=auth the shared
     * [nonceCount] is advanced and sent as nc, beside a fresh cnonce.
     */
    fun authorization(challenge: String, method: String, uri: String, user: String, password: String,
                      nonceCount: IntArray): String {
        val params = PARAM.findAll(challenge.substringAfter("Digest", challenge))
            .associate { it.groupValues[1].lowercase() to it.groupValues[2].ifEmpty { it.groupValues[3] } }
        val realm = params["realm"] ?: ""
        val nonce = params["nonce"] ?: ""
        val qop = params["qop"]?.split(',')?.map { it.trim() }?.firstOrNull { it.equals("auth", ignoreCase = true) }
        val ha1 = md5("$user:$realm:$password")
        val ha2 = md5("$method:$uri")
        val sb = StringBuilder("Digest username=\"").append(user).append("\", realm=\"").append(realm)
            .append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri).append('"')
        if (qop != null) {
            val nc = String.format(Locale.US, "%08x", ++nonceCount[0])
            val cnonce = SipMessage.randomString(16)
            sb.append(", response=\"").append(md5("$ha1:$nonce:$nc:$cnonce:$qop:$ha2")).append('"')
                .append(", qop=").append(qop).append(", nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"')
        } else {
            sb.append(", response=\"").append(md5("$ha1:$nonce:$ha2")).append('"')
        }
        params["algorithm"]?.let { sb.append(", algorithm=").append(it) }
        params["opaque"]?.let { sb.append(", opaque=\"").append(it).append('"') }
        return sb.toString()
    }

    private fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(Locale.US, it) }
}
