/*
 * Drives the plug-in's method channel through Host and checks the answers to calls that need no
 * capture: the platform version, an unknown method, an idle logcat stop, and stopRecordScreen with
 * and without a video thread.
 */
package app.screenrecord

import app.screenrecord.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenRecordingPluginTest {

    @Test
    fun answersPlainMethodsThroughTheChannel() {
        val host = Host()
        assertEquals("Android ${android.os.Build.VERSION.RELEASE}", host.call("getPlatformVersion").value)
        // A name the channel doesn't know is answered as not implemented rather than as an error.
        assertTrue(host.call("noSuchMethod").notImplemented)
        // Nothing started: answers true and throws nothing
        assertEquals(true, host.call("stopLogcatBG").value)
    }

    @Test
    fun stopRecordScreenAnswersThePathOnlyWhileAVideoThreadExists() {
        val host = Host()
        assertEquals(true, host.call("startRecordScreen").value)
        ScreenState.videoRecordThread = null
        // With no video thread, the answer is an empty string.
        assertEquals("", host.call("stopRecordScreen").value)
        ScreenState.videoRecordThread = com.rentatra.flutter_screen_recording.ScreenRecorder().VideoThread()
        try {
            assertTrue((host.call("stopRecordScreen").value as String).endsWith(".mp4"))
        } finally {
            // Cleared in finally so that ScreenState, which all tests share, holds no thread for
            // the next one.
            ScreenState.videoRecordThread = null
        }
    }
}
