/*
 * Turns encoder output into FLV tags and writes them to ScreenState.socket, the one HTTP client.
 * The four public senders each build a tag body: the AVC config record, AVC frames with
 * length-prefixed NAL units, the AAC config, or AAC frames. All of them pass it to sendTag, which
 * writes the tag header, body and previous-tag size, prefixed by the FLV file header while
 * headerSent is false. A semaphore makes each tag one uninterrupted write, since the video and
 * audio encoder threads call in concurrently. Setting headerSent back to false starts a new stream
 * with a fresh header.
 */
package app.screenrecord

import android.media.MediaFormat

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.Semaphore

/**
 * FLV tag writer of the screen broadcast (H.264 video, AAC audio)
 */
object RtmpPacketizer {

    // Whether the FLV file header has gone out; the first tag of a session is preceded by it
    var headerSent: Boolean = false
    // Time (ms) of the tag being written
    var timestamp: Long = 0
    // Send lock: two encoder threads send
    private val sendLock = Semaphore(1)
    /**
     * Type (1 byte), data size (3), timestamp (3), timestamp extension (1) and stream id (3); the
     * previous-tag size written after the body is this plus the body length.
     */
    private const val tagHeaderLength: Int = 11
    private const val audioTagType: Int = 8
    private const val videoTagType: Int = 9

    /**
     * Video tag with the AVCDecoderConfigurationRecord built from csd-0 (SPS) and csd-1 (PPS).
     */
    fun sendSequenceHeader(timeMs: Long, format: MediaFormat): Boolean {
        // stripStartCode reads a duplicate, so the format's buffers stay unread and the format can
        // be sent again. A missing csd key throws here, and the SPS needs at least four bytes
        // because sps[1] to sps[3] are read below.
        val sps = stripStartCode(format.getByteBuffer("csd-0")!!)
        val pps = stripStartCode(format.getByteBuffer("csd-1")!!)
        val body = ByteArrayOutputStream()
        // Key frame + AVC, AVCPacketType 0, composition time 0
        body.write(byteArrayOf(0x17, 0, 0, 0, 0))
        // Version 1, profile, compatibility, level, 4-byte NALU lengths, one SPS
        body.write(byteArrayOf(1, sps[1], sps[2], sps[3], 0xFF.toByte(), 0xE1.toByte()))
        // SPS length as 16 bits big-endian: the 5-byte SPS 67 42 C0 1E AB gives 0, 5, with 42 C0
        // 1E copied above as profile, compatibility and level.
        body.write(byteArrayOf((sps.size shr 8).toByte(), sps.size.toByte()))
        body.write(sps)
        // One PPS
        body.write(byteArrayOf(1, (pps.size shr 8).toByte(), pps.size.toByte()))
        body.write(pps)
        return sendTag(videoTagType, timeMs, body.toByteArray())
    }

    /**
     * One Annex-B access unit as an AVC NALU tag, each NAL unit prefixed by its 4-byte length.
     */
    fun sendVideoFrame(timeMs: Long, buffer: ByteBuffer): Boolean {
        val body = ByteArrayOutputStream()
        var keyFrame = false
        // Placeholder frame byte 0, AVCPacketType 1 (NALU), composition time 0; the first byte is
        // set below once the NAL types are known.
        body.write(byteArrayOf(0, 1, 0, 0, 0))
        // splitNalUnits reads the buffer's remaining bytes and advances its position; bytes before
        // the first start code are dropped.
        for (nal in splitNalUnits(buffer)) {
            // NAL type 5: IDR slice
            if (nal.isNotEmpty() && (nal[0].toInt() and 0x1F) == 5) {
                keyFrame = true
            }
            // Four length bytes, matching the lengthSizeMinusOne of 3 carried by 0xFF in the
            // sequence header.
            body.write(intBytes(nal.size.toLong(), 4))
            body.write(nal)
        }
        val bodyArr = body.toByteArray()
        // 0x17 is key frame + AVC, 0x27 inter frame + AVC: an SEI 06 followed by an IDR 65 gives
        // 0x17, a lone 41 slice gives 0x27.
        bodyArr[0] = if (keyFrame) 0x17 else 0x27
        return sendTag(videoTagType, timeMs, bodyArr)
    }

    /**
     * Audio tag 0xAF (AAC, 44 kHz, 16 bit, stereo as FLV requires for AAC), AACPacketType 0, the
     * AudioSpecificConfig from csd-0.
     */
    fun sendAacSequenceHeader(timeMs: Long, format: MediaFormat): Boolean {
        // duplicate() keeps the format's csd-0 position; config 11 88 yields the body AF 00 11 88.
        val config = remainingBytes(format.getByteBuffer("csd-0")!!.duplicate())
        return sendTag(audioTagType, timeMs, byteArrayOf(0xAF.toByte(), 0) + config)
    }

    /**
     * Audio tag 0xAF, AACPacketType 1, the raw AAC frame.
     */
    fun sendAudioFrame(timeMs: Long, buffer: ByteBuffer): Boolean {
        // Reads the buffer from its position to its limit, leaving it consumed.
        return sendTag(audioTagType, timeMs, byteArrayOf(0xAF.toByte(), 1) + remainingBytes(buffer))
    }

    /**
     * Writes one whole tag (header, body, previous-tag size), preceded by the file header on the
     * first tag of a session. Returns false when the socket is closed or unconnected, or the
     * write fails; then the socket is closed.
     */
    private fun sendTag(tagType: Int, timeMs: Long, body: ByteArray): Boolean {
        var sent = false
        // Held until after the socket write, so neither a tag's bytes nor the headerSent check
        // interleave with another thread's tag.
        sendLock.acquire()
        // The shared timestamp carries the time into the header bytes below and is set only while
        // the lock is held.
        timestamp = timeMs
        val out = ByteArrayOutputStream()
        // headerSent becomes true only after a successful write, so if the first tag can't be
        // sent, the next one carries the header again.
        if (!headerSent) {
            // 'FLV', version 1, flags (0x04 audio, 0x01 video), header size 9, PreviousTagSize0
            val flags = if (ScreenState.audioSource == "MIC") 0x05 else 0x01
            out.write(byteArrayOf(70, 76, 86, 1, flags.toByte(), 0, 0, 0, 9, 0, 0, 0, 0))
        }
        out.write(tagType)
        out.write(intBytes(body.size.toLong(), 3))
        // 24-bit time, then its upper 8 bits as the extension
        out.write(intBytes(timestamp and 0xFFFFFF, 3))
        // For example, 0x1234567 ms writes 23 45 67 and then the extension 01, which readers place
        // above the 24 bits.
        out.write(((timestamp shr 24) and 0xFF).toInt())
        // Stream id 0
        out.write(intBytes(0, 3))
        out.write(body)
        // PreviousTagSize of this tag: 11 header bytes plus the body, e.g. 15 for the 4-byte AAC
        // config tag.
        out.write(intBytes((tagHeaderLength + body.size).toLong(), 4))
        val tagArr = out.toByteArray()

        if (FlvFileHolder.isDebug) {
            FlvFileHolder.flvOutput.write(tagArr)
        }
        // A null socket also fails this comparison with false, so without a client the tag takes
        // the else branch and false is returned.
        if (ScreenState.socket?.isClosed == false) {
            if (ScreenState.socket?.isConnected == true) {
                try {
                    ScreenState.socket?.getOutputStream()?.write(tagArr)
                    // Set only once the write has returned, so the header keeps going out until
                    // one tag reaches the client.
                    headerSent = true
                    sent = true
                } catch (e: IOException) {
                    // Once the socket is closed, every later sendTag on it returns false without
                    // writing.
                    ScreenState.socket?.close()
                    e.printStackTrace()
                }
            } else {
                print("Tcp Socket is disconnect\n")
            }
        } else {
            print("Tcp Socket is Closed\n")
        }
        sendLock.release()
        return sent
    }

    /**
     * Big-endian bytes of the low [count] bytes of [value]
     */
    private fun intBytes(value: Long, count: Int): ByteArray =
        ByteArray(count) { i -> ((value shr (8 * (count - 1 - i))) and 0xFF).toByte() }

    /**
     * Copies from the position to the limit and advances the position to the limit.
     */
    private fun remainingBytes(buffer: ByteBuffer): ByteArray {
        val arr = ByteArray(buffer.remaining())
        buffer.get(arr)
        return arr
    }

    /**
     * Only the first NAL unit is kept; a buffer with no start code is returned whole.
     */
    private fun stripStartCode(buffer: ByteBuffer): ByteArray = splitNalUnits(buffer.duplicate()).first()

    /**
     * Splits Annex-B data at its 3- or 4-byte start codes into NAL units.
     */
    private fun splitNalUnits(buffer: ByteBuffer): List<ByteArray> {
        // starts[k] is the index just after the k-th start code, ends[k] the index where the k-th
        // start code begins.
        val data = remainingBytes(buffer)
        val starts = ArrayList<Int>()
        val ends = ArrayList<Int>()
        var i = 0
        // Trace for 00 00 00 01 06 05 00 00 01 65 01 02 00: codes are found at i = 1 and i = 6,
        // giving ends 0 and 6 and starts 4 and 9.
        while (i + 2 < data.size) {
            if (data[i].toInt() == 0 && data[i + 1].toInt() == 0 && data[i + 2].toInt() == 1) {
                // A fourth leading zero belongs to the start code, not to the previous unit
                ends.add(if (i > 0 && data[i - 1].toInt() == 0) i - 1 else i)
                starts.add(i + 3)
                i += 3
            } else {
                i++
            }
        }
        if (starts.isEmpty()) {
            return listOf(data)
        }
        // The first end closes the bytes before the first start code, which form no unit, so it is
        // dropped; the data end closes the last unit. In the trace, ends become 6 and 13 and the
        // units are 06 05 and 65 01 02 00.
        ends.removeAt(0)
        ends.add(data.size)
        return starts.indices.map { data.copyOfRange(starts[it], ends[it]) }
    }
}
