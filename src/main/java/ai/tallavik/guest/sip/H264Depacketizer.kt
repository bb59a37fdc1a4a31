package ai.tallavik.guest.sip

import java.io.ByteArrayOutputStream

/**
 * Reassembles RFC 6184 RTP payloads (single NAL unit, STAP-A, FU-A) into access units.
 */
class H264Depacketizer {
    private val nals = ArrayList<ByteArray>()
    private var fragment: ByteArrayOutputStream? = null
    private var lastSequence = -1
    private var timestamp = -1L

    /** The NAL units of the access unit that [marker] closes, else null. */
    fun push(payload: ByteArray, sequence: Int, timestamp: Long, marker: Boolean): List<ByteArray>? {
        // A new timestamp starts a new access unit; what was left of the last one is incomplete.
        if (timestamp != this.timestamp) {
            nals.clear()
            fragment = null
            this.timestamp = timestamp
        }
        val contiguous = lastSequence >= 0 && sequence == ((lastSequence + 1) and 0xFFFF)
        lastSequence = sequence
        if (payload.isNotEmpty()) {
            when (payload[0].toInt() and 0x1F) {
                in 1..23 -> nals.add(payload)
                24 -> {
                    var offset = 1
                    while (offset + 2 <= payload.size) {
                        val size = ((payload[offset].toInt() and 0xFF) shl 8) or (payload[offset + 1].toInt() and 0xFF)
                        offset += 2
                        if (size == 0 || offset + size > payload.size) break
                        nals.add(payload.copyOfRange(offset, offset + size))
                        offset += size
                    }
                }
                28 -> if (payload.size > 2) {
                    val header = payload[1].toInt()
                    if ((header and 0x80) != 0) {
                        fragment = ByteArrayOutputStream().apply {
                            write((payload[0].toInt() and 0xE0) or (header and 0x1F))
                        }
                    } else if (!contiguous) {
                        // A lost packet breaks the fragment run, which is dropped.
                        fragment = null
                    }
                    fragment?.let { run ->
                        run.write(payload, 2, payload.size - 2)
                        if ((header and 0x40) != 0) {
                            nals.add(run.toByteArray())
                            fragment = null
                        }
                    }
                }
                else -> Unit
            }
        }
        if (!marker) return null
        val unit = nals.toList()
        nals.clear()
        fragment = null
        return unit.ifEmpty { null }
    }
}
