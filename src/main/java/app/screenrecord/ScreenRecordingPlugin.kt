/*
 * Bridges a Flutter method channel to Android screen streaming, speech recognition and logcat
 * capture, sharing state through ScreenState. StartBroadCast or StartMicRecord starts a loopback
 * server thread that waits for one client. When a client connects, the thread sends streaming HTTP
 * headers, publishes the socket in ScreenState and asks for screen-capture consent.
 * onActivityResult then starts the ScreenRecorder foreground service with that consent. Voice
 * recognition parks the caller's Result in pendingResult until a recognizer, permission or
 * activity callback answers it exactly once. The Stop calls tear everything down in reverse order.
 */
package app.screenrecord

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.DisplayMetrics
import android.view.WindowManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.rentatra.flutter_screen_recording.ScreenRecorder

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

import java.io.BufferedReader
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * One instance serves as channel handler, activity-result listener and permission listener, so
 * pendingResult, language and serviceIntent are shared across those callbacks.
 */
class ScreenRecordingPlugin(val registrar: PluginRegistry.Registrar) : MethodCallHandler, PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {

    /**
     * Ends with a separator, so stopRecordScreen can append fileName and ".mp4" directly.
     */
    private var outputDir: String = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator
    private var fileName: String = ""
    /**
     * Kept so the Stop calls can stop the same ScreenRecorder service that onActivityResult
     * started; nulled after stopping.
     */
    private var serviceIntent: Intent? = null
    private var speechRecognizer: SpeechRecognizer? = null
    /**
     * Result of the pending StartVoiceRecognize call. Whichever path finishes first answers it:
     * recognizer result, recognizer error, permission denial or activity result. Each then nulls
     * it so it is never answered twice.
     */
    private var pendingResult: Result? = null
    /**
     * Stored because onRequestPermissionsResult has no access to the original call's arguments.
     */
    private var language: String? = null;
    /**
     * The LogcatWriter thread reads this and logPath, so startLogcat sets both before starting it.
     */
    private var logcatProcess: Process? = null
    private var logPath: String? = null

    /**
     * Copies the logcat process's output line by line into logPath. The file is opened in
     * overwrite mode, and each line is flushed so the file stays current.
     */
    inner class LogcatWriter: Thread() {
        var logReader: BufferedReader? = null
        var logWriter: FileWriter? = null
        /**
         * Volatile so that a false written by stopWriting on the caller's thread is seen by the
         * run loop.
         */
        @Volatile public var running = true
        /**
         * Clearing the flag ends the loop at its next check; exceptions from closing are printed,
         * not rethrown.
         */
        fun stopWriting() {
            running = false
            try {
                logWriter?.close()
                logReader?.close()
            }catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        override fun run() {
            try {
                // If logcatProcess is null, the stream is null and constructing the reader throws;
                // the catch below absorbs it and the thread ends.
                logReader = BufferedReader(InputStreamReader(logcatProcess?.inputStream))
                logWriter = FileWriter(logPath,false)
                while(running) {
                    val line = logReader?.readLine()
                    // A null line means end of stream; the loop sleeps 200 ms and retries instead
                    // of exiting, so only running = false ends it.
                    if(line!=null) {
                        logWriter?.write(line)
                        logWriter?.write("\n")
                        logWriter?.flush()
                    }else {
                        Thread.sleep(200)
                    }
                }
            }catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * Registers through the Registrar; the registrar is also stored in ScreenState for the
         * methods that read ServiceRegister. The same instance is attached as handler and both
         * listeners, and the channel name must match the Dart side.
         */
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {

            print("-->registerWith......\n")

            ScreenState.serviceRegister = registrar

            val channel = MethodChannel(registrar.messenger(), "flutter_screen_recording")
            val instance = ScreenRecordingPlugin(registrar)
            channel.setMethodCallHandler(instance)
            registrar.addActivityResultListener(instance)
            registrar.addRequestPermissionsResultListener(instance)
        }
    }

    /**
     * Returns true only for a request it consumed, so other listeners still receive unrelated
     * results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        print("-->onActivityResult Req:$requestCode  Result:$resultCode\n")

        // Screen-capture consent: the result code and consent intent are passed as the "code" and
        // "data" extras to ScreenRecorder, started as a foreground service. A failure is printed
        // and falls through to return false.
        if (requestCode == ScreenState.requestCodeScreenCapture && resultCode == Activity.RESULT_OK ) {

            if(data!=null) {
                try {
                    serviceIntent = Intent(registrar.activity()!!, ScreenRecorder::class.java).apply {
                        putExtra("code", resultCode)
                    }

                    serviceIntent?.putExtra("data", data)
                    print("-->Activity serviceIntent......\n")
                    registrar.activity()!!.startForegroundService(serviceIntent!!)
                    return true

                } catch (e: Exception) {
                    print(e)
                }

            }

        }
        // Speech via activity result: the first entry of the result list answers pendingResult; an
        // empty or missing list leaves it pending.
        if( requestCode == ScreenState.requestCodeSpeech && resultCode == Activity.RESULT_OK) {
            //check SpeechToText
            if(data!=null) {
                val matches: ArrayList<String>? = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                if (matches != null) {
                    if (!matches.isEmpty()) {
                        pendingResult?.success(matches[0])
                        pendingResult = null
                        print("-->SpeechToText: ${matches[0]}\n")
                        return true
                    }
                }
            }
        }

        return false
    }
    /**
     * Pairs with the request made in checkAudioPermissionAndStart under the same
     * requestCodeSpeech. An empty grants array, as for an interrupted request, counts as denial
     * and reports an error to Dart.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {

        if (requestCode == ScreenState.requestCodeSpeech) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               //audio permission granted
                startSpeechToText(language!!)
                return true
            }
            else {
                print("RECORD_AUDIO Permission denied\n")
                pendingResult?.error("RECORD_AUDIO", "RECORD_AUDIO permission denied", null)
                pendingResult = null
            }
        }
        return false
    }

    /**
     * Dispatches on the method name. Every branch answers immediately except StartVoiceRecognize,
     * which stores its Result for a later callback.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        print("-->call.method=" + call.method + "...\n")

        // Only acknowledges; capture actually begins through StartBroadCast and a client
        // connection.
        if (call.method == "startRecordScreen") {
            result.success(true)

        }else if( call.method == "stopRecordScreen") {
            // Stops nothing itself: it returns the file path only while
            // ScreenState.videoRecordThread is set, and otherwise returns an empty string.
            try {
                if (ScreenState.videoRecordThread != null) {
                    result.success(outputDir + fileName + ".mp4")
                } else {
                    result.success("")
                }
            } catch (ex: Exception) {
                result.success("")
            }
        }
        else if (call.method == "getPlatformVersion") {
            result.success("Android ${android.os.Build.VERSION.RELEASE}")
        }
        else if(call.method == "StartBroadCast") {

            // The isRecording guard keeps a repeated call from creating a second server on the
            // same port. The optional arguments overwrite ScreenState values only when present.
            // The recording flag is set at once, while the consent dialog waits for a client.
            if(!ScreenState.isRecording()) {
                var param: String? = call.argument<String>("AudioSource")
                if (param != null) {
                    ScreenState.audioSource = param
                    print("AudioSource " + ScreenState.audioSource + "\n")
                }

                var width: Int? = call.argument<Int>("DisplayWidth")
                if (width != null) {
                    ScreenState.width = width
                    print("display width " + ScreenState.width + " \n")
                }
                var height: Int? = call.argument<Int>("DisplayHeight")
                if (height != null) {
                    ScreenState.height = height
                    print("display height " + ScreenState.height + " \n")
                }
                ScreenState.httpThread = HttpServerThread()
                ScreenState.httpThread?.start()
                ScreenState.setRecording(true)
            }
            result.success(true)
        }
        else if(call.method == "StopBroadCast")   {

            // Teardown order: stop the server thread and wait for it, close the client socket,
            // stop the service, then clear the flag. join returns within about one 500 ms accept
            // timeout, because the stopped loop skips accept and falls through to close and break.
            if(ScreenState.isRecording()) {
                if (ScreenState.httpThread != null) {
                    print("-->HttpThread stop...\n")
                    ScreenState.httpThread?.stopServer()
                    ScreenState.httpThread?.join()
                }

                if (ScreenState.socket != null) {
                    print("-->TcpSocket close...\n")
                    ScreenState.socket?.close()
                    ScreenState.socket = null
                }

                if(serviceIntent!=null) {
                    registrar.activity()!!.stopService(serviceIntent!!)
                    serviceIntent = null
                }
                ScreenState.setRecording(false)
            }
            result.success(true)
        }
        else if(call.method == "StartMicRecord")
        {
            // recordMode is 0 when idle and 1 in mic mode; it is tracked separately from
            // isRecording, so StopBroadCast does not end this mode. MicAudioCodec is only printed.
            if(ScreenState.recordMode==0) {
                var param: String? = call.argument<String>("MicAudioCodec")
                print("MicAudioCodec: $param\n")

                //open TCP Connection First
                ScreenState.httpThread = HttpServerThread()
                ScreenState.httpThread?.start()
                ScreenState.recordMode = 1
            }

            result.success(true)
        }
        else if(call.method == "StopMicRecord") {

            // Same teardown sequence as StopBroadCast, but keyed on recordMode and resetting it to
            // 0.
            if(ScreenState.recordMode==1) {
                if (ScreenState.httpThread != null) {
                    ScreenState.httpThread?.stopServer()
                    ScreenState.httpThread?.join()
                }

                if (ScreenState.socket != null) {
                    print("-->TcpSocket close...\n")
                    ScreenState.socket?.close()
                    ScreenState.socket = null
                }

                if(serviceIntent!=null) {
                    registrar.activity()!!.stopService(serviceIntent!!)
                    serviceIntent = null
                }

                ScreenState.recordMode = 0
            }
            result.success(true)
        }
        else if(call.method == "IsVoiceRecognizeAvailable") {

            if(checkSpeechServices()) {
                result.success(true)
            }
            else {
                result.success(false)
            }
        }
        else if(call.method == "StartVoiceRecognize") {

            // The Result is answered later, by startSpeechToText's listener, by the permission
            // callback or by onActivityResult, not in this branch.
            pendingResult = result
            language = call.argument<String>("Language")!!
            checkAudioPermissionAndStart()
        }
        else if(call.method == "StopVoiceRecognize") {
            // Destroys the recognizer; any pendingResult is left unanswered here.
            stopSpeechToText()
            result.success(true)
        }
        else if(call.method == "startLogcatBG") {
            val path = call.argument<String>("Filepath")
            startLogcat(path!!)
            result.success(true)
        }
        else if(call.method == "stopLogcatBG") {
            stopLogcat()
            result.success(true)
        }
        else
        {
            result.notImplemented()
        }
    }
    /**
     * The writer is stopped and joined before the process is destroyed, so the thread finishes
     * with the stream before the process goes away.
     */
    private fun stopLogcat() {
        if(ScreenState.logcatBGThread!=null) {
            ScreenState.logcatBGThread?.stopWriting()
            ScreenState.logcatBGThread?.join()
        }
        logcatProcess?.destroy()
    }
    /**
     * logPath must be set before the thread starts because run opens it immediately. If exec
     * fails, the exception is printed and no writer thread is created.
     */
    private fun startLogcat(path: String) {
        logPath = path
        try {
            logcatProcess = Runtime.getRuntime().exec("logcat")
            ScreenState.logcatBGThread = LogcatWriter()
            ScreenState.logcatBGThread?.start()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }
    /**
     * The recognizer is created once and reused until stopSpeechToText destroys it. Its listener
     * answers pendingResult with the first result or with the error code as details.
     */
    private fun startSpeechToText(lang: String) {

        print("-->startSpeechToText: $lang\n")

        if (speechRecognizer == null) {
            val activity: Activity = ScreenState.serviceRegister.activity()!!

            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(activity)

            speechRecognizer?.setRecognitionListener(object:RecognitionListener {
                override fun onResults(results: Bundle) {
                    val matches: ArrayList<String>? = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    if (matches != null) {
                        if (!matches.isEmpty()) {
                            pendingResult?.success(matches[0])
                            pendingResult = null
                            print("-->SpeechToText: ${matches[0]}\n")
                        }
                    }
                }

                override fun onReadyForSpeech(params: Bundle) {
                }

                override fun onBeginningOfSpeech() {
                }

                override fun onRmsChanged(rmsdB: Float) {
                }

                override fun onBufferReceived(buffer: ByteArray) {
                }

                override fun onEndOfSpeech() {
                }

                override fun onError(error: Int) {
                    pendingResult?.error("SpeechRecognizer", "SpeechRecognizer error $error", error)
                    pendingResult = null
                }

                override fun onPartialResults(partialResults: Bundle) {
                }

                override fun onEvent(eventType: Int, params: Bundle) {
                }
            });

        }//end if

        try {
            // Free-form language model, with the caller's language passed as the recognition
            // language.
            val intent: Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
            speechRecognizer?.startListening(intent)
        }catch (ex: Exception) {
            print(ex)
        }
    }
    private fun stopSpeechToText() {
        print("-->stopSpeechToText\n")
        speechRecognizer?.destroy()
        // Nulled so the next startSpeechToText builds a fresh recognizer and listener.
        speechRecognizer = null
    }

    /**
     * Three outcomes: already granted starts recognition now; a denial with rationale shown fails
     * pendingResult immediately; otherwise the system dialog is shown and
     * onRequestPermissionsResult continues the flow.
     */
    private fun checkAudioPermissionAndStart() {
        if(ContextCompat.checkSelfPermission(ScreenState.serviceRegister.activity()!!, Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(ScreenState.serviceRegister.activity()!!, Manifest.permission.RECORD_AUDIO)) {
                //show permission denied
                print("RECORD_AUDIO permission denied\n")
                pendingResult?.error("RECORD_AUDIO", "RECORD_AUDIO permission denied", null)
                pendingResult = null
            }else {
                //request permission
                ActivityCompat.requestPermissions(ScreenState.serviceRegister.activity()!!,
                    arrayOf(Manifest.permission.RECORD_AUDIO), ScreenState.requestCodeSpeech)
            }
        }
        else {
            //start SpeechToText
            print("RECORD_AUDIO permission ok\n")
            startSpeechToText(language!!)
        }
    }

    /**
     * Returns true only when both named packages are installed, the platform reports recognition
     * as available, and at least one activity handles ACTION_RECOGNIZE_SPEECH. A missing package
     * returns false right away.
     */
    private fun checkSpeechServices(): Boolean {
        val activity: Activity = ScreenState.serviceRegister.activity()!!

        val pm: PackageManager = activity.packageManager
        try {
            val info = pm.getPackageInfo("com.google.android.gms", PackageManager.GET_SERVICES)
            print("Google GMS installed: " + info.packageName + "\n")
            // entries are only enumerated
            for (service in info.services!!) {
            }
        }catch(ex: PackageManager.NameNotFoundException) {
            print("Google GMS not found!\n")
            return false
        }
        try {
            val info = pm.getPackageInfo("com.google.android.tts", PackageManager.GET_SERVICES)
            print("Google TTS installed: ${info.packageName}\n")
            // entries are only enumerated
            info.services?.forEach {
            }
            info.activities?.forEach {
            }
        }catch(ex: PackageManager.NameNotFoundException) {
            print("Google TTS not found!\n")
            return false
        }
        // When recognition is unavailable, the message is printed and control reaches the final
        // return false.
        val speechRecognizerAvailable: Boolean = SpeechRecognizer.isRecognitionAvailable(ScreenState.serviceRegister.activity()!!)
         if(!speechRecognizerAvailable) {
             print("SpeechRecognizer not Available!")
         }
        else {
             val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
             val list =pm.queryIntentActivities(intent,0)
             if(list.isEmpty()) {
                 print("No Activity for Intent action: ACTION_RECOGNIZE_SPEECH!\n")
                 return false
             }else {
                 print(list)
                 print("\n")
                 return true
             }
        }
        return false
    }
    /**
     * Runs on the server thread after a client connects. It stores the projection manager and
     * display density in ScreenState, then launches the system consent screen, whose answer
     * arrives in onActivityResult under requestCodeScreenCapture.
     */
    private fun requestScreenCapture() {
        print("-->call_record_ready\n")

        try {
            ScreenState.projectionManager = ScreenState.serviceRegister.context().applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager?
            val metrics = DisplayMetrics()
            (ScreenState.serviceRegister.context().applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay.getMetrics(metrics)

            ScreenState.setDensity(metrics.densityDpi)

            val permissionIntent = ScreenState.projectionManager?.createScreenCaptureIntent()

            ActivityCompat.startActivityForResult(ScreenState.serviceRegister.activity()!!, permissionIntent!!, ScreenState.requestCodeScreenCapture, null);
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    /**
     * Binds in its constructor, so the bind happens on the thread that creates it. It serves at
     * most one client, then closes the listening socket and ends.
     */
    inner class HttpServerThread: Thread() {

        var serverSocket: ServerSocket?
        @Volatile public var running: Boolean = true
        init {
            print("serverSocket is listening 8080......\n")
            serverSocket = null
            try {
                serverSocket = ServerSocket()
                // Set before bind so a quick restart can rebind the port while an earlier
                // connection is still closing.
                serverSocket?.reuseAddress = true
                serverSocket?.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 8080))
                // The 500 ms timeout makes accept return periodically, so the running flag is
                // rechecked at least that often. A bind failure is only printed, leaving an
                // unbound socket that run detects.
                serverSocket?.soTimeout = 500
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

        fun stopServer() {
            running  = false
        }
        override fun run() {

            print("start HttpServerThread\n")

            var clientSocket: Socket?
            var content = ""
            // keep accepting until a client connects, the thread is stopped or the socket is unbound,
            // then serve that one client
            while (true) {
                // Each pass either retries after an accept timeout or runs the single serving
                // pass, which always ends in the break below.
                clientSocket = null
                if (running) {
                    try {
                        // If serverSocket is null, the result is null and the pass goes straight
                        // to the finally block and exits.
                        clientSocket = serverSocket?.accept()
                    }catch (ex: java.io.IOException) {
                        print("ServerSocket: ${ex.message}\n")
                        // unbound, as when another server holds the port: no accept can succeed
                        if (serverSocket?.isBound != true) break
                        continue
                    }
                }
                try {
                    if (running) {
                        if (clientSocket != null) {
                            try {
                                val sb = StringBuilder()
                                val isr = InputStreamReader(clientSocket.getInputStream())
                                val charBuffer = CharArray(1024)
                                // A single read of up to 1024 chars is treated as the whole
                                // request; it is only printed, never parsed.
                                val numChars: Int = isr.read(charBuffer)
                                if (numChars != -1) {
                                    sb.appendRange(charBuffer,0,numChars)
                                    print("-->handle_request......\n")
                                    print(sb.toString())
                                    // Disables Nagle so the small header write and later small
                                    // writes are sent without delay.
                                    clientSocket.tcpNoDelay = true
                                    val outputStream = clientSocket.getOutputStream()

                                    if(outputStream != null) {
                                        // No Content-Length is given, so the response body is
                                        // everything later written to this socket until it closes.
                                        content =
                                            "HTTP/1.1 200 OK\r\n" +
                                            "Connection: Keep-Alive\r\n" +
                                            "Content-Type: video/x-flv\r\n\r\n"

                                        outputStream.write(content.toByteArray())
                                    }

                                    // Published for use outside this thread; it stays open after
                                    // the thread ends and is closed by StopBroadCast or
                                    // StopMicRecord.
                                    ScreenState.socket =
                                        clientSocket

                                    // Consent is requested only once a client is attached to
                                    // receive the stream.
                                    requestScreenCapture()
                                } else {
                                    print("clientSocket read -1\n")
                                    clientSocket.close()
                                }
                            } catch (e: IOException) {
                                e.printStackTrace()
                                clientSocket.close()
                            }
                        }
                    }
                } finally {

                    // The listening socket is closed after the first serving pass whatever its
                    // outcome. Later connections are refused until a new HttpServerThread is
                    // created.
                    if (serverSocket != null && !serverSocket!!.isClosed) {
                        try {
                            serverSocket?.close()
                            serverSocket = null
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                }
                // Reached after any pass that did not continue, so the thread never serves a
                // second client.
                break
            }
        }//end run
    }
}
