/*
 * Stand-in for the Google packages of a device: com.google.android.gms (with a service) and
 * com.google.android.tts installed in Robolectric's package manager, with a speech recognition
 * service and an activity for RecognizerIntent.ACTION_RECOGNIZE_SPEECH. Recognition itself is the
 * host's `say` (Host.say), which gives typed words as the recognizer's result.
 */
package app.screenrecord.host

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import org.robolectric.Shadows.shadowOf

object GoogleServices {
    fun install(context: Context) {
        val packages = shadowOf(context.packageManager)
        for (name in listOf("com.google.android.gms", "com.google.android.tts")) {
            packages.installPackage(PackageInfo().apply {
                packageName = name
                applicationInfo = ApplicationInfo().apply { packageName = name }
            })
        }
        packages.addServiceIfNotPresent(ComponentName("com.google.android.gms", "com.google.android.gms.SpeechService"))
        val recognizer = ComponentName("com.google.android.tts", "com.google.android.tts.RecognitionService")
        packages.addServiceIfNotPresent(recognizer)
        // Only the tts recognizer gets this filter, so resolving
        // RecognitionService.SERVICE_INTERFACE finds it and not the gms service.
        packages.addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val speechActivity = ComponentName("com.google.android.tts", "com.google.android.tts.SpeechActivity")
        packages.addActivityIfNotPresent(speechActivity)
        packages.addIntentFilterForActivity(speechActivity, IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH))
    }
}
