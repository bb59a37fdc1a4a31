package ai.tallavik.guest.sip

/** ITU-T G.711 mu-law and A-law companding of 16-bit linear samples. */
object G711 {
    private const val BIAS = 0x84
    private const val CLIP = 32635

    fun encodeUlaw(sample: Short): Byte {
        var pcm = sample.toInt()
        val sign = if (pcm < 0) 0x80 else 0
        if (pcm < 0) pcm = -pcm
        pcm = minOf(pcm, CLIP) + BIAS
        var exponent = 7
        var mask = 0x4000
        while (exponent > 0 && (pcm and mask) == 0) {
            exponent--
            mask = mask shr 1
        }
        val mantissa = (pcm shr (exponent + 3)) and 0x0F
        return (sign or (exponent shl 4) or mantissa).inv().toByte()
    }

    fun decodeUlaw(code: Byte): Short {
        val u = code.toInt().inv() and 0xFF
        val exponent = (u shr 4) and 0x07
        val magnitude = ((((u and 0x0F) shl 3) + BIAS) shl exponent) - BIAS
        return (if ((u and 0x80) != 0) -magnitude else magnitude).toShort()
    }

    fun encodeAlaw(sample: Short): Byte {
        var pcm = sample.toInt() shr 3
        val mask = if (pcm >= 0) 0xD5 else 0x55
        if (pcm < 0) pcm = -pcm - 1
        var segment = 0
        while (segment < 8 && pcm > (0x20 shl segment) - 1) segment++
        if (segment >= 8) return (0x7F xor mask).toByte()
        val shift = if (segment < 2) 1 else segment
        return (((segment shl 4) or ((pcm shr shift) and 0x0F)) xor mask).toByte()
    }

    fun decodeAlaw(code: Byte): Short {
        val a = (code.toInt() and 0xFF) xor 0x55
        val segment = (a and 0x70) shr 4
        var magnitude = (a and 0x0F) shl 4
        magnitude = when (segment) {
            0 -> magnitude + 8
            1 -> magnitude + 0x108
            else -> (magnitude + 0x108) shl (segment - 1)
        }
        return (if ((a and 0x80) != 0) magnitude else -magnitude).toShort()
    }
}
