package app.screenrecord

import java.io.FileOutputStream

/**
 * Opus调试输出，收集发送出去的编码后数据
 */
object OpusDebugOutput {

    /**
     * Constant false, so the debug write never runs; if enabled, opusOutput must be assigned
     * first or access throws.
     */
    val isEnabled = false
    lateinit var opusOutput: FileOutputStream
}
