/*
 * Copies raw PCM bytes from an input file to an output file, putting a 44-byte WAV header in
 * front. writeWavFile takes the input channel's file size for the header's length fields and calls
 * writeWavHeader once. It then streams the audio in 1024-byte chunks, so the header always comes
 * before any audio.
 */
package app.screenrecord

import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * wav文件写入工具
 */
object WavFileWriter {

    /**
     * Null streams make the !! calls throw. Every exception is caught and printed, so the method
     * returns normally and gives the caller no failure signal.
     */
    fun writeWavFile(
        inputStream: FileInputStream?,
        outputStream: FileOutputStream?,
        sampleRate: Int,
        channelCount: Int,
        bitsPerSample: Int
    ) {
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        val inChannel = inputStream?.channel
        try {
            // For 44100 Hz, 2 channels and 16 bits: 44100 × 2 × 16 / 8 = 176400 bytes per second.
            val byteRate = sampleRate * channelCount * bitsPerSample / 8
            val totalAudioLen = inChannel!!.size()
            // The RIFF size counts the 36 header bytes after its own field plus the audio, so 1000
            // audio bytes give 1036.
            val totalDataLen = totalAudioLen + 36
            writeWavHeader(
                outputStream!!,
                totalAudioLen,
                totalDataLen,
                sampleRate,
                channelCount,
                byteRate.toLong(),
                bitsPerSample
            )
            var bytesRead: Int

            while (inputStream?.read(buffer).also { bytesRead = it ?: -1 } != -1) {
                // Only the bytesRead bytes filled by this read are written, so a short final read
                // repeats no stale buffer bytes.
                outputStream?.write(buffer, 0, bytesRead)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Block align is channelCount × bitsPerSample / 8, for example 2 × 16 / 8 = 4. Channel count
     * and bits per sample each take one low byte followed by 0.
     */
    @Throws(IOException::class)
    private fun writeWavHeader(
        outputStream: FileOutputStream?,
        totalAudioLen: Long,
        totalDataLen: Long,
        sampleRate: Int,
        channelCount: Int,
        byteRate: Long,
        bitsPerSample: Int
    ) {
        // Multi-byte fields are little-endian; fmt chunk size 16, format tag 1 for PCM.
        val header =
            byteArrayOf(
                'R'.code.toByte(),
                'I'.code.toByte(),
                'F'.code.toByte(),
                'F'.code.toByte(),
                (totalDataLen and 0xff).toByte(),
                ((totalDataLen shr 8) and 0xff).toByte(),
                ((totalDataLen shr 16) and 0xff).toByte(),
                ((totalDataLen shr 24) and 0xff).toByte(),
                'W'.code.toByte(),
                'A'.code.toByte(),
                'V'.code.toByte(),
                'E'.code.toByte(),
                'f'.code.toByte(),
                'm'.code.toByte(),
                't'.code.toByte(),
                ' '.code.toByte(),
                16,
                0,
                0,
                0,
                1,
                0,
                channelCount.toByte(),
                0,
                (sampleRate and 0xff).toByte(),
                ((sampleRate shr 8) and 0xff).toByte(),
                ((sampleRate shr 16) and 0xff).toByte(),
                ((sampleRate shr 24) and 0xff).toByte(),
                (byteRate and 0xff).toByte(),
                ((byteRate shr 8) and 0xff).toByte(),
                ((byteRate shr 16) and 0xff).toByte(),
                ((byteRate shr 24) and 0xff).toByte(),
                (channelCount * bitsPerSample / 8).toByte(),
                0,
                bitsPerSample.toByte(),
                0,
                'd'.code.toByte(),
                'a'.code.toByte(),
                't'.code.toByte(),
                'a'.code.toByte(),
                (totalAudioLen and 0xff).toByte(),
                ((totalAudioLen shr 8) and 0xff).toByte(),
                ((totalAudioLen shr 16) and 0xff).toByte(),
                ((totalAudioLen shr 24) and 0xff).toByte()
            )
        // Writes exactly the 44 header bytes before the copy loop appends the audio.
        outputStream?.write(header, 0, 44)
    }
}
