/*
 * Stand-in for the device's log buffer, read by the logcat stand-in (stubs/bin/logcat): what the
 * app prints to System.out (on Android that goes to logcat) and android.util.Log are appended to
 * the file named by DEVICE_LOG (default /tmp/screenrecord-device.log), which starts empty. As on a
 * device, whose system services log all the time, the log never stays quiet: a line with the
 * uptime is added each second.
 */
package app.screenrecord.host

import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.PrintStream
import kotlin.concurrent.thread

object DeviceLog {
    private val file = File(System.getenv("DEVICE_LOG") ?: "/tmp/screenrecord-device.log")
    private val log = PrintStream(FileOutputStream(file, false), true)

    /**
     * Runs on first use of the object, which attach() triggers, so System.out is copied to the log
     * only from then on.
     */
    init {
        val console = System.out
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) {
                console.write(b)
                log.write(b)
            }

            override fun write(b: ByteArray, off: Int, len: Int) {
                console.write(b, off, len)
                log.write(b, off, len)
            }

            override fun flush() {
                console.flush()
                log.flush()
            }
        }, true))
        thread(isDaemon = true) {
            while (true) {
                Thread.sleep(1000)
                log.println("D/SystemClock: uptime ${System.nanoTime() / 1000000} ms")
            }
        }
    }

    /** Sends System.out and android.util.Log to the device log as well. */
    fun attach() {
        ShadowLog.stream = log
    }
}
