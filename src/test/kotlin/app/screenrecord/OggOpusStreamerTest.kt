/*
 * Checks the Ogg Opus pages that OggOpusStreamer writes to ScreenState.socket, read back from a
 * loopback client by readOggPage, which also verifies each page's CRC. Each session starts with
 * sendOpusHeaders, which must reset the page numbering. Concurrent senders must get sequence
 * numbers in the order their pages reach the socket.
 */
package app.screenrecord

import android.media.MediaFormat
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class OggOpusStreamerTest {

    @After
    fun tearDown() {
        // Closing and clearing the socket keeps one test's connection from reaching the next.
        ScreenState.socket?.close()
        ScreenState.socket = null
    }

    @Test
    fun pagesCarryOggChecksumsGranulesAndRestartPerSession() {
        val client = connectLoopbackClient()
        val input = DataInputStream(client.getInputStream())
        val format = MediaFormat.createAudioFormat("audio/opus", 48000, 1)
        val audio = ByteArray(510) { it.toByte() }
        for (session in 1..2) {
            // Starts the stream again, so the second session's pages must number from 0 once more.
            OggOpusStreamer.sendOpusHeaders(0, format)
            OggOpusStreamer.sendAudioData(20, ByteBuffer.wrap(audio))
            // A 3-byte packet at 1000 ms; the wrap covers only the first three bytes.
            OggOpusStreamer.sendAudioData(1000, ByteBuffer.wrap(audio, 0, 3))
            val pages = List(4) { readOggPage(input) }
            assertEquals(listOf(0, 1, 2, 3), pages.map { it.sequence })
            // 2 is the beginning-of-stream flag, set on the OpusHead page alone.
            assertEquals(listOf(2, 0, 0, 0), pages.map { it.flags })
            // The granule is the time in ms times 48 (48 kHz samples): 20 ms gives 960 and 1000 ms
            // gives 48000, while the header pages carry 0.
            assertEquals(listOf(0L, 0L, 20L * 48, 1000L * 48), pages.map { it.granule })
            assertEquals("OpusHead", String(pages[0].payload, 0, 8))
            // OpusHead layout: channel count at byte 9, little-endian input sample rate at byte
            // 12.
            assertEquals(1, pages[0].payload[9].toInt())
            assertEquals(48000, ByteBuffer.wrap(pages[0].payload).order(ByteOrder.LITTLE_ENDIAN).getInt(12))
            assertEquals("OpusTags", String(pages[1].payload, 0, 8))
            assertArrayEquals(audio, pages[2].payload)
            // Two whole segments: a 0 lacing value ends the packet
            assertArrayEquals(byteArrayOf(-1, -1, 0), pages[2].lacing)
        }
        client.close()
    }

    @Test
    fun concurrentSendersGetPageNumbersInSendOrder() {
        val client = connectLoopbackClient()
        val input = DataInputStream(client.getInputStream())
        OggOpusStreamer.sendOpusHeaders(0, MediaFormat.createAudioFormat("audio/opus", 48000, 1))
        // 1000 audio pages from two threads plus the two header pages make the 1002 pages read
        // below.
        val senders = List(2) { thread { repeat(500) { OggOpusStreamer.sendAudioData(20, ByteBuffer.wrap(ByteArray(100))) } } }
        // Pages are read while the senders still run, so the socket buffers don't fill and block
        // them.
        val sequences = List(1002) { readOggPage(input).sequence }
        senders.forEach { it.join() }
        // the first page out of order, if any
        assertEquals(null, sequences.withIndex().firstOrNull { (index, sequence) -> index != sequence })
        client.close()
    }
}
