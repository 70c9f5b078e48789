/*
 * Stand-in for the device's microphone: each AudioRecord (through Robolectric's ShadowAudioRecord
 * source) reads raw 16-bit little-endian PCM from the file named by the system property
 * screenrecord.mic, at the pace a microphone delivers it; at the file's end a read gives 0.
 */
package app.screenrecord.host

import org.robolectric.shadows.ShadowAudioRecord
import android.media.AudioRecord
import java.io.File
import java.util.WeakHashMap

object Microphone {
    fun install() {
        // Robolectric asks for the source at each read: one per AudioRecord
        val sources = WeakHashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
        ShadowAudioRecord.setSourceProvider { record -> sources.getOrPut(record) { open(record) } }
    }

    private fun open(record: AudioRecord): ShadowAudioRecord.AudioRecordSource {
        val input = File(System.getProperty("screenrecord.mic") ?: error("set -Dscreenrecord.mic to a PCM file")).inputStream()
        val bytesPerSecond = record.sampleRate * record.channelCount * 2L
        val start = System.nanoTime()
        var delivered = 0L
        return object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                val read = input.readNBytes(audioData, offsetInBytes, sizeInBytes)
                delivered += read
                // A read returns once the microphone has captured what it gives
                val wait = start + delivered * 1_000_000_000 / bytesPerSecond - System.nanoTime()
                if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
                return read
            }
        }
    }
}
