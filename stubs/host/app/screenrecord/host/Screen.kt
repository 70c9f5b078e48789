/*
 * Stand-in for the device's screen. No virtual display renders here, so in its place the video
 * encoder receives the access units of the H.264 Annex-B file named by the system property
 * screenrecord.screen, one each 40 ms (25 fps), until the file ends, with presentation times on
 * System.nanoTime's clock as a surface gives them. It starts when the service asks the encoder
 * for its input surface (ScreenSurfaceShadow). It also gives what the system hands over when the
 * user allows screen capture: the token of a MediaProjection.
 */
package app.screenrecord.host

import android.content.Intent
import android.media.MediaCodec
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import kotlin.concurrent.thread

object Screen {
    val startCode = byteArrayOf(0, 0, 0, 1)

    fun file() = File(System.getProperty("screenrecord.screen") ?: error("set -Dscreenrecord.screen to an H.264 file"))

    /** The NAL units of Annex-B data, without their start codes. */
    fun nalUnits(data: ByteArray): List<ByteArray> {
        val units = ArrayList<ByteArray>()
        var start = -1
        var i = 0
        while (i + 2 < data.size) {
            if (data[i].toInt() == 0 && data[i + 1].toInt() == 0 && data[i + 2].toInt() == 1) {
                // A zero before the start code is dropped, so a four-byte start code leaves no
                // trailing zero on the previous unit.
                if (start >= 0) units.add(data.copyOfRange(start, if (data[i - 1].toInt() == 0) i - 1 else i))
                start = i + 3
                i += 3
            } else {
                i++
            }
        }
        if (start >= 0) units.add(data.copyOfRange(start, data.size))
        return units
    }

    /** The access units of Annex-B data: a new one starts at an AUD, SPS, PPS or SEI unit, or at
     *  a slice whose first macroblock is 0, once the current one holds a slice. */
    fun accessUnits(data: ByteArray): List<ByteArray> {
        val units = ArrayList<ByteArrayOutputStream>()
        var hasSlice = false
        for (nal in nalUnits(data)) {
            val type = nal[0].toInt() and 0x1F
            val slice = type == 1 || type == 5
            // first_mb_in_slice is 0 when the first bit after the header is 1, since its
            // Exp-Golomb code is 1; types 6 to 9 are SEI, SPS, PPS and AUD.
            val begins = if (slice) nal.size > 1 && (nal[1].toInt() and 0x80) != 0 else type in 6..9
            if (units.isEmpty() || (hasSlice && begins)) {
                units.add(ByteArrayOutputStream())
                hasSlice = false
            }
            units.last().write(startCode)
            units.last().write(nal)
            hasSlice = hasSlice || slice
        }
        return units.map { it.toByteArray() }
    }

    /** Queues the screen file's access units into [codec], one each 40 ms, until the file ends
     *  or the codec is stopped. */
    fun feed(codec: MediaCodec) = thread(isDaemon = true, name = "screen") {
        try {
            for (unit in accessUnits(file().readBytes())) {
                Thread.sleep(40)
                var index: Int
                do {
                    // Each try waits up to 10 ms, and the loop retries until a buffer is free.
                    index = codec.dequeueInputBuffer(10000)
                } while (index < 0)
                codec.getInputBuffer(index)!!.put(unit)
                codec.queueInputBuffer(index, 0, unit.size, System.nanoTime() / 1000, 0)
            }
        } catch (e: IllegalStateException) {
            // The encoder was stopped or released: the display is gone.
        }
    }

    /** The data Intent of an allowed consent: a MediaProjection token that is valid until stopped. */
    fun consentData(): Intent {
        val token = Binder()
        val projection = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader,
            arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            when (method.returnType) {
                Boolean::class.javaPrimitiveType -> method.name == "isValid"
                Int::class.javaPrimitiveType -> 0
                Long::class.javaPrimitiveType -> 0L
                else -> if (method.name == "asBinder") token else null
            }
        } as IMediaProjection
        token.attachInterface(projection, IMediaProjection::class.java.name)
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) })
    }
}

/** Robolectric's MediaCodec, whose input surface is the screen stand-in. */
@Implements(MediaCodec::class)
class ScreenSurfaceShadow : ShadowMediaCodec() {
    @RealObject
    private lateinit var codec: MediaCodec

    @Implementation
    protected fun createInputSurface(): Surface? {
        Screen.feed(codec)
        // Unlike MediaCodec, this gives null rather than a Surface.
        return null
    }
}
