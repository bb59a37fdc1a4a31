/*
 * Checks RtpSession's outgoing RTP by reading its datagrams on a loopback socket and parsing the
 * headers by hand, with MicrophoneStandIn as the audio source. One test covers framing, mute and a
 * codec switch. The other sends loud far-end packets back to the session and checks that echo
 * suppression turns the microphone down.
 */
package ai.tallavik.guest.sip

import ai.tallavik.guest.stubs.MicrophoneStandIn
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RtpSessionTest {
    /**
     * A loopback socket on a free port; the 2 s timeout makes frame() throw instead of hanging
     * when nothing arrives.
     */
    private val peer = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)).apply { soTimeout = 2000 }
    private val session = RtpSession()

    @After
    fun tearDown() {
        session.close()
        peer.close()
        // echoSuppression is not per session, so it is cleared for later tests.
        RtpSession.echoSuppression = false
    }

    private fun frame(): ByteArray {
        val packet = DatagramPacket(ByteArray(2048), 2048)
        peer.receive(packet)
        return packet.data.copyOf(packet.length)
    }

    private fun u16(p: ByteArray, at: Int) = ((p[at].toInt() and 0xFF) shl 8) or (p[at + 1].toInt() and 0xFF)
    private fun u32(p: ByteArray, at: Int) = (u16(p, at).toLong() shl 16) or u16(p, at + 2).toLong()
    /**
     * Loudest decoded mu-law sample after the 12-byte fixed header; this is only right for packets
     * without CSRCs or extensions, like the session's own.
     */
    private fun peak(p: ByteArray) = (12 until p.size).maxOf { kotlin.math.abs(G711.decodeUlaw(p[it]).toInt()) }

    @Test
    fun sendsG711FramesMutesAndSwitchesCodec() {
        MicrophoneStandIn.install()
        session.start(InetSocketAddress(InetAddress.getLoopbackAddress(), peer.localPort), 0, 101)
        val a = frame()
        val b = frame()
        // 12-byte header plus 160 one-byte samples, which is 20 ms at 8 kHz; 0x80 is RTP version 2
        // with no padding, extension or CSRC, and payload type 0 is mu-law.
        assertEquals(172, a.size)
        assertEquals(0x80, a[0].toInt() and 0xFF)
        assertEquals(0, a[1].toInt() and 0xFF)
        // Sequence numbers go up by 1 and timestamps by 160, each wrapping at its field width, and
        // the SSRC stays the same.
        assertEquals((u16(a, 2) + 1) and 0xFFFF, u16(b, 2))
        assertEquals((u32(a, 4) + 160) and 0xFFFFFFFFL, u32(b, 4))
        assertEquals(u32(a, 8), u32(b, 8))
        assertTrue(peak(a) > 6000)

        session.muted = true
        // Frames that were already on their way when mute was set are skipped; after that the
        // payload is all 0xFF, which is mu-law silence.
        repeat(3) { frame() }
        assertTrue(frame().drop(12).all { it == 0xFF.toByte() })
        session.update(InetSocketAddress(InetAddress.getLoopbackAddress(), peer.localPort), 8, 101)
        repeat(3) { frame() }
        val alaw = frame()
        // Masking with 0x7F drops the marker bit; payload type 8 is A-law, whose silence byte is
        // 0xD5, since the session is still muted.
        assertEquals(8, alaw[1].toInt() and 0x7F)
        assertTrue(alaw.drop(12).all { it == 0xD5.toByte() })
    }

    @Test
    fun loudFarEndTurnsTheMicrophoneDownWithEchoSuppression() {
        MicrophoneStandIn.install()
        RtpSession.echoSuppression = true
        session.start(InetSocketAddress(InetAddress.getLoopbackAddress(), peer.localPort), 0, 101)
        repeat(3) { frame() }
        assertTrue(peak(frame()) > 6000)
        // Far-end packets with a CSRC, a header extension and padding, carrying a loud mu-law 0x80.
        val far = byteArrayOf(0xB1.toByte(), 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 2, 0x10, 0, 0, 1, 0, 0, 0, 0) +
            ByteArray(160) { 0x80.toByte() } + byteArrayOf(0, 0, 3)
        val to = InetSocketAddress(InetAddress.getLoopbackAddress(), session.localPort)
        repeat(20) {
            peer.send(DatagramPacket(far, far.size, to))
            frame()
        }
        assertTrue(peak(frame()) < 1500)
        // The session counted these packets as received despite the extra header parts.
        assertTrue(System.currentTimeMillis() - session.lastReceivedMs < 1000)
    }
}
