/*
 * Stand-in for the device's encoders: video/avc, audio/mp4a-latm and audio/opus registered with
 * Robolectric's ShadowMediaCodec, each passing an input buffer's bytes through as its output.
 * Like a device encoder, each puts into its output format what the service reads from it: for
 * AVC, csd-0 and csd-1 = the SPS and PPS (with start codes) of the screen stand-in's stream; for
 * AAC, csd-0 = the AudioSpecificConfig of AAC-LC at the configured sample rate and channel count;
 * for Opus, the configured sample rate and channel count (kept from the configured format).
 */
package app.screenrecord.host

import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig
import java.nio.ByteBuffer

object Encoders {
    private val aacSampleRates = listOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

    private fun encoder(onConfigured: (MediaFormat) -> Unit) = CodecConfig(1 shl 20, 1 shl 20, object : CodecConfig.Codec {
        override fun process(input: ByteBuffer, output: ByteBuffer) {
            output.put(input)
        }

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            // Only a configure with the encode flag fills in the format.
            if (flags and MediaCodec.CONFIGURE_FLAG_ENCODE != 0) onConfigured(format)
        }
    })

    fun install() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, encoder { format ->
            val units = Screen.nalUnits(Screen.file().readBytes())
            format.setByteBuffer("csd-0", ByteBuffer.wrap(Screen.startCode + units.first { (it[0].toInt() and 0x1F) == 7 }))
            format.setByteBuffer("csd-1", ByteBuffer.wrap(Screen.startCode + units.first { (it[0].toInt() and 0x1F) == 8 }))
        })
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, encoder { format ->
            // 5 bits object type 2 (AAC-LC), 4 bits sample-rate index, 4 bits channels, 3 bits 0
            val rate = aacSampleRates.indexOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE))
            // For example, 44100 Hz stereo gives index 4, so (2 shl 11) or (4 shl 7) or (2 shl 3)
            // = 0x1210, which is the bytes 0x12 0x10.
            val config = (2 shl 11) or (rate shl 7) or (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) shl 3)
            format.setByteBuffer("csd-0", ByteBuffer.wrap(byteArrayOf((config shr 8).toByte(), config.toByte())))
        })
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, encoder { })
    }
}
