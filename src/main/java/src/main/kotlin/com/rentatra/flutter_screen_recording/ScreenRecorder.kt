/*
 * Runs a foreground media-projection service that captures the screen or the microphone, encodes
 * it with MediaCodec and hands each encoded buffer to a packetizer or streamer. onStartCommand
 * posts the notification and gets the projection from the consent intent. In video mode it then
 * configures the video encoder, which creates the input surface, and creates the virtual display
 * that draws into that surface. In audio-only mode it starts just the microphone path. Up to three
 * worker threads run on volatile flags: VideoThread drains the video encoder, MicSampleThread
 * feeds PCM into the audio encoder, and AudioEncoderThread drains it, with both drains offsetting
 * times by the shared timestampAtStart.
 */
package com.rentatra.flutter_screen_recording

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.media.projection.MediaProjection
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.Surface
import app.screenrecord.FlvFileHolder
import app.screenrecord.OggOpusStreamer
import app.screenrecord.OpusDebugOutput
import app.screenrecord.PcmDebugOutput
import app.screenrecord.RtmpPacketizer
import app.screenrecord.ScreenState
import app.screenrecord.WavFileWriter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Foreground service that records the screen and/or the microphone with MediaCodec. When
 * ScreenState.recordMode is 0 it encodes H.264-style video plus optional AAC for RtmpPacketizer.
 * Otherwise it records audio only and encodes Opus for OggOpusStreamer.
 */
class ScreenRecorder : Service() {
    /**
     * Input surface made by the video encoder between configure and start; the virtual display
     * renders into it, so it has to exist before createVirtualDisplay runs.
     */
    private var surface: Surface? = null
    private var encoder: MediaCodec? = null
    private var audioEncoder: MediaCodec? = null
    private var audioRecord: AudioRecord? = null
    /**
     * Each volatile flag is the loop condition of one worker thread, written by the service or
     * stop path and read by that thread; requestStop on the thread clears it.
     */
    @Volatile private var isMicEnabled = false
    @Volatile private var audioRecordThreadRunning = false
    @Volatile private var isScreenRecordRunning = false
    private var mediaProjection: MediaProjection? = null
    private var mediaProjectionCallback: MediaProjectionCallBack? = null
    private var virtualDisplay: VirtualDisplay? = null
    /**
     * Filled by configAudioRecorder and read by configAudioMediaCodec and MicSampleThread, so the
     * recorder must be configured before the codec and before the microphone thread starts.
     */
    private var audioRecordMinBufferSize:Int = 0
    /**
     * Set by VideoThread after its first successful send and cleared in stopVideoRecorder; in
     * video mode MicSampleThread does not read the microphone until it is true.
     */
    var videoFirstFrameDone: Boolean = false
    /**
     * Wall-clock milliseconds used only by VideoThread to log gaps of more than 5000 ms between
     * video output buffers.
     */
    var previousTime = 0L
    var tsNow = 0L
    /**
     * Reused on every dequeueOutputBuffer call; each one is touched only by its own encoder
     * thread.
     */
    private val videoBufferInfo = MediaCodec.BufferInfo()
    private val audioBufferInfo = MediaCodec.BufferInfo()
    private val notificationId = 110
    private val channelId = "notification_id"
    private val channelName = "notification_name"
    private val mipmapIcon = android.R.mipmap.sym_def_app_icon
    // start timestamp (ms) shared by the video and audio encoder threads
    private var timestampAtStart = -1L
    /**
     * Returns null, so clients can only start this service, not bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        print("-->Service onCreate......\n")
    }

    /**
     * Removes the notification, then stops with the joining path, so worker threads finish before
     * codecs and the recorder are released.
     */
    override fun onDestroy() {
        print("-->Service onDestroy\n")
        super.onDestroy()
        stopForeground(true)
        stopScreenRecord()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        print("-->Service onStartCommand\n")
        // The notification and foreground state come before the projection is requested; recent
        // Android versions only hand out a media projection to a service already in the foreground
        // with the media-projection type.
        createNotificationChannel()
        // A missing extra gives -1, which is passed to getMediaProjection as is.
        val resultCode = intent?.getIntExtra("code", -1) ?: -1
        // The consent intent from the projection request. Without it, as when the system restarts
        // the sticky service with no intent, the service stays in the foreground but records
        // nothing.
        val data: Intent? = intent?.getParcelableExtra("data")
        if (data != null) {
            createMediaProjection(data, resultCode)
            // The encoder, and with it the surface, must exist before the virtual display is
            // created; the reverse order would pass a null surface to the display.
            if (ScreenState.recordMode == 0) {
                startScreenRecord()
                createVirtualDisplay()
            } else {
                startAudioRecord()
            }
        }
        // The return value comes from Service's default, which decides whether the system restarts
        // the service with a null intent.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Builds the notification whose tap opens the activity class from ScreenState.serviceRegister.
     * Any exception, including a null activity hitting the !!, is printed, and startForeground is
     * then never called.
     */
    private fun createNotificationChannel() {
        print("-->createNotificationChannel\n")
        try {
            val context = applicationContext
            val notification = Notification.Builder(context)
            val intent = Intent(this, ScreenState.serviceRegister.activity()!!::class.java)
            // From Android 12 on, a PendingIntent must declare its mutability, so the immutable
            // flag is added there.
            val flag =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0;
            val pendingIntent: PendingIntent =
                PendingIntent.getActivity(this, 0, intent, flag)
            notification.setContentIntent(pendingIntent)
            notification.setLargeIcon(
                BitmapFactory.decodeResource(
                    this.resources,
                    mipmapIcon,
                )
            ).setSmallIcon(mipmapIcon).setContentText("Screen Recording......")
                .setWhen(System.currentTimeMillis())
            notification.setChannelId(channelId)
            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The same id is used on every call, so repeated onStartCommand calls reuse one
            // channel.
            val channel = NotificationChannel(
                channelId, channelName,
                NotificationManager.IMPORTANCE_LOW
            )
            notificationManager.createNotificationChannel(channel)
            val notificationObj = notification.build()
            notificationObj.defaults = Notification.DEFAULT_SOUND
            // From API 34 the foreground service type is passed explicitly as media projection.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    notificationId, notificationObj,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                )
            } else {
                startForeground(notificationId, notificationObj)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Turns the consent result into a MediaProjection. If projectionManager is null or the call
     * throws, mediaProjection stays null and later projection calls do nothing through the safe
     * calls.
     */
    private fun createMediaProjection(intent: Intent, resultCode: Int) {
        print("-->createMediaProjection\n")
        try {
            mediaProjectionCallback = MediaProjectionCallBack()
            mediaProjection =
                ScreenState.projectionManager?.getMediaProjection(resultCode, intent)
            // The callback lets the system or user ending the projection tear down the display and
            // projection via stopScreenSharing.
            mediaProjection?.registerCallback(mediaProjectionCallback!!, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun createVirtualDisplay() {
        print("-->createVirtualDisplay\n")
        try {
            // Mirrors the screen at ScreenState width, height and dpi into the encoder's input
            // surface, so every drawn frame becomes encoder input.
            virtualDisplay = mediaProjection?.createVirtualDisplay(
                "record_screen", ScreenState.width, ScreenState.height, ScreenState.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null /*Handler*/, null /*Callback*/
            )
            // virtualDisplayCount rises per display and falls in destroyVirtualDisplay;
            // totalVirtualDisplayCount only rises.
            ScreenState.virtualDisplayCount++
            ScreenState.totalVirtualDisplayCount++
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            print("-----------------nTotalVirtualDisplay=" + ScreenState.totalVirtualDisplayCount.toString() + "--------------------\n")
            print("-----------------nVirtualDisplay=" + ScreenState.virtualDisplayCount.toString() + "--------------------\n")
        }
    }

    /**
     * virtualDisplayCount is only decremented when a display existed.
     */
    private fun destroyVirtualDisplay() {
        if (virtualDisplay != null) {
            print("-->destroyVirtualDisplay\n")
            virtualDisplay?.release()
            // Clearing the field makes a second call, such as stopScreenRecord after the
            // projection's onStop, do nothing.
            virtualDisplay = null
            ScreenState.virtualDisplayCount--
        }
    }

    //* video record
    private fun startScreenRecord() {
        // Video mode: configures the video encoder, optionally opens the debug FLV file, starts
        // VideoThread and, when the audio source is the microphone, the full audio path. An
        // exception at any step is printed and the later steps are skipped.
        print("-->start_ScreenRecord......\n")
        try {
            print("Display.w " + ScreenState.width + "\n")
            print("Display.h " + ScreenState.height + "\n")
            configVideoMediaCodec()
            if (FlvFileHolder.isDebug) {
                FlvFileHolder.flvOutput = FileOutputStream("/storage/emulated/0/DCIM/Camera/d03.flv", false)
            }
            // Set before the thread starts; otherwise its while condition would be false at once
            // and it would exit.
            isScreenRecordRunning = true
            ScreenState.videoRecordThread = VideoThread()
            ScreenState.videoRecordThread?.start()
            if (ScreenState.audioSource == "MIC") {
                // Recorder before codec, because the codec's maximum input size reads
                // audioRecordMinBufferSize.
                configAudioRecorder()
                configAudioMediaCodec()
                if (PcmDebugOutput.isEnabled) {
                    PcmDebugOutput.pcmOutput = FileOutputStream("/storage/emulated/0/DCIM/Camera/d01.pcm", false)
                }
                // Each run flag is set just before its thread starts so the loop enters on its
                // first check.
                isMicEnabled = true
                ScreenState.audioMicThread = MicSampleThread()
                ScreenState.audioMicThread?.start()
                audioRecordThreadRunning = true
                ScreenState.audioRecordThread = AudioEncoderThread()
                ScreenState.audioRecordThread?.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * The thread is stopped before the surface and encoder are released, so it never dequeues from
     * a released codec. isSafe is false when this runs on an encoder thread through
     * stopScreenRecordOnError. There, joining could wait on the calling thread itself, or on the
     * other encoder thread that waits on this one, so the encoder is released only by its own
     * thread; else it is released when the service is destroyed.
     */
    private fun stopVideoRecorder(isSafe: Boolean) {
        print("-->StopVideoScreenRecorder\n")
        if (ScreenState.videoRecordThread != null) {
            ScreenState.videoRecordThread?.requestStop()
            if (isSafe) {
                ScreenState.videoRecordThread?.join()
            }
        }
        if (surface != null) {
            surface?.release()
            surface = null
        }
        if (encoder != null && (isSafe || Thread.currentThread() == ScreenState.videoRecordThread)) {
            encoder?.stop()
            encoder?.release()
            encoder = null
        }
        videoFirstFrameDone = false
        // Clears the packetizer's shared fields so a later recording starts from their initial
        // values.
        RtmpPacketizer.headerSent = false
        RtmpPacketizer.timestamp = 0
    }


    //* audio record
    private fun startAudioRecord() {
        // Audio-only mode: same recorder, codec and two threads as the microphone branch of
        // startScreenRecord, with the optional debug output written as Opus instead of PCM.
        print("-->start_MicRecord......\n")
        try {
            configAudioRecorder()
            configAudioMediaCodec()
            if (OpusDebugOutput.isEnabled) {
                OpusDebugOutput.opusOutput = FileOutputStream("/storage/emulated/0/DCIM/Camera/d03.opus", false)
            }
            isMicEnabled = true
            ScreenState.audioMicThread = MicSampleThread()
            ScreenState.audioMicThread?.start()
            audioRecordThreadRunning = true
            ScreenState.audioRecordThread = AudioEncoderThread()
            ScreenState.audioRecordThread?.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun configAudioRecorder() {
        print("-->ConfigAudioRecorder\n")
        try {
            // channelCount 1 picks mono and anything else stereo; bitsPerSample 8 picks 8-bit PCM
            // and anything else 16-bit.
            val channelConfig =
                if (ScreenState.channelCount == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
            val audioFormat =
                if (ScreenState.bitsPerSample == 8) AudioFormat.ENCODING_PCM_8BIT else AudioFormat.ENCODING_PCM_16BIT
            audioRecordMinBufferSize =
                AudioRecord.getMinBufferSize(ScreenState.sampleRate, channelConfig, audioFormat)
            // The record buffer is ten times the minimum: a 3840-byte minimum gives 38400 bytes,
            // while each read by MicSampleThread takes at most 3840.
            audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC, ScreenState.sampleRate,
                channelConfig, audioFormat, audioRecordMinBufferSize * 10
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Only logs; the method goes on, and the effect blocks below catch the exception a null
        // recorder raises through !!.
        if (audioRecord == null || audioRecord!!.state != AudioRecord.STATE_INITIALIZED) {
            print("can't init AudioRecord\n")
        }
        print("MediaRecorder.AudioSource = " + audioRecord?.audioSource + '\n')
        print("AcousticEchoCanceler.isAvailable = " + AcousticEchoCanceler.isAvailable() + "\n")
        print("NoiseSuppressor.isAvailable = " + NoiseSuppressor.isAvailable() + "\n")
        print("AutomaticGainControl.isAvailable = " + AutomaticGainControl.isAvailable() + "\n")
        // Each effect is attached to the recorder's audio session and enabled when the device
        // offers it; a failure for one effect is printed and does not block the others.
        if (AcousticEchoCanceler.isAvailable()) {
            try {
                val ec = AcousticEchoCanceler.create(audioRecord!!.audioSessionId)
                ec.enabled = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (NoiseSuppressor.isAvailable()) {
            try {
                val ns = NoiseSuppressor.create(audioRecord!!.audioSessionId)
                ns.enabled = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (AutomaticGainControl.isAvailable()) {
            try {
                val agc = AutomaticGainControl.create(audioRecord!!.audioSessionId)
                agc.enabled = true
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            // Capture starts here, before the worker threads exist; samples wait in the recorder
            // buffer until MicSampleThread reads them.
            audioRecord?.startRecording()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Both audio threads are stopped before the AudioRecord is released, so a read never hits a
     * released record. The microphone thread never runs this, so it is joined on every path; the
     * encoder thread is joined, and the audio encoder released, as in stopVideoRecorder. stop() is
     * skipped on an uninitialized record because it throws there.
     */
    private fun stopAudioRecorder(isSafe: Boolean) {
        print("-->StopAudioScreenRecorder\n")
        if (ScreenState.audioRecordThread != null) {
            ScreenState.audioRecordThread?.requestStop()
            if (isSafe) {
                ScreenState.audioRecordThread?.join()
            }
        }
        if (ScreenState.audioMicThread != null) {
            ScreenState.audioMicThread?.requestStop()
            ScreenState.audioMicThread?.join()
        }
        if (audioRecord != null) {
            if (audioRecord!!.state != AudioRecord.STATE_UNINITIALIZED) {
                audioRecord?.stop()
            }
            audioRecord?.release()
            audioRecord = null
        }
        if (audioEncoder != null && (isSafe || Thread.currentThread() == ScreenState.audioRecordThread)) {
            audioEncoder?.stop()
            audioEncoder?.release()
            audioEncoder = null
        }
    }

    /**
     * Stops in dependency order: audio threads and recorder, then video thread and encoder, then
     * display and projection. Each group has its own try, so one failure does not skip the rest.
     */
    fun stopScreenRecord() {
        print("-->stop_ScreenRecord\n")
        try {
            stopAudioRecorder(true)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        try {
            stopVideoRecorder(true)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        try {
            destroyVirtualDisplay()
            destroyMediaProjection()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        // The PCM file is closed only after the microphone thread, its writer, has been joined,
        // then read back and wrapped into a WAV file with the current sample rate, channel count
        // and sample size.
        if (PcmDebugOutput.isEnabled) {
            //write wav
            PcmDebugOutput.pcmOutput.close()
            PcmDebugOutput.pcmInput = FileInputStream("/storage/emulated/0/DCIM/Camera/d01.pcm")
            PcmDebugOutput.wavOutput = FileOutputStream("/storage/emulated/0/DCIM/Camera/d02.wav")
            WavFileWriter.writeWavFile (
                PcmDebugOutput.pcmInput,
                PcmDebugOutput.wavOutput,
                ScreenState.sampleRate,
                ScreenState.channelCount,
                ScreenState.bitsPerSample
            )
            PcmDebugOutput.pcmInput.close()
            PcmDebugOutput.wavOutput.flush()
            PcmDebugOutput.wavOutput.close()
        }
        if (FlvFileHolder.isDebug) {
            FlvFileHolder.flvOutput.flush()
            FlvFileHolder.flvOutput.close()
        }
        // The Opus debug file is opened only in audio-only mode, so it is closed only there.
        if (ScreenState.recordMode == 1) {
            if (OpusDebugOutput.isEnabled) {
                OpusDebugOutput.opusOutput.flush()
                OpusDebugOutput.opusOutput.close()
            }
        }
    }

    /**
     * Called from the encoder threads when a send fails. It uses the non-joining stops for those
     * threads, while the HTTP and microphone threads are still stopped and joined.
     */
    fun stopScreenRecordOnError() {
        // Debug files are not closed on this path; only threads, codecs, display and projection
        // are stopped.
        print("-->stop_ScreenRecord_in_error\n")
        try {
            if (ScreenState.httpThread != null) {
                // The HTTP thread is stopped and joined first; it is not an encoder thread, so
                // joining it cannot wait on the caller.
                ScreenState.httpThread!!.stopServer()
                ScreenState.httpThread!!.join()
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        try {
            stopAudioRecorder(false)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        try {
            stopVideoRecorder(false)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        try {
            destroyVirtualDisplay()
            destroyMediaProjection()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs from the projection's onStop and releases only the display and projection; codecs and
     * worker threads keep running until a full stop.
     */
    private fun stopScreenSharing() {
        print("-->stopScreenSharing\n")
        destroyVirtualDisplay()
        destroyMediaProjection()
    }

    private fun destroyMediaProjection() {
        if (mediaProjection != null) {
            print("-->destroyMediaProjection\n")
            // The callback is unregistered before stop() so stopping the projection here does not
            // call back into stopScreenSharing.
            mediaProjection?.unregisterCallback(mediaProjectionCallback!!)
            mediaProjection?.stop()
            mediaProjection = null
        }
    }

    //* audio media codec
    private fun configAudioMediaCodec() {
        print("-->ConfigAudioMediaCodec\n")
        val format = MediaFormat()
        // Video mode uses AAC-LC for the RTMP path; audio-only mode uses the Opus MIME type for
        // the Ogg streamer.
        if (ScreenState.recordMode == 0) {
            format.setString(MediaFormat.KEY_MIME, ScreenState.audioMime) // AAC mime type
            format.setInteger(
                MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC
            )
        } else {
            format.setString(MediaFormat.KEY_MIME, ScreenState.opusMime) // OPUS MIME TYPE
        }
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, ScreenState.sampleRate)
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, ScreenState.channelCount)
        format.setInteger(MediaFormat.KEY_BIT_RATE, ScreenState.audioBitRate)
        // Matches the recorder buffer of ten times the minimum, so a single read, at most the
        // minimum size, always fits an input buffer.
        format.setInteger(
            MediaFormat.KEY_MAX_INPUT_SIZE,
            audioRecordMinBufferSize * 10
        )
        try {
            // Only IOException is caught here; a configure failure propagates to startScreenRecord
            // or startAudioRecord, which then skip starting the audio threads.
            audioEncoder = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            audioEncoder?.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            audioEncoder?.start()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    //* video media codec
    private fun configVideoMediaCodec() {
        print("-->configVideoMediaCodec\n")
        val format = MediaFormat.createVideoFormat(
            ScreenState.videoMime,
            ScreenState.width, ScreenState.height
        )
        // Bit rate is five bits per pixel per second: 1080 by 1920 gives 10,368,000 bit/s.
        format.setInteger(
            MediaFormat.KEY_BIT_RATE,
            ScreenState.height * 5 * ScreenState.width
        )
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25)
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )
        // A key frame every 2 seconds at 25 frames per second, about every 50 frames.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
        format.setInteger(MediaFormat.KEY_CAPTURE_RATE, 25)
        // 1000000/25 = 40000 µs: when the screen is static the encoder repeats the last frame
        // after 40 ms, so output keeps flowing at about 25 fps.
        format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000000L / 25)
        format.setLong(MediaFormat.KEY_LATENCY, 0)
        try {
            encoder = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            encoder?.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // The input surface can only be created between configure and start, so this order is
            // fixed.
            surface = encoder?.createInputSurface()
            encoder?.start()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    private inner class MediaProjectionCallBack : MediaProjection.Callback() {
        /**
         * Called when the projection ends outside this service; only display and projection are
         * released here.
         */
        override fun onStop() {
            stopScreenSharing()
        }
    }

    /**
     * Drains the audio encoder with a 10 ms dequeue timeout and sends each encoded buffer with a
     * time relative to timestampAtStart. A failed send stops the recording through
     * stopScreenRecordOnError and ends the thread.
     */
    inner class AudioEncoderThread : Thread() {
        private var ok = true
        override fun run() {
            print("start ScreenRecorderAudioThread\n")
            while (audioRecordThreadRunning) {
                val index = audioEncoder?.dequeueOutputBuffer(audioBufferInfo, 10000)
                // The format change carries the codec setup, sent at time 0: Opus headers in
                // audio-only mode, an AAC sequence header otherwise.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val newFormat = audioEncoder?.outputFormat
                    Log.i(ScreenState.logTag, "Audio Format changed->$newFormat.")
                    if (newFormat != null) {
                        if (ScreenState.recordMode == 1) {
                            ok = OggOpusStreamer.sendOpusHeaders(0, newFormat)
                        } else {
                            ok = RtmpPacketizer.sendAacSequenceHeader(0, newFormat)
                        }
                        if (!ok) {
                            audioRecordThreadRunning = false
                            stopScreenRecordOnError()
                            return
                        }
                    }
                } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    sleep(10)
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Log.d(ScreenState.logTag, "Audio buffer changed.")
                } else if (index != null && index >= 0) {
                    var outputBuffer: ByteBuffer? = null
                    // Codec-config and empty buffers are not sent as audio; they are only released
                    // below.
                    if (audioBufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != MediaCodec.BUFFER_FLAG_CODEC_CONFIG && audioBufferInfo.size != 0) {
                        // The first real buffer from either encoder sets the shared start.
                        // Example: a start of 5000 ms and a later pts of 5,023,220 µs gives 5023 -
                        // 5000 = 23 ms.
                        if (timestampAtStart == -1L) {
                            timestampAtStart = audioBufferInfo.presentationTimeUs / 1000
                            print("Audio Start Time $timestampAtStart\n")
                        }
                        outputBuffer = audioEncoder?.getOutputBuffer(index)
                        if (outputBuffer != null) {
                            // Position and limit narrow the buffer to the valid bytes reported in
                            // BufferInfo before it is handed on.
                            outputBuffer.position(audioBufferInfo.offset)
                            outputBuffer.limit(audioBufferInfo.offset + audioBufferInfo.size)
                            ok = if (ScreenState.recordMode == 1) {
                                OggOpusStreamer.sendAudioData(audioBufferInfo.presentationTimeUs / 1000 - timestampAtStart, outputBuffer)
                            } else {
                                RtmpPacketizer.sendAudioFrame(audioBufferInfo.presentationTimeUs / 1000 - timestampAtStart, outputBuffer)
                            }
                            if (!ok) {
                                audioRecordThreadRunning = false
                                // The buffer is returned before stopScreenRecordOnError, which
                                // from this thread releases the audio encoder.
                                audioEncoder?.releaseOutputBuffer(index, false)
                                stopScreenRecordOnError()
                                return
                            }
                        }
                    }
                    // Every dequeued index, config buffers included, is returned; unreturned
                    // output buffers would run the codec out of them.
                    audioEncoder?.releaseOutputBuffer(index, false)
                } else if (index == null) {
                    print("Get AudioBuffer Index fail\n")
                }
            }
        }
        /**
         * Only clears the flag; the loop exits after the current dequeue, which waits at most 10
         * ms.
         */
        fun requestStop() {
            audioRecordThreadRunning = false
        }
    }

    /**
     * Drains the video encoder fed by the virtual display and sends each frame with a time
     * relative to timestampAtStart. A failed header or frame send stops the recording through
     * stopScreenRecordOnError.
     */
    inner class VideoThread : Thread() {
        override fun run() {
            print("start ScreenRecorderVideoThread\n")
            while (isScreenRecordRunning) {
                // Seeds the gap timer on the first pass so the first measured gap is not against
                // zero.
                if(previousTime == 0L)
                    previousTime = System.currentTimeMillis()
                val index = encoder?.dequeueOutputBuffer(videoBufferInfo, 10000)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // should happen before receiving buffers, and should only happen once
                    val videoFormat = encoder?.outputFormat
                    Log.i(ScreenState.logTag, "Video format changed-->$videoFormat")
                    val ok = if (videoFormat != null) {
                        // The video setup is sent at time 0; a null format counts as success.
                        RtmpPacketizer.sendSequenceHeader(0, videoFormat)
                    } else {
                        true
                    }
                    if (!ok) {
                        isScreenRecordRunning = false
                        stopScreenRecordOnError()
                        return
                    }
                } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    try {
                        sleep(10)
                    } catch (e: InterruptedException) {
                        // keep polling the encoder
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    Log.d(ScreenState.logTag, "Video buffer changed")
                } else if (index != null && index >= 0) {
                    // As on the audio path, a codec-config buffer, whose time is usually 0, does
                    // not set the start time.
                    if (timestampAtStart == -1L && videoBufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        timestampAtStart = videoBufferInfo.presentationTimeUs / 1000
                    }
                    // Only non-config, non-empty buffers are timed and sent; the rest are released
                    // below.
                    if (videoBufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != MediaCodec.BUFFER_FLAG_CODEC_CONFIG && videoBufferInfo.size != 0) {
                        tsNow = System.currentTimeMillis()
                        if(tsNow-previousTime > 5000)
                            print("output buffer available: ${tsNow-previousTime}ms\n")
                        previousTime = tsNow
                        val byteBuffer = encoder?.getOutputBuffer(index)
                        if (byteBuffer != null) {
                            byteBuffer.position(videoBufferInfo.offset)
                            byteBuffer.limit(videoBufferInfo.offset + videoBufferInfo.size)
                            // The first frame that set timestampAtStart goes out at 0 ms.
                            val ok = RtmpPacketizer.sendVideoFrame(videoBufferInfo.presentationTimeUs / 1000 - timestampAtStart, byteBuffer)
                            if (!ok) {
                                isScreenRecordRunning = false
                                encoder?.releaseOutputBuffer(index, false)
                                stopScreenRecordOnError()
                                return
                            }
                            // Set only after a successful send, which is what releases the
                            // microphone thread in video mode.
                            videoFirstFrameDone = true
                        }
                    }
                    encoder?.releaseOutputBuffer(index, false)
                } else if (index == null) {
                    print("Get dequeueOutputBuffer Index fail\n")
                }
            }
        }

        fun requestStop() {
            isScreenRecordRunning = false
        }
    }

    /**
     * Reads microphone PCM in chunks of audioRecordMinBufferSize bytes and queues each chunk into
     * the audio encoder. In video mode it polls every 20 ms until the first video frame is sent,
     * so audio does not start before video.
     */
    inner class MicSampleThread : Thread() {
        override fun run() {
            print("start MicSampleThread\n")
            val audioRecordData = ByteArray(audioRecordMinBufferSize)
            while (isMicEnabled) {
                if (ScreenState.recordMode == 0 && !videoFirstFrameDone) {
                    print("wait video start\n")
                    sleep(20)
                    continue
                }
                val read = audioRecord?.read(audioRecordData, 0, audioRecordData.size)
                // Invalid-operation and bad-value results are skipped and the read is retried.
                if (read != null && read == AudioRecord.ERROR_INVALID_OPERATION || read != null && read == AudioRecord.ERROR_BAD_VALUE) {
                    continue
                }
                // A read of 0 or -1 (AudioRecord.ERROR) ends the thread; only stopAudioRecorder's
                // join then waits on it.
                if (read != null && read == 0 || read != null && read == -1) {
                    break
                }
                if (read != null) {
                    if (PcmDebugOutput.isEnabled) {
                        print("Write to PCM: $read/${audioRecordData.size}\n")
                        PcmDebugOutput.pcmOutput.write(audioRecordData, 0, read)
                    }
                    // isMicEnabled is checked again so no input is queued once a stop has been
                    // requested during the read.
                    if (read > 0 && isMicEnabled) {
                        // Waits up to 1,000,000 µs, one second, for a free encoder input buffer.
                        val index = audioEncoder?.dequeueInputBuffer(1000000L)
                        if (index != null && index >= 0) {
                            val audioInputs = audioEncoder?.inputBuffers
                            if (audioInputs != null) {
                                val audioInput = audioInputs[index]
                                if (index >= 0) {
                                    audioInput.clear()
                                    audioInput.put(audioRecordData, 0, read)
                                    // Input times are System.nanoTime in microseconds, so encoder
                                    // output times on AudioEncoderThread share that monotonic base
                                    // before timestampAtStart is subtracted.
                                    val ts = System.nanoTime() / 1000
                                    // Queued with no flags; an end-of-stream buffer is never
                                    // queued, and the drain ends only through its run flag.
                                    audioEncoder?.queueInputBuffer(index, 0, read, ts, 0)
                                }
                            } else {
                                print("get Audio inputBuffers null\n")
                                sleep(20)
                            }
                        } else {
                            print("get Audio Input buffer error $index\n")
                            sleep(20)
                        }
                    }
                } else {
                    // Reached only when audioRecord is null; waits 20 ms and retries while the
                    // flag holds.
                    sleep(20)
                    print("Get Audio Record read failed\n")
                }
            }
        }

        /**
         * Only clears the flag; a read or input dequeue already in progress finishes first, which
         * stopAudioRecorder's join waits for.
         */
        fun requestStop() {
            isMicEnabled = false
        }
    }
}
