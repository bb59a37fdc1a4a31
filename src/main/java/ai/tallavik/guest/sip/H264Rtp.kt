package ai.tallavik.guest.sip

/** RFC 6184 packetization of one H.264 access unit into RTP payloads. */
object H264Rtp {
    /** The largest RTP payload sent, below a typical path MTU. */
    const val MAX_PAYLOAD = 1200

    /**
     * (payload, marker) for each packet of the access unit [nals]: a NAL unit that fits goes as a
     * single NAL unit packet, a larger one as FU-A fragments; the marker is set on the last packet.
     */
    fun packetize(nals: List<ByteArray>): List<Pair<ByteArray, Boolean>> {
        val packets = ArrayList<ByteArray>()
        for (nal in nals) {
            if (nal.isEmpty()) continue
            if (nal.size <= MAX_PAYLOAD) {
                packets.add(nal)
                continue
            }
            val indicator = (nal[0].toInt() and 0xE0) or 28
            val type = nal[0].toInt() and 0x1F
            var offset = 1
            while (offset < nal.size) {
                val length = minOf(MAX_PAYLOAD - 2, nal.size - offset)
                val header = type or (if (offset == 1) 0x80 else 0) or (if (offset + length == nal.size) 0x40 else 0)
                packets.add(byteArrayOf(indicator.toByte(), header.toByte()) + nal.copyOfRange(offset, offset + length))
                offset += length
            }
        }
        return packets.mapIndexed { index, payload -> payload to (index == packets.lastIndex) }
    }
}
