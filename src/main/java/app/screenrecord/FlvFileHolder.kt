/*
 * Holds the switch and output stream through which RtmpPacketizer.sendTag also copies every tag it
 * builds to a file.
 */
package app.screenrecord

import java.io.FileOutputStream

/**
 * FLV debug output: a copy of the tags sent to the client
 */
object FlvFileHolder {

    /**
     * Constant false; if enabled, flvOutput must be assigned before the first tag or access throws.
     */
    val isDebug = false
    lateinit var flvOutput: FileOutputStream
}
