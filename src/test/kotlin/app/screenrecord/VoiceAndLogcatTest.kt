/*
 * Tests voice recognition and logcat copying through Host's method channel. StartVoiceRecognize
 * first checks RECORD_AUDIO: a permission refused earlier, or denied in the request, answers with
 * a RECORD_AUDIO error. A granted one starts a SpeechRecognizer, whose result or error completes
 * the pending answer. Recognition is reported available only after GoogleServices.install, and
 * startLogcatBG copies output into a file until stopLogcatBG.
 */
package app.screenrecord

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.speech.SpeechRecognizer
import android.util.Log
import app.screenrecord.host.GoogleServices
import app.screenrecord.host.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VoiceAndLogcatTest {

    @Test
    fun recognizesAfterAskingForTheMicrophone() {
        val host = Host()
        // Without this, IsVoiceRecognizeAvailable answers false, as the third test shows.
        GoogleServices.install(host.activity)
        assertEquals(true, host.call("IsVoiceRecognizeAvailable").value)
        val answer = host.call("StartVoiceRecognize", mapOf("Language" to "en-US"))
        // Runs the pending main-thread work, which makes the permission request visible.
        host.step()
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(host.activity).lastRequestedPermission.requestedPermissions)
        // The answer stays open until a result or an error arrives.
        assertFalse(answer.done)
        host.say("hello there")
        assertEquals("hello there", answer.value)
        assertEquals(true, host.call("StopVoiceRecognize").value)
        // StopVoiceRecognize destroys the recognizer it started.
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed)
    }

    @Test
    fun answersAnErrorWhenTheMicrophoneIsRefusedOrRecognitionFails() {
        val host = Host()
        GoogleServices.install(host.activity)
        val start = mapOf("Language" to "en-US")
        // Refused earlier: no request is shown
        shadowOf(host.activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        // Answered at once with the permission error, without starting a request.
        assertEquals("RECORD_AUDIO: RECORD_AUDIO permission denied", host.call("StartVoiceRecognize", start).error)
        // The user refuses the request
        shadowOf(host.activity.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false)
        val refused = host.call("StartVoiceRecognize", start)
        // Lets the permission request start its activity.
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(host.activity).nextStartedActivityForResult
        // The request's result reports RECORD_AUDIO as denied.
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(Manifest.permission.RECORD_AUDIO))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED)))
        // Only then is the pending answer completed with the error.
        assertEquals("RECORD_AUDIO: RECORD_AUDIO permission denied", refused.error)
        // Allowed, but nothing is recognized
        val unmatched = host.call("StartVoiceRecognize", start)
        host.step()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        // The recognizer's error code, here ERROR_NO_MATCH, appears in the message.
        assertEquals("SpeechRecognizer: SpeechRecognizer error ${SpeechRecognizer.ERROR_NO_MATCH}", unmatched.error)
    }

    @Test
    fun voiceIsUnavailableWithoutGooglePackages() {
        // A fresh Host without GoogleServices reports recognition as unavailable.
        assertEquals(false, Host().call("IsVoiceRecognizeAvailable").value)
    }

    @Test
    fun copiesLogcatIntoTheFileUntilStopped() {
        val host = Host()
        val file = File.createTempFile("logcat", ".txt").apply { deleteOnExit() }
        assertEquals(true, host.call("startLogcatBG", mapOf("Filepath" to file.path)).value)
        // Both standard output and android.util.Log must reach the file.
        println("printed-between")
        Log.i("VoiceAndLogcatTest", "logged-between")
        val end = System.currentTimeMillis() + 10000
        // Polls the file for up to 10 s, since the copying runs on a background thread.
        while (!file.readText().contains("logged-between") && System.currentTimeMillis() < end) {
            Thread.sleep(50)
        }
        // The file is read for the final check only after stopLogcatBG has answered.
        assertEquals(true, host.call("stopLogcatBG").value)
        val copied = file.readText()
        assertTrue(copied, copied.contains("printed-between") && copied.contains("logged-between"))
    }
}
