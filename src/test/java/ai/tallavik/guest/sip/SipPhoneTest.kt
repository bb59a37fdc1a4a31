/*
 * Tests SipPhone against CallCenterStandIn over loopback UDP, with Recorder turning its listener
 * callbacks into text lines that tests wait for. waitFor polls a condition every 20 ms until a
 * deadline, and the other test files import it too. Each test registers extension 100. It then
 * checks the SIP requests the center received, answers the phone's calls from the center, or uses
 * a small registrar of its own for failure replies.
 */
package ai.tallavik.guest.sip

import ai.tallavik.guest.stubs.CallCenterStandIn
import ai.tallavik.guest.stubs.MicrophoneStandIn
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Records the phone's callbacks as lines, in order. */
class Recorder : SipListener {
    val events = CopyOnWriteArrayList<String>()
    override fun onCall(state: CallState, number: String?, name: String?) { events.add("call $state") }
    override fun onCallEnded(message: String?) { events.add("ended $message") }
    override fun onRegistration(ok: Boolean, message: String?) { events.add("reg $ok $message") }
    override fun onVideoChanged(active: Boolean, remote: Boolean, failed: Boolean) { events.add("video $active $remote $failed") }
    /**
     * The message is built once, so on a timeout it shows the events as they were when the wait
     * began.
     */
    fun await(event: String) = waitFor("$event in $events") { event in events }
}

/**
 * Checks condition first, so a condition that is already true returns without sleeping; otherwise
 * it sleeps 20 ms between checks and throws AssertionError once seconds have passed.
 */
fun waitFor(what: String, seconds: Int = 10, condition: () -> Boolean) {
    val until = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
        if (System.currentTimeMillis() > until) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
class SipPhoneTest {
    private val center = CallCenterStandIn()
    private val rec = Recorder()
    private lateinit var phone: SipPhone

    @Before
    fun setUp() {
        MicrophoneStandIn.install()
        center.passwords["100"] = "secret"
        // In these tests 200 answers, 300 rings until cancelled, and 201 accepts transfers.
        center.staff["200"] = 200L
        center.staff["201"] = 0L
        center.staff["300"] = -1L
    }

    @After
    fun tearDown() {
        // phone is lateinit and is only set once register runs.
        if (::phone.isInitialized) phone.close()
        center.close()
    }

    private fun register(password: String = "secret", port: Int = center.port): SipPhone {
        phone = SipPhone("127.0.0.1", port, "100", password, "Guest", "127.0.0.1", rec)
        phone.start()
        return phone
    }

    private fun registered() = register().also { rec.await("reg true null") }

    /**
     * Reads SipPhone's private call field by reflection; it is null when there is no call.
     */
    private fun current() = SipPhone::class.java.getDeclaredField("call").apply { isAccessible = true }.get(phone) as SipPhone.Call?

    private fun sent(method: String) = center.received.filter { it.startsWith("$method ") }

    @Test
    fun registersWithDigestRetryAndUnregistersOnClose() {
        registered()
        val registers = sent("REGISTER")
        // The first REGISTER goes out without credentials; the second answers the center's digest
        // challenge.
        assertFalse(registers[0].contains("Authorization:"))
        assertTrue(registers[1].contains("Authorization: Digest username=\"100\""))
        assertTrue(center.bindings.containsKey("100"))
        phone.close()
        waitFor("unregister") { !center.bindings.containsKey("100") }
        // Closing sends a REGISTER with Expires: 0, which removes the binding.
        assertTrue(sent("REGISTER").last().contains("Expires: 0"))
    }

    @Test
    fun proxyChallengeIsAnsweredWithProxyAuthorization() {
        center.proxyAuth = true
        registered()
        // With proxyAuth, the challenge is answered in Proxy-Authorization, not Authorization.
        assertTrue(sent("REGISTER")[1].contains("Proxy-Authorization: Digest username=\"100\""))
    }

    @Test
    fun wrongPasswordIsReported() {
        register("wrong")
        rec.await("reg false Extension registration was rejected; it may be connected on too many devices at once.")
        assertFalse(phone.registered)
    }

    @Test
    fun refreshesBeforeExpiry() {
        center.maxExpires = 30
        registered()
        // 30 s granted: the refresh comes 20 s later, and answers the new challenge.
        waitFor("refresh", 25) { sent("REGISTER").count { it.contains("Authorization:") } == 2 }
        assertTrue(phone.registered)
    }

    @Test
    fun dialReachesActiveWithAudioBothWaysThenHangsUpWithBye() {
        // The dashes in 2-0-0 still reach extension 200, which answers.
        registered().dial("2-0-0")
        rec.await("call Active")
        assertEquals(listOf("call Dialing", "call RemoteRinging", "call Active"), rec.events.filter { it.startsWith("call") })
        val answered = System.currentTimeMillis()
        // Audio flows both ways: the center counted more than five RTP packets, and the call's
        // RtpSession received a packet at least 100 ms after the answer.
        waitFor("audio both ways") { center.rtpPackets > 5 && current()!!.rtp!!.lastReceivedMs > answered + 100 }
        phone.hangup()
        rec.await("call Ended")
        waitFor("BYE") { sent("BYE").isNotEmpty() }
    }

    @Test
    fun cancelWhileRingingEndsWithoutMessage() {
        registered().dial("300")
        rec.await("call RemoteRinging")
        phone.hangup()
        // Hanging up while the far end rings sends CANCEL; the call ends with no message, and the
        // 487 reply is acknowledged.
        waitFor("CANCEL") { sent("CANCEL").isNotEmpty() }
        rec.await("ended null")
        waitFor("ACK of 487") { sent("ACK").isNotEmpty() }
    }

    @Test
    fun failedDialsGiveTheirReasons() {
        // A registrar of the test's own that answers REGISTER with 200 and each INVITE with [status].
        val server = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
        // The test thread changes this between dials, and the server thread reads it for each
        // INVITE.
        var status = 486
        Thread {
            val buffer = ByteArray(8192)
            while (!server.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try { server.receive(packet) } catch (_: Exception) { break }
                val text = String(buffer, 0, packet.length)
                // ACKs get no reply.
                if (text.startsWith("ACK")) continue
                val code = if (text.startsWith("INVITE")) status else 200
                // The reply copies the request's Via, From, To, Call-ID and CSeq headers, adds a
                // tag to To and has an empty body.
                val head = text.substringBefore("\r\n\r\n").split("\r\n")
                    .filter { it.substringBefore(':') in listOf("Via", "From", "To", "Call-ID", "CSeq") }
                val reply = "SIP/2.0 $code X\r\n" + head.joinToString("\r\n") { if (it.startsWith("To:")) "$it;tag=t1" else it } +
                    "\r\nContent-Length: 0\r\n\r\n"
                try { server.send(DatagramPacket(reply.toByteArray(), reply.length, packet.socketAddress)) } catch (_: Exception) {}
            }
        }.start()
        try {
            register(port = server.localPort)
            rec.await("reg true null")
            // Busy, declined and timed-out replies each end the dial with their own reason.
            for ((code, reason) in listOf(486 to "The number is busy.", 603 to "The call was declined.", 408 to "No answer.")) {
                status = code
                phone.dial("200")
                rec.await("ended $reason")
            }
        } finally {
            server.close()
        }
    }

    private fun incoming(): String {
        // center.call rings extension 100 and returns the new call's id.
        val callId = registered().let { center.call("100") }
        rec.await("call Incoming")
        return callId
    }

    @Test
    fun incomingCallIsAnsweredAndASecondGetsBusy() {
        val callId = incoming()
        // The phone replies 180 to the incoming INVITE before it is answered.
        waitFor("180") { center.received.any { it.startsWith("SIP/2.0 180") } }
        phone.answer()
        rec.await("call Active")
        waitFor("200 to the INVITE") { center.callWith("100") == callId }
        // A second call while one is active gets a 486 busy reply.
        center.call("100")
        waitFor("486") { center.received.any { it.startsWith("SIP/2.0 486") } }
        // A sendonly re-INVITE from the center puts the phone's call into holding.
        center.reInvite(callId, "sendonly")
        waitFor("hold seen") { current()?.holding == true }
        center.hangup(callId)
        rec.await("call Ended")
    }

    @Test
    fun callerCancelEndsTheRingingCall() {
        // A CANCEL from the caller ends the ringing call with its message and a 487 reply to the
        // INVITE.
        center.cancel(incoming())
        rec.await("ended The caller hung up before you answered.")
        waitFor("487") { center.received.any { it.startsWith("SIP/2.0 487") } }
    }

    private fun active(): String {
        registered().dial("200")
        rec.await("call Active")
        waitFor("answered") { center.callWith("100") != null }
        return center.callWith("100")!!
    }

    @Test
    fun holdTransferAndDtmf() {
        active()
        phone.setHold(true)
        waitFor("sendonly re-INVITE") { sent("INVITE").any { it.contains("a=sendonly") } }
        phone.transfer("201")
        // A transfer to 201 ends the call. A transfer to 999 fails and the call goes on, so the
        // DTMF below still has a call to use.
        rec.await("ended Call transferred to 201.")
        phone.transfer("999")
        rec.await("ended Extension or number the destination does not exist; the call was not transferred and continues.")
        phone.sendDtmf('5')
        waitFor("DTMF") { center.telephoneEvents.size >= 9 }
        // Nine telephone-event packets for digit 5: the marker bit is set only on the first, all
        // share one timestamp, durations grow by 160, and the end bit is set on the last three,
        // which repeat the final duration of 1120.
        val events = center.telephoneEvents.take(9)
        assertTrue(events.all { it[12].toInt() == 5 })
        assertEquals(listOf(true, false, false, false, false, false, false, false, false), events.map { (it[1].toInt() and 0x80) != 0 })
        assertEquals(1, events.map { it.copyOfRange(4, 8).toList() }.distinct().size)
        assertEquals(listOf(160, 320, 480, 640, 800, 960, 1120, 1120, 1120),
            events.map { ((it[14].toInt() and 0xFF) shl 8) or (it[15].toInt() and 0xFF) })
        assertEquals(listOf(false, false, false, false, false, false, true, true, true), events.map { (it[13].toInt() and 0x80) != 0 })
    }

    @Test
    fun videoGoesOnAndOffAndFramesComeBackWhole() {
        active()
        val frames = CopyOnWriteArrayList<List<ByteArray>>()
        phone.onVideoFrame = { nals, _ -> frames.add(nals) }
        phone.setVideo(true)
        // The test waits for the second "video true false false" callback as its sign that the
        // video offer was answered.
        waitFor("video answered") { rec.events.count { it == "video true false false" } == 2 }
        assertTrue(phone.isVideoCall())
        // A small NAL unit and a 5000-byte one; the received frame must hold the same two units,
        // byte for byte.
        val small = byteArrayOf(0x65, 1, 2, 3)
        val large = ByteArray(5000) { (it % 251).toByte() }.also { it[0] = 0x41 }
        phone.sendVideo(listOf(small, large), 9000)
        waitFor("frame") { frames.isNotEmpty() }
        assertEquals(2, frames[0].size)
        assertArrayEquals(small, frames[0][0])
        assertArrayEquals(large, frames[0][1])
        phone.setVideo(false)
        rec.await("video false false false")
        assertFalse(phone.isVideoCall())
    }
}
