/*
 * Stand-in for the Flutter plug-in API (io.flutter.plugin.common), which no registry serves.
 * It holds only the members the plug-in calls, plus BinaryMessenger.setMessageHandler, through
 * which a host hands a call to the handler set for a channel name. No Flutter engine is behind it.
 */
package io.flutter.plugin.common

import android.app.Activity
import android.content.Context
import android.content.Intent

interface BinaryMessenger {
    /** Keeps [handler] for calls on channel [name]; null removes it. */
    fun setMessageHandler(name: String, handler: MethodChannel.MethodCallHandler?)
}

/**
 * argument gives null when the arguments are neither null nor a map, where Flutter's MethodCall
 * throws ClassCastException.
 */
class MethodCall(val method: String, val arguments: Any?) {
    /** The value under [key] when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    /**
     * Unlike Flutter, the handler goes to the messenger unwrapped, with no message codec.
     */
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)
}

interface PluginRegistry {
    interface Registrar {
        fun messenger(): BinaryMessenger
        fun activity(): Activity?
        fun context(): Context
        fun addActivityResultListener(listener: ActivityResultListener): Registrar
        fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener): Registrar
    }

    interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }

    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }
}
