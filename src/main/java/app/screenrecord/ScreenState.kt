/*
 * Process-wide state shared by the plug-in, the ScreenRecorder service and the packetizers: the
 * worker threads, the one client socket, capture settings and fixed codec constants. The fields
 * are plain vars read from several threads; RtmpPacketizer reads socket and audioSource while
 * holding its own lock.
 */
package app.screenrecord

import android.media.projection.MediaProjectionManager
import com.rentatra.flutter_screen_recording.ScreenRecorder
import io.flutter.plugin.common.PluginRegistry
import java.net.Socket

/**
 * State shared by the plug-in and the ScreenRecorder service.
 */
object ScreenState {

    /**
     * lateinit: reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var serviceRegister: PluginRegistry.Registrar
    // Request code of the screen-capture consent
    const val requestCodeScreenCapture: Int = 1000
    // Request code of the RECORD_AUDIO permission and the speech result
    const val requestCodeSpeech: Int = 1001
    var projectionManager: MediaProjectionManager? = null

    var httpThread: ScreenRecordingPlugin.HttpServerThread? = null
    var logcatBGThread: ScreenRecordingPlugin.LogcatWriter? = null
    var videoRecordThread: ScreenRecorder.VideoThread? = null
    var audioRecordThread: ScreenRecorder.AudioEncoderThread? = null
    var audioMicThread: ScreenRecorder.MicSampleThread? = null
    // The one HTTP client the stream is written to
    var socket: Socket? = null

    /**
     * 0: screen broadcast (FLV); 1: microphone only (Ogg Opus).
     */
    var recordMode: Int = 0
    private var recording = false
    /**
     * recording can be reached only through these two accessors.
     */
    fun isRecording(): Boolean = recording
    fun setRecording(value: Boolean) {
        recording = value
    }

    // Only "MIC" adds audio to the broadcast
    var audioSource: String = ""
    /**
     * Defaults until a broadcast starts with DisplayWidth/DisplayHeight; StreamingTest sees height
     * become 240.
     */
    var width: Int = 720
    var height: Int = 1280
    /**
     * The screen density, passed to createVirtualDisplay.
     */
    var densityDpi: Int = 160
    fun setDensity(dpi: Int) {
        densityDpi = dpi
    }
    // Live and total virtual-display counts
    var virtualDisplayCount: Int = 0
    var totalVirtualDisplayCount: Int = 0

    /**
     * Microphone PCM: 48 kHz, one channel, 16 bits, which is 96000 bytes per second.
     */
    const val sampleRate: Int = 48000
    const val channelCount: Int = 1
    const val bitsPerSample: Int = 16
    const val audioBitRate: Int = 64000

    const val videoMime: String = "video/avc"
    const val audioMime: String = "audio/mp4a-latm"
    const val opusMime: String = "audio/opus"
    const val logTag: String = "ScreenRecorder"
}
