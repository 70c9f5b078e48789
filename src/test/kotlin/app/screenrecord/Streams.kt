/*
 * Test helpers shared by the stream tests: they connect a client, either straight to
 * ScreenState.socket or over HTTP to the plug-in's port 8080, and parse what arrives. readFlv and
 * readOggPage check each format's framing as they read: FLV sizes, stream id and previous-tag
 * sizes; the Ogg capture pattern, lacing and CRC. A test's own assertions then only look at the
 * returned tags and pages.
 */
package app.screenrecord

import app.screenrecord.host.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/** Connects a loopback client and makes the server side ScreenState.socket. */
fun connectLoopbackClient(): Socket {
    // Port 0 picks a free port; the listener is closed when use ends, but the accepted socket
    // stays open.
    ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
        val client = Socket(InetAddress.getLoopbackAddress(), server.localPort)
        // accept returns at once because the client has already connected into the backlog of 1.
        ScreenState.socket = server.accept()
        return client
    }
}

/** A client's GET on 127.0.0.1:8080, keeping what it receives; the host steps meanwhile. */
class HttpClient(host: Host) {
    val socket: Socket = run {
        var connected: Socket? = null
        val end = System.currentTimeMillis() + 10000
        // The server thread may not be listening yet, so refused connects are retried after 50 ms
        // of host steps, for up to 10 s.
        while (connected == null) {
            assertTrue("nothing listens on 8080", System.currentTimeMillis() < end)
            connected = try {
                Socket(InetAddress.getLoopbackAddress(), 8080)
            } catch (e: IOException) {
                host.stepFor(50)
                null
            }
        }
        connected
    }
    private val received = ByteArrayOutputStream()
    /**
     * Started before init sends the request, so the response is collected as it arrives; copyTo
     * ends when the server closes the connection.
     */
    private val reader = thread {
        try {
            socket.getInputStream().copyTo(received)
        } catch (e: IOException) {
            // closed by the test
        }
    }

    init {
        socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".toByteArray())
    }

    /** Steps the host until [count] bytes have come, or 10 s have passed. */
    fun awaitBytes(host: Host, count: Int) {
        val end = System.currentTimeMillis() + 10000
        // received.size() is read while the reader thread writes; ByteArrayOutputStream's methods
        // are synchronized.
        while (received.size() < count && System.currentTimeMillis() < end) host.stepFor(20)
    }

    /** Once the server has closed the connection: the HTTP header checked, the body. */
    fun body(): DataInputStream {
        // Waits up to 5 s for the end of the stream; after a timeout, whatever has arrived is
        // used.
        reader.join(5000)
        val all = received.toByteArray()
        // ISO-8859-1 maps each byte to one char, so the string index equals the byte offset; +4
        // skips the blank line.
        val end = String(all, Charsets.ISO_8859_1).indexOf("\r\n\r\n") + 4
        val header = String(all, 0, end)
        assertTrue(header, header.startsWith("HTTP/1.1 200 OK\r\n") && header.contains("Content-Type: video/x-flv"))
        // The body starts right after the header's blank line.
        return DataInputStream(ByteArrayInputStream(all, end, all.size - end))
    }
}

class FlvTag(val type: Int, val time: Long, val body: ByteArray)

/** Reads the FLV header with [flags], then whole tags until the stream ends, checking sizes. */
fun readFlv(input: DataInputStream, flags: Int): List<FlvTag> {
    val header = ByteArray(9).also { input.readFully(it) }
    assertArrayEquals(byteArrayOf('F'.code.toByte(), 'L'.code.toByte(), 'V'.code.toByte(), 1, flags.toByte(), 0, 0, 0, 9), header)
    /**
     * PreviousTagSize0 must be 0.
     */
    assertEquals(0, input.readInt())
    val tags = ArrayList<FlvTag>()
    try {
        while (true) {
            val type = input.readUnsignedByte()
            // A 24-bit big-endian value from a 16-bit and an 8-bit read: 00 00 04 gives 4.
            val size = (input.readUnsignedShort() shl 8) or input.readUnsignedByte()
            // The lower 24 bits, then the extension byte as bits 24 to 31: 23 45 67 01 gives
            // 0x1234567.
            val time = ((input.readUnsignedShort() shl 8) or input.readUnsignedByte()).toLong() or
                (input.readUnsignedByte().toLong() shl 24)
            // The stream id must be 0.
            assertEquals(0, (input.readUnsignedShort() shl 8) or input.readUnsignedByte())
            val body = ByteArray(size).also { input.readFully(it) }
            // PreviousTagSize must equal 11 header bytes plus the body.
            assertEquals(11 + size, input.readInt())
            tags.add(FlvTag(type, time, body))
        }
    } catch (e: EOFException) {
        // End of stream anywhere, even inside a tag, ends the list, so a partly received last tag
        // is not returned.
        return tags
    }
}

class OggPage(val flags: Int, val granule: Long, val sequence: Int, val lacing: ByteArray, val payload: ByteArray)

// Ogg's CRC, table-driven
private val oggCrcTable = IntArray(256) { i ->
    var r = i shl 24
    /**
     * CRC-32 with polynomial 0x04C11DB7, MSB first: r < 0 tests bit 31 before the shift drops it.
     */
    repeat(8) { r = if (r < 0) (r shl 1) xor 0x04C11DB7 else r shl 1 }
    r
}

/** Reads one page and checks its checksum against Ogg's CRC of the page, field zeroed. */
fun readOggPage(input: DataInputStream): OggPage {
    val header = ByteArray(27).also { input.readFully(it) }
    assertEquals("OggS", String(header, 0, 4))
    // Byte 26 is the segment count, and the lacing table has that many bytes.
    val lacing = ByteArray(header[26].toInt() and 0xFF).also { input.readFully(it) }
    // The payload length is the sum of the lacing values: FF FF 00 gives 510.
    val payload = ByteArray(lacing.sumOf { it.toInt() and 0xFF }).also { input.readFully(it) }
    val fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
    val checksum = fields.getInt(22)
    // The checksum is computed with its own field zeroed, a start value of 0 and no final xor.
    fields.putInt(22, 0)
    var crc = 0
    for (b in header + lacing + payload) {
        crc = (crc shl 8) xor oggCrcTable[(crc ushr 24) xor (b.toInt() and 0xFF)]
    }
    assertEquals(crc, checksum)
    // Header type at byte 5, granule position at 6 and page sequence at 18, all little-endian.
    return OggPage(header[5].toInt(), fields.getLong(6), fields.getInt(18), lacing, payload)
}
