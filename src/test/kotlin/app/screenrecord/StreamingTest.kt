/*
 * Runs whole sessions through Host: StartBroadCast/StopBroadCast and StartMicRecord/StopMicRecord,
 * with the screen read from the screen.h264 resource and the microphone from a PCM file, both
 * named by system properties. An HttpClient connects to port 8080, and the body it receives is
 * parsed as FLV or Ogg. Because ScreenState and the recorder threads are process-wide, tearDown
 * stops both modes and steps the host, so nothing carries over into the next test.
 */
package app.screenrecord

import android.app.Service
import app.screenrecord.host.Encoders
import app.screenrecord.host.Host
import app.screenrecord.host.Microphone
import app.screenrecord.host.Screen
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.rentatra.flutter_screen_recording.ScreenRecorder
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class StreamingTest {
    /**
     * One second of a 48 kHz 16-bit mono sine at amplitude 8000, little-endian: 48000 samples,
     * 96000 bytes.
     */
    private val pcm = ByteBuffer.allocate(48000 * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
        for (i in 0 until 48000) putShort((8000 * sin(i * 0.05)).toInt().toShort())
    }.array()
    private lateinit var host: Host

    @Before
    fun setUp() {
        val mic = File.createTempFile("mic", ".pcm").apply { deleteOnExit() }
        mic.writeBytes(pcm)
        // Both file paths are set as system properties before Encoders and Microphone are
        // installed.
        System.setProperty("screenrecord.mic", mic.path)
        System.setProperty("screenrecord.screen", File(javaClass.getResource("/screen.h264")!!.toURI()).path)
        Encoders.install()
        Microphone.install()
        // Resets the audio source, which an earlier test may have left at "MIC".
        ScreenState.audioSource = ""
        host = Host()
    }

    @After
    fun tearDown() {
        // Both stops are called even when a test already stopped; the 100 ms of steps let the
        // threads end.
        host.call("StopBroadCast")
        host.call("StopMicRecord")
        host.stepFor(100)
    }

    /**
     * Returns only after the server has closed the connection, so body() sees the whole stream;
     * bytes is how much to wait for before stopping.
     */
    private fun broadcast(arguments: Map<String, Any>, flags: Int, bytes: Int): List<FlvTag> {
        assertEquals(true, host.call("StartBroadCast", arguments).value)
        val client = HttpClient(host)
        client.awaitBytes(host, bytes)
        // Keeps the session running a little past the wanted byte count.
        host.stepFor(300)
        assertEquals(true, host.call("StopBroadCast").value)
        // Gives the stop time to end the threads and close the connection before the body is read.
        host.stepFor(100)
        return readFlv(client.body(), flags)
    }

    @Test
    fun broadcastsTheScreenAndMicrophoneAsFlv() {
        val screen = Screen.file().readBytes()
        // The whole screen file and a microphone read
        val tags = broadcast(mapOf("AudioSource" to "MIC", "DisplayWidth" to 320, "DisplayHeight" to 240), 0x05, screen.size + 25000)
        val units = Screen.nalUnits(screen)
        val video = tags.filter { it.type == 9 }
        // The AVC record holds the screen stream's SPS and PPS
        val sps = units.first { (it[0].toInt() and 0x1F) == 7 }
        // Offset 13 is where the SPS bytes start: the 5-byte tag prefix, 6 config bytes and the
        // 2-byte SPS length.
        assertArrayEquals(sps, video[0].body.copyOfRange(13, 13 + sps.size))
        // One tag per access unit, plus the sequence-header tag at video[0].
        assertEquals(Screen.accessUnits(screen).size, video.size - 1)
        // The first frame after the sequence header is a key frame.
        assertEquals(0x17, video[1].body[0].toInt())
        val audio = tags.filter { it.type == 8 }
        // The first audio tag is the AAC sequence header with config 11 88.
        assertArrayEquals(byteArrayOf(0xAF.toByte(), 0, 0x11, 0x88.toByte()), audio[0].body)
        assertTrue(audio.size > 1)
        // DisplayHeight 240 was stored in ScreenState.
        assertEquals(240, ScreenState.height)
        // Stopped: the service is destroyed and the port is free again
        assertTrue(host.services.isEmpty())
        // bind succeeds only if the stopped server has released 8080, and use closes the probe
        // socket again.
        ServerSocket().use { it.reuseAddress = true; it.bind(InetSocketAddress(8080)) }
        // Empty arguments still give flags 0x05, because audioSource keeps "MIC" from the first
        // start.
        val again = broadcast(emptyMap(), 0x05, 2000)
        assertEquals(9, again[0].type)
    }

    @Test
    fun broadcastsVideoOnlyWithoutAudioSource() {
        // Waits for as many bytes as the screen file holds; with audioSource cleared in setUp, the
        // header flags are 0x01 and every tag is video.
        val tags = broadcast(emptyMap(), 0x01, Screen.file().length().toInt())
        assertTrue(tags.isNotEmpty() && tags.all { it.type == 9 })
    }

    @Test
    fun streamsTheMicrophoneAsOggOpusInEachSession() {
        for (session in 1..2) {
            assertEquals(true, host.call("StartMicRecord", mapOf("MicAudioCodec" to "opus")).value)
            val client = HttpClient(host)
            client.awaitBytes(host, 50000)
            assertEquals(true, host.call("StopMicRecord").value)
            host.stepFor(100)
            val input = client.body()
            val head = readOggPage(input)
            // Sequence 0 with the beginning-of-stream flag in both sessions: numbering restarts on
            // each StartMicRecord.
            assertEquals(listOf(0, 2), listOf(head.sequence, head.flags))
            assertEquals("OpusHead", String(head.payload, 0, 8))
            assertEquals(1, head.payload[9].toInt())
            assertEquals(48000, ByteBuffer.wrap(head.payload).order(ByteOrder.LITTLE_ENDIAN).getInt(12))
            assertEquals("OpusTags", String(readOggPage(input).payload, 0, 8))
            // The encoder passes the microphone's PCM through: the pages carry it in order
            val data = readOggPage(input).payload + readOggPage(input).payload
            // Compares the two pages against the start of pcm, for as many bytes as they hold.
            assertArrayEquals(pcm.copyOf(data.size), data)
        }
    }

    @Test
    fun aClosedClientStopsTheRecordersAndANewBroadcastWorks() {
        assertEquals(true, host.call("StartBroadCast", mapOf("AudioSource" to "MIC")).value)
        val client = HttpClient(host)
        client.awaitBytes(host, 100)
        // Closing the client makes the server's writes fail, which must end the HTTP and recorder
        // threads without a stop call.
        client.socket.close()
        val end = System.currentTimeMillis() + 5000
        // Steps the host for up to 5 s until both recorder threads have ended.
        while ((ScreenState.videoRecordThread!!.isAlive || ScreenState.audioRecordThread!!.isAlive) && System.currentTimeMillis() < end) host.stepFor(20)
        assertFalse(ScreenState.httpThread!!.isAlive)
        assertFalse(ScreenState.videoRecordThread!!.isAlive)
        assertFalse(ScreenState.audioRecordThread!!.isAlive)
        // Stopping after the threads ended on their own still answers true, and the next broadcast
        // starts normally.
        assertEquals(true, host.call("StopBroadCast").value)
        assertTrue(broadcast(emptyMap(), 0x05, 2000).isNotEmpty())
    }

    @Test
    fun aServiceRestartedWithNoIntentRecordsNothing() {
        val service = Robolectric.buildService(ScreenRecorder::class.java).create()
        // A null intent, as on a sticky restart, must return START_STICKY and record nothing.
        assertEquals(Service.START_STICKY, (service.get() as Service).onStartCommand(null, 0, 2))
        service.destroy()
    }

    @Test
    fun repeatedStartAndIdleStopOnlyAnswerTrue() {
        // A stop while idle answers true.
        assertEquals(true, host.call("StopBroadCast").value)
        assertEquals(true, host.call("StartBroadCast").value)
        val server = ScreenState.httpThread
        // Only this device's apps can connect
        assertTrue(server!!.serverSocket!!.inetAddress.isLoopbackAddress)
        assertEquals(true, host.call("StartBroadCast").value)
        // A second start while running keeps the same server thread instead of starting another.
        assertSame(server, ScreenState.httpThread)
    }
}
