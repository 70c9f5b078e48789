/*
 * The start: one short example that does the Flutter host's part, under Robolectric. It loads the
 * plug-in as Flutter does (Host), with the device stand-ins installed, then reads typed lines
 * `Method key=value ...` (a value of digits is an Int) from standard input, calls that method on
 * channel flutter_screen_recording and prints each answer when it comes. `say <words>` gives the
 * words as the speech recognizer's result. Ends on `quit` or end of input.
 * Run it as README says: java ... org.junit.runner.JUnitCore app.screenrecord.host.FlutterHost
 */
package app.screenrecord.host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class FlutterHost {
    @Test
    fun run() {
        val host = Host()
        GoogleServices.install(host.activity)
        Encoders.install()
        Microphone.install()
        val lines = LinkedBlockingQueue<String>()
        // Standard input is read on a daemon thread, so the loop keeps stepping the host every 20
        // ms while no line has come; end of input queues quit.
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put("quit")
        }
        while (true) {
            host.step()
            val line = lines.poll(20, TimeUnit.MILLISECONDS)?.trim() ?: continue
            val words = line.split(Regex("\\s+"))
            when {
                line.isEmpty() -> continue
                line == "quit" -> break
                words[0] == "say" -> host.say(line.substringAfter(' '))
                else -> {
                    val arguments = words.drop(1).associate { word ->
                        val value = word.substringAfter('=')
                        word.substringBefore('=') to (if (value.matches(Regex("\\d+"))) value.toInt() else value)
                    }
                    host.call(words[0], arguments) { println("=> ${words[0]}: $it") }
                }
            }
        }
    }
}
