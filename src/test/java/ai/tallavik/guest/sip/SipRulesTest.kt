/*
 * Checks the SIP helpers against fixed inputs. The tests cover message parsing with compact and
 * folded headers, header-value helpers, finding H264 in an SDP, digest answers, G.711 coding, and
 * H264 packetizing with reassembly. Each test builds literal text or bytes and asserts only on
 * returned values, so no state crosses tests. Within one test, the digest counter array and the
 * depacketizer carry state from call to call, so the order of the calls there matters.
 */
package ai.tallavik.guest.sip

import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SipRulesTest {
    /**
     * Hands the whole UTF-8 encoding of the text as buffer and length; the !! turns a null parse
     * result into an exception that fails the test.
     */
    private fun parse(text: String) = SipMessage.parse(text.toByteArray(), text.toByteArray().size)!!

    @Test
    fun parsesRequestsResponsesCompactAndFoldedHeaders() {
        // Uses the compact names v, f, t, i, m and l, and folds Subject onto a continuation line
        // that starts with a space; header() is expected to find them under their full names and
        // join the fold with one space.
        val request = parse("INVITE sip:200@pbx SIP/2.0\r\nv: SIP/2.0/UDP 10.0.0.2:5070;branch=z9hG4bKabc;rport\r\n" +
            "f: \"Ana Lee\" <sip:%2B98100@pbx>;tag=f1\r\nt: <sip:200@pbx>\r\ni: id1\r\nCSeq: 7 INVITE\r\n" +
            "m: <sip:100@10.0.0.2:5070;transport=udp>\r\nSubject: one\r\n two\r\nl: 4\r\n\r\nbody")
        assertTrue(request.isRequest)
        assertEquals("INVITE", request.method)
        assertEquals("sip:200@pbx", request.uri)
        assertEquals("z9hG4bKabc", request.branch)
        assertEquals("id1", request.callId)
        assertEquals(7, request.cseqNumber)
        assertEquals("INVITE", request.cseqMethod)
        assertEquals("f1", SipMessage.tag(request.header("From")))
        assertNull(SipMessage.tag(request.header("To")))
        assertEquals("sip:100@10.0.0.2:5070;transport=udp", SipMessage.uriOf(request.header("Contact")))
        // A bare URI loses its ;tag parameter, while the bracketed Contact above keeps its own
        // transport parameter.
        assertEquals("sip:200@pbx", SipMessage.uriOf("sip:200@pbx;tag=x"))
        assertEquals("one two", request.header("Subject"))
        assertEquals("4", request.header("Content-Length"))
        assertEquals("body", request.body)
        // caller() is expected to give the display name and user, turning %2B into +, giving an
        // empty name when there is none, and leaving the malformed escape %zz as it is.
        assertEquals("Ana Lee" to "+98100", SipMessage.caller(request.header("From")))
        assertEquals("Bob" to "300", SipMessage.caller("Bob <sip:300@pbx>"))
        assertEquals("" to "+98100", SipMessage.caller("<sip:+98100@pbx>"))
        assertEquals("" to "1%zz", SipMessage.caller("<sip:1%zz@pbx>"))

        val response = parse("SIP/2.0 486 Busy Here\r\nCSeq: 2 cancel\r\nk: timer\r\nc: application/sdp\r\n\r\n")
        assertEquals(false, response.isRequest)
        assertEquals(486, response.status)
        assertEquals("Busy Here", response.reason)
        // The lowercase method in CSeq comes back uppercased.
        assertEquals("CANCEL", response.cseqMethod)
        assertEquals("timer", response.header("Supported"))
        assertEquals("application/sdp", response.header("Content-Type"))
        // Matches the parameter name regardless of case and takes the first entry of the comma
        // list.
        assertEquals("120", SipMessage.param("<sip:1@h>;EXPIRES=120, <sip:2@h>", "expires"))
        assertTrue(SipMessage.newBranch().startsWith("z9hG4bK"))
    }

    @Test
    fun videoSdpFindsTheH264Payload() {
        val sdp = "v=0\r\nm=audio 4000 RTP/AVP 0\r\nm=video 4002 RTP/AVP 97 98\r\na=rtpmap:97 VP8/90000\r\na=rtpmap:98 H264/90000\r\n"
        // Expects the video port and the payload mapped to H264, 98, not the first listed payload
        // 97, which is VP8.
        assertEquals(4002 to 98, VideoSdp.remote(sdp))
        assertNull(VideoSdp.remote(sdp.replace("H264", "VP9")))
        // Port 0 marks a refused stream, so the result is null even though H264 is mapped.
        assertNull(VideoSdp.remote("m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"))
    }

    /**
     * Lowercase hex with two digits per byte, the form the digest response is compared in.
     */
    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun digestAnswersAsRfc2617() {
        // RFC 2617 section 3.5: HA1 and HA2 of Mufasa's GET request.
        val challenge = "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", " +
            "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\""
        // A counter shared across calls: each answer that uses qop raises count[0] and writes it
        // as eight hex digits in nc.
        val count = IntArray(1)
        val answer = Digest.authorization(challenge, "GET", "/dir/index.html", "Mufasa", "Circle Of Life", count)
        // The cnonce is random, so it is read back from the answer to rebuild the expected
        // response.
        val cnonce = Regex("cnonce=\"([^\"]+)\"").find(answer)!!.groupValues[1]
        val expected = md5("939e7578ed9e3c518a452acee763bce9:dcd98b7102dd2f0e8b11d0f600bfb0c093:00000001:$cnonce:auth:" +
            "39aff3a2bab6126f332b942af96d3366")
        assertTrue(answer, answer.contains("response=\"$expected\""))
        // The challenge offers auth and auth-int; the answer is expected to pick auth.
        assertTrue(answer, answer.contains("nc=00000001") && answer.contains("qop=auth,") &&
            answer.contains("opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"") && answer.startsWith("Digest username=\"Mufasa\""))
        assertTrue(Digest.authorization(challenge, "GET", "/dir/index.html", "Mufasa", "Circle Of Life", count).contains("nc=00000002"))
        // Without qop: MD5(HA1:nonce:HA2), and the counter stays.
        val plain = Digest.authorization("Digest realm=\"testrealm@host.com\", nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\"",
            "GET", "/dir/index.html", "Mufasa", "Circle Of Life", count)
        assertTrue(plain, plain.contains("response=\"" + md5("939e7578ed9e3c518a452acee763bce9:dcd98b7102dd2f0e8b11d0f600bfb0c093:" +
            "39aff3a2bab6126f332b942af96d3366") + "\"") && !plain.contains("nc="))
        // Two qop answers raised the counter; the plain answer left it at 2.
        assertEquals(2, count[0])
    }

    @Test
    fun g711MatchesTheStandardTables() {
        // The sign shows in the codes: zero gives 0xFF, the positive peak 0x80 and the negative
        // peak 0x00.
        assertEquals(0xFF.toByte(), G711.encodeUlaw(0))
        assertEquals(0x80.toByte(), G711.encodeUlaw(32767))
        assertEquals(0x00.toByte(), G711.encodeUlaw(-32768))
        // The extreme codes decode to ±32124, not to the full 16-bit range.
        assertEquals(-32124, G711.decodeUlaw(0x00).toInt())
        assertEquals(32124, G711.decodeUlaw(0x80.toByte()).toInt())
        assertEquals(0, G711.decodeUlaw(0xFF.toByte()).toInt())
        assertEquals(0xD5.toByte(), G711.encodeAlaw(0))
        assertEquals(0xAA.toByte(), G711.encodeAlaw(32767))
        assertEquals(0x2A.toByte(), G711.encodeAlaw(-32768))
        // 0xD5 and 0x55 differ only in the top bit, so they decode to +8 and -8.
        assertEquals(8, G711.decodeAlaw(0xD5.toByte()).toInt())
        assertEquals(-8, G711.decodeAlaw(0x55).toInt())
        assertEquals(32256, G711.decodeAlaw(0xAA.toByte()).toInt())
        // Every code decodes to a value that encodes back to the same code.
        for (code in 0..255) {
            // 0x7F is mu-law's negative zero, which encodes as 0xFF.
            if (code != 0x7F) assertEquals(code.toByte(), G711.encodeUlaw(G711.decodeUlaw(code.toByte())))
            assertEquals(code.toByte(), G711.encodeAlaw(G711.decodeAlaw(code.toByte())))
        }
    }

    @Test
    fun h264PacketsReassemble() {
        val small = byteArrayOf(0x67, 1, 2)
        val large = ByteArray(3000) { it.toByte() }.also { it[0] = 0x65 }
        // Packetizing yields four packets: the 3-byte unit goes alone, and the 3000-byte unit is
        // split into three fragments, since it is over MAX_PAYLOAD; only the last packet carries
        // the marker.
        val packets = H264Rtp.packetize(listOf(small, large))
        assertEquals(listOf(false, false, false, true), packets.map { it.second })
        assertArrayEquals(small, packets[0].first)
        // 0x7C is the top three bits of 0x65 (0x60) plus type 28, and 0x85 is the start flag 0x80
        // plus NAL type 5.
        assertEquals(listOf(0x7C, 0x85), packets[1].first.take(2).map { it.toInt() and 0xFF })
        // The last fragment's header is the end flag 0x40 plus type 5, giving 0x45.
        assertEquals(0x45, packets[3].first[1].toInt() and 0xFF)
        assertTrue(packets.all { it.first.size <= H264Rtp.MAX_PAYLOAD })

        val depacketizer = H264Depacketizer()
        // Infix and binds looser than +, so the sequence numbers are 65534, 65535, 0 and 1,
        // crossing the 16-bit wrap, all at timestamp 10.
        val units = packets.mapIndexed { i, (payload, marker) -> depacketizer.push(payload, 65534 + i and 0xFFFF, 10, marker) }
        // Nothing comes out until the marked packet closes the timestamp.
        assertEquals(listOf(null, null, null), units.take(3))
        assertArrayEquals(small, units[3]!![0])
        assertArrayEquals(large, units[3]!![1])

        // A lost fragment drops its run; the rest of the unit still comes out.
        assertEquals(listOf(small.toList()), listOf(0, 1, 3).map { packets[it] }.zip(listOf(1, 2, 4))
            .map { (p, seq) -> depacketizer.push(p.first, seq, 20, p.second) }.last()!!.map { it.toList() })

        // STAP-A carries two units in one packet.
        val stap = byteArrayOf(24, 0, 3) + small + byteArrayOf(0, 2, 0x68, 9)
        // Type 24 marks STAP-A; each unit inside is preceded by a two-byte length, here 0,3 and
        // 0,2.
        assertEquals(listOf(small.toList(), listOf<Byte>(0x68, 9)), depacketizer.push(stap, 9, 30, true)!!.map { it.toList() })
    }
}
