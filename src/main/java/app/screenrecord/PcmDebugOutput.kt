/*
 * Holds a constant-false debug switch and three late-initialized PCM and WAV file streams.
 */
package app.screenrecord

import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Pcm调试输出
 */
object PcmDebugOutput {

    val isEnabled = false
    lateinit var pcmInput: FileInputStream
    lateinit var pcmOutput: FileOutputStream
    lateinit var wavOutput: FileOutputStream
}
