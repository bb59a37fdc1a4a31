package ai.tallavik.guest.sip

/**
 * Builds and reads the video m-line of the SDP.
 */
object VideoSdp {
    const val PAYLOAD_TYPE = 96

    /**
     * The H.264 video media section offered on [port] with the given [direction].
     */
    fun offer(port: Int, direction: String = "sendrecv"): String =
        "m=video $port RTP/AVP $PAYLOAD_TYPE\r\n" +
            "a=rtpmap:$PAYLOAD_TYPE H264/90000\r\n" +
            "a=fmtp:$PAYLOAD_TYPE profile-level-id=42e01f;packetization-mode=1\r\n" +
            "a=$direction\r\n"

    /**
     * (port, payloadType) of the peer's video stream, or null when none matches.
     */
    fun remote(sdp: String): Pair<Int, Int>? {
        val lines = sdp.split("\r\n", "\n")
        val mline = lines.firstOrNull { it.startsWith("m=video ") } ?: return null
        val fields = mline.split(" ")
        val port = fields.getOrNull(1)?.toIntOrNull() ?: return null
        if (port == 0) return null
        val acceptedPayloads = fields.drop(3).mapNotNull { it.toIntOrNull() }.toSet()
        for (line in lines) {
            if (!line.startsWith("a=rtpmap:", ignoreCase = true)) continue
            if (!line.uppercase().contains("H264")) continue
            val payload = line.substring("a=rtpmap:".length).substringBefore(' ')
                .toIntOrNull() ?: continue
            if (payload in acceptedPayloads) return Pair(port, payload)
        }
        return null
    }
}
