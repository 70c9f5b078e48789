/*
 * Feeds RtmpPacketizer hand-made codec configs and frames, then parses what reaches a loopback
 * client with readFlv. It checks the header flags, tag types, times (including the 24-bit
 * extension) and exact tag bodies. tearDown resets the shared socket, audioSource and headerSent,
 * so each test starts a new FLV stream with its own header.
 */
package app.screenrecord

import android.media.MediaFormat
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class RtmpPacketizerTest {

    /**
     * Lets byte values above 0x7F, such as 0xC0, be written as plain ints.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @After
    fun tearDown() {
        ScreenState.socket?.close()
        ScreenState.socket = null
        ScreenState.audioSource = ""
        // Without this reset, the next test's first tag would go out without the FLV header.
        RtmpPacketizer.headerSent = false
    }

    @Test
    fun writesFlvThatAClientParses() {
        val client = connectLoopbackClient()
        // "MIC" makes the file header flags 0x05, audio plus video.
        ScreenState.audioSource = "MIC"
        val video = MediaFormat.createVideoFormat("video/avc", 320, 240)
        video.setByteBuffer("csd-0", ByteBuffer.wrap(bytes(0, 0, 0, 1, 0x67, 0x42, 0xC0, 0x1E, 0xAB)))
        video.setByteBuffer("csd-1", ByteBuffer.wrap(bytes(0, 0, 1, 0x68, 0xCE, 0x3C, 0x80)))
        val audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1)
        audio.setByteBuffer("csd-0", ByteBuffer.wrap(bytes(0x11, 0x88)))

        assertTrue(RtmpPacketizer.sendSequenceHeader(0, video))
        // An IDR slice after an SEI unit, then a non-IDR slice at a time past 24 bits
        assertTrue(RtmpPacketizer.sendVideoFrame(40, ByteBuffer.wrap(bytes(0, 0, 0, 1, 0x06, 5, 0, 0, 1, 0x65, 1, 2, 0))))
        assertTrue(RtmpPacketizer.sendVideoFrame(0x1234567, ByteBuffer.wrap(bytes(0, 0, 0, 1, 0x41, 9))))
        assertTrue(RtmpPacketizer.sendAacSequenceHeader(0, audio))
        assertTrue(RtmpPacketizer.sendAudioFrame(21, ByteBuffer.wrap(bytes(0x21, 0x10))))
        // Closing the server side ends the client's stream, so readFlv stops at EOF after the five
        // tags.
        ScreenState.socket?.close()

        val tags = readFlv(DataInputStream(client.getInputStream()), 0x05)
        assertEquals(listOf(9, 9, 9, 8, 8), tags.map { it.type })
        assertEquals(listOf(0L, 40L, 0x1234567L, 0L, 21L), tags.map { it.time })
        // Record trace: 0x17 0 0 0 0, version 1, profile 42, compatibility C0 and level 1E from
        // the SPS, FF E1, length 0 5, the SPS without its 4-byte start code, then one PPS of
        // length 0 4 without its 3-byte start code.
        assertArrayEquals(bytes(0x17, 0, 0, 0, 0, 1, 0x42, 0xC0, 0x1E, 0xFF, 0xE1, 0, 5, 0x67, 0x42, 0xC0, 0x1E, 0xAB,
            1, 0, 4, 0x68, 0xCE, 0x3C, 0x80), tags[0].body)
        // The SEI (2 bytes) and the IDR slice (4 bytes) each get a 4-byte length, and the IDR
        // makes the first byte 0x17.
        assertArrayEquals(bytes(0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x06, 5, 0, 0, 0, 4, 0x65, 1, 2, 0), tags[1].body)
        assertArrayEquals(bytes(0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x41, 9), tags[2].body)
        assertArrayEquals(bytes(0xAF, 0, 0x11, 0x88), tags[3].body)
        assertArrayEquals(bytes(0xAF, 1, 0x21, 0x10), tags[4].body)
        client.close()
    }

    @Test
    fun videoOnlyHeaderAndClosedSocket() {
        val client = connectLoopbackClient()
        // The first tag of the session gets the file header even though it is audio, with flags
        // 0x01 because audioSource is empty.
        assertTrue(RtmpPacketizer.sendAudioFrame(0, ByteBuffer.wrap(bytes(1))))
        ScreenState.socket?.close()
        // Exactly one tag is parsed after a header with flags 0x01.
        assertEquals(1, readFlv(DataInputStream(client.getInputStream()), 0x01).size)
        // The socket is closed now: the tag is not taken
        assertFalse(RtmpPacketizer.sendAudioFrame(10, ByteBuffer.wrap(bytes(1))))
        client.close()
    }
}
