/*
 * Owns one UDP socket for a call's H.264 video. The constructor binds a port and starts a daemon
 * thread that receives RTP, strips the headers and feeds payloads to a depacketizer, delivering
 * each completed access unit through onFrame. Sending wraps packetized NALs in 12-byte RTP headers
 * aimed at the address set by update; until update runs, sendFrame sends nothing. Callers write
 * remote and payloadType while the sender reads them, and the synchronized sendFrame guards
 * sequence. close clears running and closes the socket, which ends the blocked receive.
 */
package ai.tallavik.guest.sip

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.security.SecureRandom

/**
 * The UDP end of a call's video: sends H.264 frames out and hands reassembled access
 * units back. One socket carries both directions.
 */
class VideoRtpSession(preferredPort: Int) {
    private val socket: DatagramSocket
    val localPort: Int

    /** Called with one reassembled access unit (all NALs of a frame) and its timestamp. */
    @Volatile var onFrame: ((List<ByteArray>, Long) -> Unit)? = null

    @Volatile private var remote: InetSocketAddress? = null
    @Volatile private var payloadType = VideoSdp.PAYLOAD_TYPE
    /**
     * A random starting sequence number, advanced modulo 65536 for each packet sent.
     */
    private var sequence = SecureRandom().nextInt(0x10000)
    private val ssrc = SecureRandom().nextInt()
    private val depacketizer = H264Depacketizer()
    @Volatile private var running = true

    init {
        var opened: DatagramSocket? = null
        var port = preferredPort
        // Tries up to 20 ports, preferredPort, +2, ... +38, so the bound port keeps the preferred
        // port's parity.
        while (opened == null && port < preferredPort + 40) {
            try {
                opened = DatagramSocket(port)
            } catch (_: Exception) {
                port += 2
            }
        }
        // If all 20 attempts fail, construction itself throws.
        socket = opened ?: throw IllegalStateException("The video port is not available.")
        localPort = socket.localPort
        Thread({ receiveLoop() }, "video-rtp").apply { isDaemon = true; start() }
    }

    /** Sets the far end's RTP address and payload type. */
    fun update(remote: InetSocketAddress, payloadType: Int) {
        this.remote = remote
        this.payloadType = payloadType
    }

    @Synchronized
    fun sendFrame(nals: List<ByteArray>, timestamp: Long) {
        // Frames are dropped silently until update has set a destination.
        val destination = remote ?: return
        for ((payload, marker) in H264Rtp.packetize(nals)) {
            val packet = ByteArray(12 + payload.size)
            val sequenceNumber = sequence
            // Wraps around, so 65535 is followed by 0.
            sequence = (sequence + 1) and 0xFFFF
            // Version 2 with no padding, no extension and no contributing sources.
            packet[0] = 0x80.toByte()
            // The marker bit comes from the flag packetize returns; the payload type fills the low
            // 7 bits.
            packet[1] = ((if (marker) 0x80 else 0x00) or (payloadType and 0x7F)).toByte()
            packet[2] = (sequenceNumber shr 8).toByte()
            packet[3] = sequenceNumber.toByte()
            // Only the low 32 bits of the timestamp are written.
            packet[4] = (timestamp shr 24).toByte()
            packet[5] = (timestamp shr 16).toByte()
            packet[6] = (timestamp shr 8).toByte()
            packet[7] = timestamp.toByte()
            packet[8] = (ssrc shr 24).toByte()
            packet[9] = (ssrc shr 16).toByte()
            packet[10] = (ssrc shr 8).toByte()
            packet[11] = ssrc.toByte()
            System.arraycopy(payload, 0, packet, 12, payload.size)
            try {
                socket.send(DatagramPacket(packet, packet.size, destination))
            } catch (_: Exception) {
                // A packet that fails to send is dropped.
            }
        }
    }

    private fun receiveLoop() {
        // Datagrams longer than 2048 bytes are truncated to the buffer.
        val buffer = ByteArray(2048)
        val packet = DatagramPacket(buffer, buffer.size)
        while (running) {
            try {
                socket.receive(packet)
            } catch (_: Exception) {
                // After close, receive throws while running is false and the loop ends; other
                // receive errors just skip to the next packet.
                if (!running) break
                continue
            }
            val data = packet.data
            val length = packet.length
            // Parse just enough RTP to reach the H.264 payload: 12 bytes plus
            // contributing sources, header extension and padding.
            if (length <= 12 || (data[0].toInt() and 0xC0) != 0x80) continue
            // Payload types below 96 are ignored whatever payloadType was negotiated.
            if ((data[1].toInt() and 0x7F) < 96) continue
            // Each contributing source in the low 4 bits adds 4 bytes; a first byte of 0x82 gives
            // headerEnd 20.
            var headerEnd = 12 + (data[0].toInt() and 0x0F) * 4
            if ((data[0].toInt() and 0x10) != 0 && length >= headerEnd + 4) {
                val extensionWords = ((data[headerEnd + 2].toInt() and 0xFF) shl 8) or
                        (data[headerEnd + 3].toInt() and 0xFF)
                // The extension length counts 32-bit words after its own 4-byte header, so a
                // length of 1 moves headerEnd forward by 8.
                headerEnd += 4 + extensionWords * 4
            }
            var payloadEnd = length
            if ((data[0].toInt() and 0x20) != 0) {
                // With the padding bit set, the last byte gives the number of padding bytes to
                // drop.
                payloadEnd -= data[length - 1].toInt() and 0xFF
            }
            // Drops packets whose header, extension and padding leave no payload, including
            // lengths that would run negative.
            if (payloadEnd <= headerEnd) continue
            val sequenceNumber = ((data[2].toInt() and 0xFF) shl 8) or (data[3].toInt() and 0xFF)
            val timestamp = ((data[4].toLong() and 0xFF) shl 24) or
                    ((data[5].toLong() and 0xFF) shl 16) or
                    ((data[6].toLong() and 0xFF) shl 8) or
                    (data[7].toLong() and 0xFF)
            val marker = (data[1].toInt() and 0x80) != 0
            val payload = data.copyOfRange(headerEnd, payloadEnd)
            // push returns null until a frame is complete.
            val access = depacketizer.push(payload, sequenceNumber, timestamp, marker) ?: continue
            try {
                onFrame?.invoke(access, timestamp)
            } catch (_: Exception) {
                // Errors from the frame callback are ignored.
            }
        }
    }

    fun close() {
        // Cleared before the socket closes, so the exception that receive then throws finds
        // running false and the loop exits.
        running = false
        try {
            socket.close()
        } catch (_: Exception) {
            // Ignored.
        }
    }
}
