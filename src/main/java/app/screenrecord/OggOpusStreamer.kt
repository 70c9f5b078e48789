package app.screenrecord

import android.media.MediaFormat

import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.Semaphore

/**
 * OggOpus 串流工具
 */
object OggOpusStreamer {

    // 页面序列号(为0时表示第一页)
    private var pageSequence: Long = 0
    // 发送锁
    private val sendLock = Semaphore(1)
    // 数字常量
    private const val oggHeaderLength: Int = 27 // ogg头部长度
    /**
     * Lacing values are single bytes, so one segment carries at most 255 bytes.
     */
    private const val segmentSize: Int = 255 // 每个段大小
    private const val maxSegmentSize: Int = 255 // 最大段大小
    /**
     * One page holds at most 255 segments, so a packet can span at most 255 * 255 = 65025 bytes.
     */
    private const val maxPacketLength: Int = segmentSize * maxSegmentSize // 最大封包长度
    private const val maxBufferLength: Int = maxPacketLength // 最大缓冲区大小
    /**
     * Written little-endian into bytes 14..17 of every page; one fixed value keeps all pages in
     * one logical stream.
     */
    private var serialNumber: Long = 2283102344L // 流序列号
    // OpusHead
    private const val opusIdHeaderLength: Int = 19
    // OpusTags
    private const val opusCommentHeaderLength: Int = 48
    /**
     * Ogg's page checksum: CRC-32 with polynomial 0x04C11DB7, not reflected, initial value 0, no
     * final xor, over one page.
     */
    private fun oggCrc(data: ByteArray, length: Int): Long {
        var crc = 0
        for (i in 0 until length) {
            crc = crc xor ((data[i].toInt() and 0xFF) shl 24)
            for (bit in 0 until 8) {
                crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1
            }
        }
        return crc.toLong() and 0xFFFFFFFFL
    }

    /**
     * Sends OpusHead, then OpusTags, each as its own page. OpusHead starts the page sequence again
     * at page 0, the only page with the begin-of-stream flag. Only the tags page's send result is
     * returned.
     */
    @Throws(IOException::class, InterruptedException::class)
    fun sendOpusHeaders(
        timeMs: Long,
        format: MediaFormat
    ): Boolean {
        // 分配空间
        val opusHeadArr = ByteArray(opusIdHeaderLength)
        val opusTagsArr = ByteArray(opusCommentHeaderLength)
        // 分配缓冲
        val bufferOfOpusHead = ByteBuffer.allocate(opusIdHeaderLength)
        val bufferOfOpusTags = ByteBuffer.allocate(opusCommentHeaderLength)
        // 写opus head
        writeOpusHead(format, opusHeadArr, 0)
        // 把OpusHeader封装到ogg内并发送
        bufferOfOpusHead.put(opusHeadArr)
        // flip sets position 0 and limit 19, so sendAudioData sees exactly the header bytes.
        bufferOfOpusHead.flip()
        pageSequence = 0
        sendAudioData(timeMs, bufferOfOpusHead)
        // 写opus tags
        writeOpusTags(format, opusTagsArr, 0)
        // 把opusTags封装到ogg内并发送
        bufferOfOpusTags.put(opusTagsArr)
        // Likewise limit 48 for the tags.
        bufferOfOpusTags.flip()
        return sendAudioData(timeMs, bufferOfOpusTags)
    }

    /**
     * 写 Opus tags
     */
    private fun writeOpusTags(
        audioFormat: MediaFormat,
        headerArr: ByteArray,
        offsetValue: Int
    ) {
        // Layout: 8-byte magic, 32-bit little-endian vendor length, vendor string, 32-bit comment
        // count, then each comment as length plus bytes; 48 bytes in all, matching
        // opusCommentHeaderLength.
        headerArr[offsetValue] = 79.toByte() // 'O'
        headerArr[offsetValue + 1] = 112.toByte() // 'p'
        headerArr[offsetValue + 2] = 117.toByte() // 'u'
        headerArr[offsetValue + 3] = 115.toByte() // 's'
        headerArr[offsetValue + 4] = 84.toByte() // 'T'
        headerArr[offsetValue + 5] = 97.toByte() // 'a'
        headerArr[offsetValue + 6] = 103.toByte() // 'g'
        headerArr[offsetValue + 7] = 115.toByte() // 's'

        headerArr[offsetValue + 8] = 9.toByte() // 厂商字符串长度
        headerArr[offsetValue + 9] = 0.toByte()
        headerArr[offsetValue + 10] = 0.toByte()
        headerArr[offsetValue + 11] = 0.toByte()

        headerArr[offsetValue + 12] = 83.toByte() // 'S'
        headerArr[offsetValue + 13] = 117.toByte() // 'u'
        headerArr[offsetValue + 14] = 112.toByte() // 'p'
        headerArr[offsetValue + 15] = 101.toByte() // 'e'
        headerArr[offsetValue + 16] = 114.toByte() // 'r'
        headerArr[offsetValue + 17] = 67.toByte() // 'C'
        headerArr[offsetValue + 18] = 97.toByte() // 'a'
        headerArr[offsetValue + 19] = 115.toByte() // 's'
        headerArr[offsetValue + 20] = 116.toByte() // 't'

        headerArr[offsetValue + 21] = 1.toByte() // 用户注释数量
        headerArr[offsetValue + 22] = 0.toByte()
        headerArr[offsetValue + 23] = 0.toByte()
        headerArr[offsetValue + 24] = 0.toByte()

        // Covers the comment bytes at 29..47, including the trailing 0.
        headerArr[offsetValue + 25] = 19.toByte() // 注释字符串长度
        headerArr[offsetValue + 26] = 0.toByte()
        headerArr[offsetValue + 27] = 0.toByte()
        headerArr[offsetValue + 28] = 0.toByte()

        headerArr[offsetValue + 29] = 69.toByte() // 'E'
        headerArr[offsetValue + 30] = 110.toByte() // 'n'
        headerArr[offsetValue + 31] = 99.toByte() // 'c'
        headerArr[offsetValue + 32] = 111.toByte() // 'o'
        headerArr[offsetValue + 33] = 100.toByte() // 'd'
        headerArr[offsetValue + 34] = 101.toByte() // 'e'
        headerArr[offsetValue + 35] = 114.toByte() // 'r'
        headerArr[offsetValue + 36] = 61.toByte() // '='
        headerArr[offsetValue + 37] = 97.toByte() // 'a'
        headerArr[offsetValue + 38] = 117.toByte() // 'u'
        headerArr[offsetValue + 39] = 100.toByte() // 'd'
        headerArr[offsetValue + 40] = 105.toByte() // 'i'
        headerArr[offsetValue + 41] = 111.toByte() // 'o'
        headerArr[offsetValue + 42] = 47.toByte() // '/'
        headerArr[offsetValue + 43] = 111.toByte() // 'o'
        headerArr[offsetValue + 44] = 112.toByte() // 'p'
        headerArr[offsetValue + 45] = 117.toByte() // 'u'
        headerArr[offsetValue + 46] = 115.toByte() // 's'
        headerArr[offsetValue + 47] = 0.toByte() // 字符串结尾
    }

    /**
     * 写 Opus Head
     */
    private fun writeOpusHead(
        audioFormat: MediaFormat,
        headerArr: ByteArray,
        offsetValue: Int
    ) {
        // 写opus head
        // Fills 19 bytes: magic, version, channels, pre-skip, sample rate, output gain, mapping
        // family.
        headerArr[offsetValue] = 79.toByte() // 'O'
        headerArr[offsetValue + 1] = 112.toByte() // 'p'
        headerArr[offsetValue + 2] = 117.toByte() // 'u'
        headerArr[offsetValue + 3] = 115.toByte() // 's'
        headerArr[offsetValue + 4] = 72.toByte() // 'H'
        headerArr[offsetValue + 5] = 101.toByte() // 'e'
        headerArr[offsetValue + 6] = 97.toByte() // 'a'
        headerArr[offsetValue + 7] = 100.toByte() // 'd'

        headerArr[offsetValue + 8] = 1.toByte() // 版本号(0：1)
        // Channel count is truncated to one byte.
        headerArr[offsetValue + 9] = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT).toByte()
        // Pre-skip of 0, 16-bit little-endian.
        headerArr[offsetValue + 10] = 0.toByte()
        headerArr[offsetValue + 11] = 0.toByte()

        val sampleRate: Int = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        // Little-endian; e.g. 48000 = 0xBB80 writes 80 BB 00 00.
        headerArr[offsetValue + 12] = (sampleRate and 0xFF).toByte()
        headerArr[offsetValue + 13] = ((sampleRate shr 8) and 0xFF).toByte()
        headerArr[offsetValue + 14] = ((sampleRate shr 16) and 0xFF).toByte()
        headerArr[offsetValue + 15] = ((sampleRate shr 24) and 0xFF).toByte()

        // Output gain 0 in bytes 16..17; byte 18 is mapping family 0.
        headerArr[offsetValue + 16] = 0.toByte()
        headerArr[offsetValue + 17] = 0.toByte()
        headerArr[offsetValue + 18] = 0.toByte() // 输出信道映射
    }

    /**
     * 发送音频数据（Opus封装到Ogg）
     *
     * @param realData 音频数据
     */
    @Throws(IOException::class, InterruptedException::class)
    fun sendAudioData(
        timeMs: Long,
        realData: ByteBuffer
    ): Boolean {
        // Example: 600 bytes gives 2 full segments and rest 90, so 3 lacing values and a 27 + 3 +
        // 600 = 630 byte page.
        val realLength: Int = realData.remaining()
        val fillSegCount: Byte = realLength.div(maxSegmentSize).toByte()
        val rest: Byte = realLength.rem(maxSegmentSize).toByte()
        var sent = false

        // 大于最大可能长度不处理
        if (realLength > maxPacketLength) {
            print("sendAudioRealData: bad packet length. \n")
            return false
        }

        // 段数量: the last lacing value is below 255 and ends the packet, 0 after whole segments
        val codeCount: Byte = (fillSegCount + 1).toByte()

        // 分配数据空间
        // 指定跨度数据的连续数据空间
        val oggPacketArr = ByteArray(oggHeaderLength + codeCount + realLength)// 申请最大长度(ogg头部+段总长度+包数据)

        // The page is built and sent under the lock, so concurrent callers get page numbers in
        // send order.
        sendLock.acquire()

        // Order matters: the header writes zeros into bytes 22..25, the checksum is computed over
        // the whole page with those zeros, then stored into them.
        try {
            // 写ogg头部
            writeOggPageHeader(codeCount, timeMs, oggPacketArr, 0)
            // 写段表和音频数据
            copyPayload(realData, fillSegCount, rest, oggPacketArr, oggHeaderLength)
            // 更新校验值
            // 更新校验值到包内
            writeChecksum(oggCrc(oggPacketArr, oggHeaderLength + codeCount + realLength), oggPacketArr, 0)
            // Advanced once per built page, so only the first page built gets the begin flag.
            pageSequence += 1
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // 发送ogg封包了的opus
        // Written under the lock too, so the debug file gets pages in send order.
        if (OpusDebugOutput.isEnabled) {
            OpusDebugOutput.opusOutput.write(oggPacketArr, 0, oggHeaderLength + codeCount + realLength)
        }

        // On a closed or unconnected socket the page is dropped, pageSequence has already
        // advanced, and false is returned.
        if (ScreenState.socket?.isClosed == false) {
            if (ScreenState.socket?.isConnected == true) {
                try {
                    // The lock keeps pages from concurrent callers from interleaving on the
                    // stream.
                    ScreenState.socket?.getOutputStream()?.write(oggPacketArr, 0, oggHeaderLength + codeCount + realLength)
                    sent = true
                } catch (e: IOException) {
                    // Once closed, later calls take the isClosed branch and return false until the
                    // socket is replaced.
                    ScreenState.socket?.close()
                    e.printStackTrace()
                }
            } else {
                print("Tcp Socket is disconnect\n")
            }
        } else {
            print("Tcp Socket is Closed\n")
        }
        sendLock.release()
        return sent
    }

    /**
     * 写 ogg 页面标头
     * @param headerCount 段数量
     * @param timeMs 页面时间(毫秒)
     * @param dataArr 目标数组
     * @param offsetValue 偏移
     */
    private fun writeOggPageHeader(
        headerCount: Byte,
        timeMs: Long,
        dataArr: ByteArray,
        offsetValue: Int
    ) {
        dataArr[offsetValue] = 79.toByte() // 'O' ogg帧头标识
        dataArr[offsetValue + 1] = 103.toByte() // 'g'
        dataArr[offsetValue + 2] = 103.toByte() // 'g'
        dataArr[offsetValue + 3] = 83.toByte() // 'S'
        dataArr[offsetValue + 4] = 0.toByte() // 版本号
        // Header type 2 marks the beginning of the stream; every later page uses 0.
        if (pageSequence == 0L) {
            dataArr[offsetValue + 5] = 2.toByte() // 流开始标志
        } else {
            dataArr[offsetValue + 5] = 0.toByte() // 非开始页
        }

        // Granule position: the page's time at Opus's 48 kHz granule clock, little-endian.
        val granule: Long = timeMs * 48
        dataArr[offsetValue + 6] = (granule and 0xFF).toByte() // 粒子位置
        dataArr[offsetValue + 7] = ((granule shr 8) and 0xFF).toByte()
        dataArr[offsetValue + 8] = ((granule shr 16) and 0xFF).toByte()
        dataArr[offsetValue + 9] = ((granule shr 24) and 0xFF).toByte()
        dataArr[offsetValue + 10] = ((granule shr 32) and 0xFF).toByte()
        dataArr[offsetValue + 11] = ((granule shr 40) and 0xFF).toByte()
        dataArr[offsetValue + 12] = ((granule shr 48) and 0xFF).toByte()
        dataArr[offsetValue + 13] = ((granule shr 56) and 0xFF).toByte()

        dataArr[offsetValue + 14] = (serialNumber and 0xFF).toByte() // 流序列号
        dataArr[offsetValue + 15] = ((serialNumber shr 8) and 0xFF).toByte()
        dataArr[offsetValue + 16] = ((serialNumber shr 16) and 0xFF).toByte()
        dataArr[offsetValue + 17] = ((serialNumber shr 24) and 0xFF).toByte()

        // Only the low 32 bits of pageSequence are written, little-endian.
        dataArr[offsetValue + 18] = (pageSequence and 0xFF).toByte() // 页面序列号
        dataArr[offsetValue + 19] = ((pageSequence shr 8) and 0xFF).toByte()
        dataArr[offsetValue + 20] = ((pageSequence shr 16) and 0xFF).toByte()
        dataArr[offsetValue + 21] = ((pageSequence shr 24) and 0xFF).toByte()
        // Must be zero while the CRC is computed; writeChecksum fills it afterwards.
        dataArr[offsetValue + 22] = 0.toByte() // 校验值
        dataArr[offsetValue + 23] = 0.toByte()
        dataArr[offsetValue + 24] = 0.toByte()
        dataArr[offsetValue + 25] = 0.toByte()

        // Segment count; must equal the number of lacing values copyPayload writes.
        dataArr[offsetValue + 26] = headerCount
    }

    /**
     * 写 ogg 段表和音频数据
     * @param payload 音频数据
     */
    private fun copyPayload(
        payload: ByteBuffer,
        fillSegCount: Byte,
        rest: Byte,
        buffer: ByteArray,
        offset: Int
    ) {
        var bufferOffset = offset

        // Each full segment gets lacing value 255.
        if (fillSegCount != 0.toByte()) {
            for (i in 0 until fillSegCount) {
                buffer[bufferOffset++] = maxSegmentSize.toByte()
            }
        }
        // A rest of 128..254 is negative as Byte, but its bit pattern is the unsigned lacing value,
        // e.g. 200 is stored as 0xC8. A rest of 0 ends a packet of whole segments.
        buffer[bufferOffset++] = rest
        // Consumes the payload: its position moves to its limit, so the caller's buffer has
        // nothing remaining afterwards.
        payload.get(buffer, bufferOffset, payload.remaining())
    }

    /**
     * 写 ogg 数据的校验值
     * @param checksum ogg 数据的校验值
     */
    private fun writeChecksum(
        checksum: Long,
        buffer: ByteArray,
        offset: Int
    ) {
        // Low byte first, into the field zeroed by writeOggPageHeader.
        val checksumStartOffset = offset + 22 // 22 页帧标头相对偏移地址
        buffer[checksumStartOffset] = (checksum and 0xFF).toByte()
        buffer[checksumStartOffset + 1] = ((checksum shr 8) and 0xFF).toByte()
        buffer[checksumStartOffset + 2] = ((checksum shr 16) and 0xFF).toByte()
        buffer[checksumStartOffset + 3] = ((checksum shr 24) and 0xFF).toByte()
    }
}
