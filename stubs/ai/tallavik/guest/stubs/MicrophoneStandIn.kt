/*
 * Stand-in for the device's microphone under Robolectric, whose own AudioRecord returns at once: each
 * read gives a 440 Hz tone at the pace of a real microphone (8000 samples a second).
 */
package ai.tallavik.guest.stubs

import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

object MicrophoneStandIn {
    fun install() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        private var sample = 0L

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            Thread.sleep(sizeInShorts / 8L)
            for (i in 0 until sizeInShorts) {
                audioData[offsetInShorts + i] = (8000 * sin(2 * PI * 440 * sample++ / 8000)).toInt().toShort()
            }
            return sizeInShorts
        }
    })
}
