/*
 * Carries a call's audio over one UDP socket as plain RTP. A capture thread reads 20 ms frames of
 * 8 kHz microphone audio, encodes them as A-law or µ-law and sends them. A receive thread parses
 * incoming RTP, decodes PCMU or PCMA and plays it. The constructor binds the socket so localPort
 * is known before start() gets the remote address; update() can change the remote address and
 * payload types later. Voice and DTMF share sequence and timestamp under lock, and farLevel passes
 * the playback level to the capture loop's echo suppression.
 */
package ai.tallavik.guest.sip

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.security.SecureRandom

/**
 * The audio of a call: one UDP socket, carrying G.711 in plain RTP.
 */
class RtpSession {

    private val ssrc: Int
    /**
     * Advances by one per sent packet, voice or DTMF, and stays within 0..65535.
     */
    private var sequence: Int
    /**
     * Advances by 160 per voice frame and by the whole event length after DTMF; Int overflow wraps
     * like the 32-bit RTP field.
     */
    private var timestamp: Int
    /**
     * Null until start(); send() drops every packet while it is null.
     */
    @Volatile private var remote: InetSocketAddress? = null
    /**
     * The capture loop encodes A-law only when this is 8 and µ-law for any other value.
     */
    @Volatile private var payloadType = 0
    /**
     * start() and update() replace this only with a positive value.
     */
    @Volatile private var dtmfPayloadType = 101
    private var record: AudioRecord? = null
    private var track: AudioTrack? = null
    /** The device's audio effects on the capture, released with the session. */
    private val effects = ArrayList<AudioEffect>()
    private val socket: DatagramSocket
    /**
     * Cleared by close(); both loops end once they see it false.
     */
    @Volatile private var running = false

    var started = false
        private set

    val localPort: Int

    init {
        val random = SecureRandom()
        ssrc = random.nextInt()
        sequence = random.nextInt(65536)
        timestamp = random.nextInt()
        // Start at a random even port from 40000 up and move up by two
        // until a free one is found, staying below 41000.
        val start = 40000 + (random.nextInt(200) * 2)
        var found: DatagramSocket? = null
        var port = start
        // For example, a start of 40398 allows at most 301 attempts: 40398, 40400, up to 40998.
        while (port < 41000 && found == null) {
            try {
                found = DatagramSocket(port)
            } catch (_: Exception) {
                port += 2
            }
        }
        // Construction fails when every even port in the range is taken.
        socket = found ?: throw IllegalStateException("The audio port is not available.")
        localPort = socket.localPort
    }

    @Volatile
    private var sendingDtmf = false

    @SuppressLint("MissingPermission")
    fun start(remote: InetSocketAddress, payloadType: Int, dtmf: Int) {
        this.remote = remote
        this.payloadType = payloadType
        if (dtmf > 0) this.dtmfPayloadType = dtmf
        started = true
        running = true
        // Counts from the start, so a silence check measures from this moment until the first
        // packet arrives.
        lastReceivedMs = System.currentTimeMillis()

        val frame = 160 // 20 ms at 8000 Hz
        // 1280 bytes is 640 samples, or 80 ms, of 16-bit mono audio.
        val recordBuffer = maxOf(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), frame * 8)
        record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBuffer
        )
        // Ask the device for echo cancellation and noise suppression where it
        // offers them; the capture loop has its own echo suppression as well.
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                // Each created effect goes into effects so close() can release it; a null from
                // create() is skipped.
                record?.audioSessionId?.let { AcousticEchoCanceler.create(it)?.apply { setEnabled(true); effects.add(this) } }
            }
        } catch (_: Exception) {}
        try {
            if (NoiseSuppressor.isAvailable()) {
                record?.audioSessionId?.let { NoiseSuppressor.create(it)?.apply { setEnabled(true); effects.add(this) } }
            }
        } catch (_: Exception) {}

        // 1920 bytes is 120 ms of playback.
        val playBuffer = maxOf(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), frame * 12)
        track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(8000)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(playBuffer)
            .setTransferMode(AudioTrack.MODE_STREAM).build()
        track?.play()

        // Both threads start only after record and track exist.
        Thread(::captureLoop, "rtp-capture").apply { priority = Thread.MAX_PRIORITY; start() }
        Thread(::receiveLoop, "rtp-receive").apply { priority = Thread.MAX_PRIORITY; start() }
    }

    /**
     * The running loops read the new values on their next packet, so nothing is restarted.
     */
    fun update(remote: InetSocketAddress, payloadType: Int, dtmf: Int) {
        this.remote = remote
        this.payloadType = payloadType
        if (dtmf > 0) this.dtmfPayloadType = dtmf
    }

    @Volatile var muted = false

    /** When the last RTP packet arrived, or when the session started. */
    @Volatile var lastReceivedMs = 0L
        private set

    private fun captureLoop() {
        val record = record ?: return
        // If recording cannot start, nothing is sent, but the receive loop still plays.
        try { record.startRecording() } catch (_: Exception) { return }
        val pcm = ShortArray(160)
        while (running) {
            var got = 0
            // A read of zero or an error breaks out, and the partial frame is then dropped.
            while (got < pcm.size && running) {
                val n = record.read(pcm, got, pcm.size - got)
                if (n <= 0) break
                got += n
            }
            // Skipped frames send nothing and leave timestamp unchanged.
            if (!running || got < pcm.size) continue
            // Simple echo suppression by level: while the far end is loud and
            // the microphone is not much louder, the microphone is most likely
            // hearing the speaker, so it is turned down.
            if (!sendingDtmf) {
            if (echoSuppression) {
                val farLevel = farLevel
                val nearLevel = rms(pcm, pcm.size)
                // For example, farLevel 1000 and a near level of 2000 give a target of 0.12. The
                // gain falls from 1.0 to 0.384, then 0.205, at a rate of 0.7, and rises back more
                // slowly at 0.3.
                val target = if (farLevel > 300.0 && nearLevel < farLevel * 4.0) 0.12 else 1.0
                micGain += (target - micGain) * if (target < micGain) 0.7 else 0.3
                // The gain is below one here, so a scaled sample cannot overflow a Short.
                if (micGain < 0.999) for (i in pcm.indices) pcm[i] = (pcm[i] * micGain).toInt().toShort()
            } else {
                micGain = 1.0
            }

            // The frame is a 12-byte header followed by 160 payload bytes.
            val frame = ByteArray(172)
            for (i in 0 until 160) {
                // When muted, encoded silence is sent, so the sequence and timestamp keep moving.
                val sample = if (muted) 0.toShort() else pcm[i]
                frame[12 + i] = if (payloadType == 8) G711.encodeAlaw(sample) else G711.encodeUlaw(sample)
            }
            // The header, the counters and the send stay together under lock, so event() cannot
            // take the same sequence number.
            synchronized(lock) {
                header(frame, payloadType, marker = false, sequence, timestamp)
                sequence = (sequence + 1) and 0xFFFF
                timestamp += 160
                send(frame)
            }
            } // not sending DTMF
        }
    }

    private val lock = Any()

    /**
     * Touched only by the capture thread.
     */
    private var micGain = 1.0

    /** Level of the recently played far-end audio. */
    @Volatile private var farLevel = 0.0

    private fun receiveLoop() {
        val buffer = ByteArray(2048)
        val packet = DatagramPacket(buffer, buffer.size)
        val out = ShortArray(160)
        while (running) {
            // After close() the socket throws; running is then false, so the loop returns.
            try { socket.receive(packet) } catch (_: Exception) { if (!running) return else continue }
            val length = packet.length
            // Accepts only RTP version 2 with at least a full 12-byte fixed header.
            if (length < 12 || (buffer[0].toInt() and 0xC0) != 0x80) continue
            // Packets of any payload type count as received, before the codec filter.
            lastReceivedMs = System.currentTimeMillis()
            val codec = buffer[1].toInt() and 0x7F
            if (codec != 0 && codec != 8) continue // PCMU or PCMA only
            // Skips four bytes for each CSRC in the count.
            var offset = 12 + (buffer[0].toInt() and 0x0F) * 4
            if ((buffer[0].toInt() and 0x10) != 0 && length >= offset + 4) {
                // The extension length is in 32-bit words; one word moves the offset by 8 bytes,
                // the 4-byte extension header included.
                val extensionWords = ((buffer[offset + 2].toInt() and 0xFF) shl 8) or (buffer[offset + 3].toInt() and 0xFF)
                offset += 4 + extensionWords * 4
            }
            var end = length - offset
            // With the padding bit set, the last byte gives how many padding bytes to drop.
            if ((buffer[0].toInt() and 0x20) != 0 && end > 0) end -= buffer[length - 1].toInt() and 0xFF
            var position = 0
            while (position < end) {
                // For example, a 240-byte payload is written as 160 samples and then 80.
                val step = minOf(out.size, end - position)
                val gain = playbackGain
                for (i in 0 until step) {
                    val decoded = if (codec == 8) G711.decodeAlaw(buffer[offset + position + i]) else G711.decodeUlaw(buffer[offset + position + i])
                    // Clamped so that a gain above one cannot wrap a sample.
                    out[i] = if (gain == 1.0) decoded else (decoded * gain).toInt().coerceIn(-32767, 32767).toShort()
                }
                // In non-blocking mode, samples that do not fit in the track's buffer are not
                // played.
                track?.write(out, 0, step, AudioTrack.WRITE_NON_BLOCKING)
                // Without new audio the level falls by 7% per chunk, so far-end silence lets
                // micGain recover.
                farLevel = maxOf(rms(out, step), farLevel * 0.93) // decays slowly between bursts
                position += step
            }
        }
    }

    /** RFC 4733: the same event three times over the end, with rising packet numbers and a fixed timestamp. */
    fun sendDtmf(key: Char) {
        // The position in the string is the event code, from 0 to 15.
        val code = "0123456789*#ABCD".indexOf(key.uppercaseChar())
        if (code < 0 || !running) return
        // Runs on its own thread because the event takes about 120 ms of sleeps.
        Thread {
            sendingDtmf = true
            try {
                val start = synchronized(lock) { timestamp }
                var duration = 0
                // Six packets, 20 ms apart, with durations 160, 320, and so on up to 960.
                repeat(6) {
                    duration += 160
                    event(code, start, duration, end = false, marker = it == 0)
                    Thread.sleep(20)
                }
                // The end packets each carry a duration of 1120.
                repeat(3) { event(code, start, duration + 160, end = true, marker = false) }
                // Moves the voice timestamp past the whole event, so the next voice frame follows
                // it.
                synchronized(lock) { timestamp += duration + 160 }
            } finally {
                sendingDtmf = false
            }
        }.start()
    }

    private fun event(event: Int, timestamp: Int, duration: Int, end: Boolean, marker: Boolean) {
        // The packet is the 12-byte header plus the 4-byte event payload.
        val packet = ByteArray(16)
        synchronized(lock) {
            header(packet, dtmfPayloadType, marker, sequence, timestamp)
            sequence = (sequence + 1) and 0xFFFF
            packet[12] = event.toByte()
            packet[13] = ((if (end) 0x80 else 0) or 10).toByte() // volume 10
            // Duration is a 16-bit big-endian value.
            packet[14] = (duration shr 8).toByte()
            packet[15] = duration.toByte()
            send(packet)
        }
    }

    /**
     * Writes version 2 with no padding, no extension and no CSRCs, in big-endian order.
     */
    private fun header(p: ByteArray, pt: Int, marker: Boolean, seq: Int, ts: Int) {
        p[0] = 0x80.toByte()
        p[1] = ((pt and 0x7F) or (if (marker) 0x80 else 0)).toByte()
        p[2] = (seq shr 8).toByte(); p[3] = seq.toByte()
        p[4] = (ts ushr 24).toByte(); p[5] = (ts ushr 16).toByte(); p[6] = (ts ushr 8).toByte(); p[7] = ts.toByte()
        p[8] = (ssrc ushr 24).toByte(); p[9] = (ssrc ushr 16).toByte(); p[10] = (ssrc ushr 8).toByte(); p[11] = ssrc.toByte()
    }

    private fun send(p: ByteArray) {
        val target = remote ?: return
        try { socket.send(DatagramPacket(p, p.size, target)) } catch (_: Exception) {}
    }

    fun close() {
        // Set first, so the loops stop using record and track as they are released.
        running = false
        try { record?.stop() } catch (_: Exception) {}
        try { record?.release() } catch (_: Exception) {}
        try { track?.stop() } catch (_: Exception) {}
        try { track?.release() } catch (_: Exception) {}
        effects.forEach { try { it.release() } catch (_: Exception) {} }
        effects.clear()
        record = null; track = null
        try { socket.close() } catch (_: Exception) {}
    }

    /**
     * Shared by every session and read on each frame, so changes take effect during a call.
     */
    companion object {
        /** Whether the capture loop applies its own echo suppression. */
        @Volatile var echoSuppression = false

        /** Linear multiplier for incoming audio. */
        @Volatile var playbackGain = 1.0

        /**
         * For example, the samples 3 and -4 give sqrt(25 / 2), about 3.54; a count of zero gives
         * 0.
         */
        private fun rms(samples: ShortArray, count: Int): Double {
            if (count <= 0) return 0.0
            var sum = 0.0
            for (i in 0 until count) sum += samples[i].toDouble() * samples[i]
            return kotlin.math.sqrt(sum / count)
        }
    }
}
