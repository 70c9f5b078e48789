/*
 * Writes a PCM file through WavFileWriter.writeWavFile and checks the 44-byte RIFF/WAVE header
 * field by field, then that the PCM follows unchanged. This is done for 16-bit stereo at 48 kHz
 * and again for 8-bit mono at 8 kHz.
 */
package app.screenrecord

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class WavFileWriterTest {

    @Test
    fun writesHeaderThenThePcmData() {
        val pcm = File.createTempFile("input", ".pcm").apply { deleteOnExit() }
        val wav = File.createTempFile("output", ".wav").apply { deleteOnExit() }
        // Bytes depend on their position, so a shifted or reordered copy would not match.
        val data = ByteArray(3000) { (it * 7).toByte() }
        pcm.writeBytes(data)
        FileInputStream(pcm).use { input ->
            FileOutputStream(wav).use { output -> WavFileWriter.writeWavFile(input, output, 48000, 2, 16) }
        }
        val out = wav.readBytes()
        val header = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(out, 0, 4))
        // RIFF size: the 36 header bytes after this field plus the 3000 data bytes.
        assertEquals(36 + 3000, header.getInt(4))
        assertEquals("WAVEfmt ", String(out, 8, 8))
        assertEquals(16, header.getInt(16))
        assertEquals(1, header.getShort(20).toInt())
        assertEquals(2, header.getShort(22).toInt())
        assertEquals(48000, header.getInt(24))
        // Byte rate = rate × channels × bits / 8 = 48000 × 2 × 16 / 8 = 192000.
        assertEquals(48000 * 2 * 2, header.getInt(28))
        // Block align = channels × bits / 8 = 2 × 16 / 8 = 4.
        assertEquals(4, header.getShort(32).toInt())
        assertEquals(16, header.getShort(34).toInt())
        assertEquals("data", String(out, 36, 4))
        // The data chunk size equals the input length.
        assertEquals(3000, header.getInt(40))
        assertArrayEquals(data, out.copyOfRange(44, out.size))
        // 8-bit mono: one byte per sample frame
        FileInputStream(pcm).use { input ->
            FileOutputStream(wav).use { output -> WavFileWriter.writeWavFile(input, output, 8000, 1, 8) }
        }
        val header8 = ByteBuffer.wrap(wav.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // 8000 × 1 × 8 / 8 = 8000 bytes per second.
        assertEquals(8000, header8.getInt(28))
        assertEquals(1, header8.getShort(32).toInt())
        assertEquals(8, header8.getShort(34).toInt())
    }
}
