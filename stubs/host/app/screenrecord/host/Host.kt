/*
 * Stand-in for the Flutter host (engine and app) that loads the plug-in, run under Robolectric,
 * which is the Android host here. It builds the app's activity, implements the Registrar and the
 * messenger's routing, and does the Android system's part that Robolectric leaves to its caller:
 * the user taps Allow on the screen-capture consent and on permission requests, and services the
 * plug-in starts or stops are created or destroyed. Used by the start (FlutterHost) and the tests.
 */
package app.screenrecord.host

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import app.screenrecord.ScreenRecordingPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The Flutter app's activity: hands activity and permission results to the plug-in's listeners. */
class HostActivity : Activity() {
    val resultListeners = ArrayList<PluginRegistry.ActivityResultListener>()
    val permissionListeners = ArrayList<PluginRegistry.RequestPermissionsResultListener>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // any stops at the first listener that returns true, so later listeners never see a result
        // that is already handled.
        resultListeners.any { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        permissionListeners.any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }
}

class HostRegistrar(private val activity: HostActivity) : PluginRegistry.Registrar, BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    override fun setMessageHandler(name: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(name) else handlers[name] = handler
    }

    /** Hands [call] to the handler set for [channel]; with none, as Flutter, notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    override fun messenger(): BinaryMessenger = this
    override fun activity(): Activity = activity
    override fun context(): Context = activity
    override fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) =
        apply { activity.resultListeners.add(listener) }
    override fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) =
        apply { activity.permissionListeners.add(listener) }
}

/** One answer on the channel: a value, an error's code and message, or notImplemented. */
class Answer(private val onAnswer: (Answer) -> Unit = {}) : MethodChannel.Result {
    @Volatile var done = false
    @Volatile var value: Any? = null
    @Volatile var error: String? = null
    @Volatile var notImplemented = false

    override fun success(result: Any?) {
        value = result
        // done is set after value, so a thread that sees done true also sees the value.
        done = true
        onAnswer(this)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        error = "$errorCode: $errorMessage"
        done = true
        onAnswer(this)
    }

    override fun notImplemented() {
        notImplemented = true
        done = true
        onAnswer(this)
    }

    override fun toString() = if (notImplemented) "notImplemented" else error?.let { "error $it" } ?: value.toString()
}

class Host {
    val activity: HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    val registrar = HostRegistrar(activity)
    /** The running services, by class name. */
    val services = HashMap<String, ServiceController<out Service>>()

    init {
        DeviceLog.attach()
        ScreenRecordingPlugin.registerWith(registrar)
    }

    /** Calls [method] on the plug-in's channel; the answer fills in when it comes. */
    fun call(method: String, arguments: Map<String, Any>? = null, onAnswer: (Answer) -> Unit = {}): Answer {
        val answer = Answer(onAnswer)
        registrar.send("flutter_screen_recording", MethodCall(method, arguments), answer)
        return answer
    }

    /** Runs the main looper and the system's part once. */
    fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        // Each step pops at most one activity request, one started service and one stopped
        // service; any others wait for later steps.
        val shadow = shadowOf(activity)
        // The user taps Allow on the screen-capture consent or a permission request
        shadow.nextStartedActivityForResult?.let { request ->
            var data = Screen.consentData()
            // A permission request gets all its names granted, with PERMISSION_GRANTED for each;
            // any other request gets the consent data.
            if (request.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                val names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                shadowOf(activity.application).grantPermissions(*names)
                data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
            }
            shadow.receiveResult(request.intent, Activity.RESULT_OK, data)
        }
        shadow.nextStartedService?.let { intent ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Service>
            services[type.name] = Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
        shadow.nextStoppedService?.let { intent -> services.remove(intent.component!!.className)?.destroy() }
        // Idled again so that callbacks posted by the delivered result or by service creation run
        // within this step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Steps for [ms] milliseconds. */
    fun stepFor(ms: Long) = await(Answer(), ms)

    /** Steps until [answer] has come or [timeoutMs] has passed. */
    fun await(answer: Answer, timeoutMs: Long = 5000): Answer {
        val end = System.currentTimeMillis() + timeoutMs
        // On timeout the answer returns with done still false; stepFor passes a fresh Answer, so
        // it always runs the full time.
        while (!answer.done && System.currentTimeMillis() < end) {
            step()
            Thread.sleep(10)
        }
        return answer
    }

    /** The speech service: [words] become the recognizer's result. */
    fun say(words: String) {
        // The words are dropped when no recognizer has been created yet.
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: return
        shadowOf(recognizer).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words))
        })
    }

}
