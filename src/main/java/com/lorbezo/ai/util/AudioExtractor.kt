/*
 * Extracts the first audio track of a media file into a 16 kHz mono 16-bit PCM WAV file in app
 * storage. extractAudio creates the output file and hands it to extractPcmWavFromVideo, which
 * probes the first audio and video timestamps, prepends silence, and then feeds the track through
 * a MediaCodec decoder. Each decoded buffer is averaged down to mono, converted to 16-bit if it is
 * float, resampled by SampleRateConverter and buffered by PcmByteWriter. A 44-byte placeholder is
 * written first and overwritten with the real WAV header once the total data size is known. The
 * listener receives progress, then either a finish with the file path or an error.
 */
package com.lorbezo.ai.util

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale

/**
 * 音频提取工具类
 * 用于从视频文件中提取音频并保存为文件
 */
class AudioExtractor(private val context: Context) {

    /**
     * 从视频中提取音频
     * @param videoPath 视频文件路径
     * @param outputDir 输出目录，默认为应用私有目录
     * @param fileName 输出文件名，默认为 audio_时间戳.wav
     * @param progressCallback 进度回调（可为 null）
     * @return 提取出的音频文件，失败返回 null
     */
    fun extractAudio(
        videoPath: String,
        outputDir: File? = null, fileName: String? = null,
        progressCallback: ExtraAudioListener?
    ): File? {
        // The output file is created before the try, so the catch can delete a partly written
        // file. On any failure the listener gets dealError and the caller gets null. On success it
        // gets dealFinish with the absolute path.
        val outputFile = createOutputFile(outputDir, fileName)
        Log.d(TAG, "输出文件: ${outputFile.absolutePath}")

        return try {
            val result = extractPcmWavFromVideo(videoPath, outputFile, progressCallback)
            progressCallback?.dealFinish(result.absolutePath)
            result
        } catch (e: Exception) {
            Log.e(TAG, "音频提取失败", e)
            if (outputFile.exists()) outputFile.delete()
            progressCallback?.dealError(e.message.toString())
            null
        }
    }

    /**
     * 提取音频轨道，解码 -> PCM16（16kHz 单声道）-> 写 WAV
     */
    private fun extractPcmWavFromVideo(
        videoPath: String,
        outputFile: File,
        progressCallback: ExtraAudioListener?
    ): File {
        // The extractor, codec and file are nullable locals declared outside the try so the
        // finally block can release whatever was opened, even if a later step throws.
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        var raf: RandomAccessFile? = null

        try {
            extractor.setDataSource(videoPath)

            // Each probe opens its own extractor, so the main extractor's track selection and read
            // position are not disturbed. Either probe is null when that kind of track is missing.
            val audioPtsUs = probeFirstSampleTimeUs(videoPath, mimePrefix = "audio/")
            val videoPtsUs = probeFirstSampleTimeUs(videoPath, mimePrefix = "video/")
            // Only negative or missing timestamps are dropped. For example, audio at 120000 us and
            // video at 0 us give an origin of 0. The value is only logged.
            val originUs = listOfNotNull(audioPtsUs, videoPtsUs).filter { it >= 0 }.minOrNull() ?: 0L

            val (audioTrackIndex, audioFormat) = findAudioTrack(extractor)
            if (audioTrackIndex == -1) {
                throw IOException("未找到音频轨道")
            }

            val mime = audioFormat.getString(MediaFormat.KEY_MIME); if (mime.isNullOrEmpty()) {
                throw IOException("音频格式不支持")
            }

            // A duration of -1 means no progress is reported during the loop. Only the final 100
            // is sent.
            val durationUs = if (audioFormat.containsKey(MediaFormat.KEY_DURATION)) audioFormat.getLong(MediaFormat.KEY_DURATION) else -1L

            extractor.selectTrack(audioTrackIndex)
            codec = createAndConfigureAudioDecoder(mime, audioFormat)
            codec.start()

            val bufferInfo = MediaCodec.BufferInfo()
            // The file is truncated and 44 zero bytes are reserved, so PCM data starts right after
            // the header slot that writeWavHeader fills at the end.
            raf = RandomAccessFile(outputFile, "rw").apply {
                setLength(0)
                write(ByteArray(WAV_HEADER_SIZE))
            }

            // The container's rate and channel count seed the converter, so output decoded before
            // any format change is still resampled. A rate of 0 leaves the converter null, and
            // samples pass through at their input rate until the decoder reports a rate.
            var inputFormatSampleRate = if (audioFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 0
            var inputFormatChannelCount = if (audioFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 1
            var inputFormatPcmEncoding = AudioFormat.ENCODING_PCM_16BIT
            var converter: SampleRateConverter? = if (inputFormatSampleRate > 0) {
                SampleRateConverter(inputFormatSampleRate, TARGET_SAMPLE_RATE)
            } else null

            // totalBytes sums the byte counts returned by every writer call, silence included. It
            // becomes the WAV data size, so every write must go through a path that reports its
            // bytes.
            var totalBytes = 0L
            val pcmWriter = PcmByteWriter(raf = raf)

            // 对齐时间线：在开头补静音
            val silenceSamples = MediaTimelineMath.leadingSilenceSampleCount(audioPtsUs, videoPtsUs, TARGET_SAMPLE_RATE)
            totalBytes += pcmWriter.writeSilenceSamples(silenceSamples)
            Log.i(TAG, "timeline originUs=$originUs audioFirstUs=$audioPtsUs videoFirstUs=$videoPtsUs silenceSamples=$silenceSamples")

            // Input and output end-of-stream are tracked separately. The decoder may still hold
            // frames after the last input sample is queued, so the loop runs until the output side
            // sees the flag.
            var sawInputEos = false
            var sawOutputEos = false
            var lastProgress = -1

            while (!sawOutputEos) {
                if (!sawInputEos) {
                    val inIndex = codec.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inIndex) ?: continue
                        inputBuffer.clear()
                        val size = extractor.readSampleData(inputBuffer, 0)
                        if (size < 0) {
                            // A zero-length buffer carrying the end-of-stream flag tells the
                            // decoder that no more input follows. It then drains and marks its
                            // last output buffer the same way.
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sawInputEos = true
                        } else {
                            val pts = extractor.sampleTime
                            codec.queueInputBuffer(inIndex, 0, size, pts, 0)
                            extractor.advance()

                            if (durationUs > 0 && pts >= 0) {
                                // Progress comes from input timestamps, not from decoded output.
                                // For example, pts 5000000 with duration 20000000 gives 25.
                                // Callbacks fire only when the integer percentage changes.
                                val p = ((pts * 100) / durationUs).toInt().coerceIn(0, 100)
                                if (p != lastProgress) {
                                    lastProgress = p
                                    progressCallback?.dealProgress(p)
                                }
                            }
                        }
                    }
                }

                // A dequeue that times out or returns another info code matches no branch below,
                // and the loop simply tries again.
                val outIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)
                when {
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val fmt = codec.outputFormat
                        // The decoder's real output format replaces the container values. A
                        // missing encoding key means 16-bit. The converter is rebuilt with its
                        // accumulator reset, so any new rate takes effect from the next buffer.
                        inputFormatPcmEncoding = if (fmt.containsKey(MediaFormat.KEY_PCM_ENCODING)) fmt.getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT
                        if (fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) inputFormatSampleRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        if (fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) inputFormatChannelCount = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

                        converter = if (inputFormatSampleRate > 0) {
                            SampleRateConverter(inputFormatSampleRate, TARGET_SAMPLE_RATE)
                        } else null
                    }


                    outIndex >= 0 -> {
                        val outBuf = codec.getOutputBuffer(outIndex)
                        if (outBuf != null && bufferInfo.size > 0) {
                            // Only the valid region given by offset and size is copied out,
                            // because the codec buffer may hold more bytes than the current frame.
                            outBuf.position(bufferInfo.offset); outBuf.limit(bufferInfo.offset + bufferInfo.size)
                            val pcmBytes = ByteArray(bufferInfo.size)
                            outBuf.get(pcmBytes)

                            totalBytes += if (inputFormatPcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
                                writeFloatPcmAsWavPcm16(
                                    input = pcmBytes,
                                    inputChannelCount = inputFormatChannelCount,
                                    converter = converter,
                                    writer = pcmWriter
                                )
                            } else {
                                writePcm16AsWavPcm16(
                                    input = pcmBytes,
                                    inputChannelCount = inputFormatChannelCount,
                                    converter = converter,
                                    writer = pcmWriter
                                )
                            }
                        }

                        // Every output buffer is returned to the codec, even an empty one, or the
                        // decoder would run out of buffers. The end-of-stream check reads
                        // bufferInfo after release because the flags were already copied there.
                        codec.releaseOutputBuffer(outIndex, false)
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            sawOutputEos = true
                        }
                    }
                }
            }

            // Up to 8 KB can still sit in the writer's buffer. It must reach the file before the
            // header is written and the file is closed.
            pcmWriter.flush()

            raf!!.seek(0)
            writeWavHeader(
                raf = raf,
                dataSize = totalBytes,
                sampleRate = TARGET_SAMPLE_RATE,
                channels = 1,
                bitsPerSample = 16
            )

            progressCallback?.dealProgress(100)
            return outputFile
        } finally {
            // Each release runs inside its own runCatching, so one failure neither skips the
            // others nor replaces an exception already thrown from the try.
            runCatching { raf?.close() }
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor.release() }
        }
    }

    /**
     * The input is read as interleaved little-endian 16-bit frames, and each frame becomes one
     * averaged mono sample. For example, stereo samples 1000 and -200 give 400. A trailing partial
     * frame is averaged over the channels present, and an odd last byte is ignored. The return
     * value counts bytes handed to the writer, which can be more or fewer than the input after
     * resampling.
     */
    private fun writePcm16AsWavPcm16(
        input: ByteArray,
        inputChannelCount: Int,
        converter: SampleRateConverter?,
        writer: PcmByteWriter
    ): Long {
        if (input.isEmpty()) return 0L
        var bytesWritten = 0L

        var offset = 0
        while (offset + 1 < input.size) {
            val s = if (inputChannelCount <= 1) {
                readShortLE(input, offset)
            } else {
                var sum = 0
                var count = 0
                var i = offset
                while (count < inputChannelCount && i + 1 < input.size) {
                    sum += readShortLE(input, i).toInt()
                    i += 2
                    count++
                }
                if (count > 0) (sum / count).toShort() else 0.toShort()
            }

            if (converter == null) {
                writer.writeShortLE(s)
                bytesWritten += 2
            } else {
                converter.accept(s) { out ->
                    writer.writeShortLE(out)
                    bytesWritten += 2
                }
            }

            // The step is one whole frame, and at least 2 bytes even when the channel count is 0
            // or negative.
            offset += 2 * inputChannelCount.coerceAtLeast(1)
        }
        return bytesWritten
    }

    /**
     * The input is read as little-endian 32-bit floats. Channels are averaged per frame, and the
     * result is clamped to [-1, 1] and scaled by 32767 with truncation toward zero, so 0.5 becomes
     * 16383. Floats left over after the last whole frame are ignored.
     */
    private fun writeFloatPcmAsWavPcm16(
        input: ByteArray,
        inputChannelCount: Int,
        converter: SampleRateConverter?,
        writer: PcmByteWriter
    ): Long {
        if (input.isEmpty()) return 0L
        var bytesWritten = 0L

        val bb = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN)
        val fb = bb.asFloatBuffer()
        val frameCount = fb.remaining() / inputChannelCount.coerceAtLeast(1)
        for (i in 0 until frameCount) {
            var sum = 0f
            var count = 0
            while (count < inputChannelCount && fb.hasRemaining()) {
                sum += fb.get()
                count++
            }
            val avg = if (count > 0) sum / count else 0f
            val clamped = avg.coerceIn(-1f, 1f)
            val s16 = (clamped * Short.MAX_VALUE).toInt().toShort()

            if (converter == null) {
                writer.writeShortLE(s16)
                bytesWritten += 2
            } else {
                converter.accept(s16) { out ->
                    writer.writeShortLE(out)
                    bytesWritten += 2
                }
            }
        }

        return bytesWritten
    }

    /**
     * Two bytes are combined little-endian and reinterpreted as signed. For example, 0x34 0x12
     * gives 0x1234, and 0xFF 0xFF gives -1.
     */
    private fun readShortLE(bytes: ByteArray, offset: Int): Short {
        val b0 = bytes[offset].toInt() and 0xFF
        val b1 = (bytes[offset + 1].toInt() and 0xFF) shl 8
        return (b0 or b1).toShort()
    }

    /**
     * Collects samples in an 8 KB array and writes them to the file in blocks. The buffer size is
     * even, so a 2-byte sample never straddles a flush.
     */
    private class PcmByteWriter(private val raf: RandomAccessFile) {
        private val buffer = ByteArray(8 * 1024)
        private var pos = 0

        fun writeShortLE(value: Short) {
            if (pos + 2 > buffer.size) flush()
            buffer[pos++] = (value.toInt() and 0xFF).toByte()
            buffer[pos++] = ((value.toInt() shr 8) and 0xFF).toByte()
        }

        /** 写入 sampleCount 个 0（单声道 16-bit 静音点），返回写入字节数 */
        fun writeSilenceSamples(sampleCount: Long): Long {
            var remaining = sampleCount.coerceAtLeast(0L)
            while (remaining > 0) {
                writeShortLE(0)
                remaining -= 1
            }
            return sampleCount.coerceAtLeast(0L) * 2L
        }

        fun flush() {
            if (pos <= 0) return
            raf.write(buffer, 0, pos)
            pos = 0
        }
    }

    /**
     * Resamples by repeating or dropping whole samples, with no interpolation. Each input adds
     * target/input to an accumulator, and one output is emitted per whole unit reached. For
     * example, 8000 to 16000 gives a step of 2, so every sample is written twice. 48000 to 16000
     * gives a step of one third, so about every third sample is kept. A single instance must see
     * samples in stream order, because the fractional remainder carries between calls.
     */
    private class SampleRateConverter(
        inputSampleRate: Int,
        private val targetSampleRate: Int
    ) {
        private val step: Double = targetSampleRate.toDouble() / inputSampleRate.toDouble()
        private var acc: Double = 0.0

        fun accept(sample: Short, out: (Short) -> Unit) {
            acc += step
            while (acc >= 1.0) {
                out(sample)
                acc -= 1.0
            }
        }
    }

    /**
     * Writes the 44-byte canonical PCM WAV header at the file's current position. For 16000 Hz
     * mono 16-bit, byteRate is 32000 and blockAlign is 2. The RIFF size is the data size plus 36,
     * which is the header bytes that follow the size field.
     */
    private fun writeWavHeader(
        raf: RandomAccessFile,
        dataSize: Long,
        sampleRate: Int,
        channels: Int,
        bitsPerSample: Int
    ) {
        val byteRate = sampleRate * channels * bitsPerSample / 8
        val blockAlign = channels * bitsPerSample / 8
        val chunkSize = 36 + dataSize

        raf.writeBytes("RIFF")
        writeIntLE(raf, chunkSize.toInt())
        raf.writeBytes("WAVE")

        raf.writeBytes("fmt ")
        writeIntLE(raf, 16) // Subchunk1Size for PCM
        writeShortLE(raf, 1.toShort()) // AudioFormat: PCM
        writeShortLE(raf, channels.toShort())
        writeIntLE(raf, sampleRate)
        writeIntLE(raf, byteRate)
        writeShortLE(raf, blockAlign.toShort())
        writeShortLE(raf, bitsPerSample.toShort())

        raf.writeBytes("data")
        writeIntLE(raf, dataSize.toInt())
    }

    /**
     * Writes the low byte first, as the RIFF format requires. RandomAccessFile's own writeInt
     * would write the high byte first.
     */
    private fun writeIntLE(raf: RandomAccessFile, value: Int) {
        raf.write(value and 0xFF)
        raf.write((value shr 8) and 0xFF)
        raf.write((value shr 16) and 0xFF)
        raf.write((value shr 24) and 0xFF)
    }

    private fun writeShortLE(raf: RandomAccessFile, value: Short) {
        raf.write(value.toInt() and 0xFF)
        raf.write((value.toInt() shr 8) and 0xFF)
    }

    /**
     * 创建并配置音频解码器（优先干净format，失败降级原始format）
     */
    private fun createAndConfigureAudioDecoder(mime: String, source: MediaFormat): MediaCodec {
        val sampleRate = if (source.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            source.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        } else {
            TARGET_SAMPLE_RATE
        }
        val channelCount = if (source.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            source.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        } else {
            1
        }

        var firstDecoder: MediaCodec? = null
        return try {
            val decoder = MediaCodec.createDecoderByType(mime)
            firstDecoder = decoder
            val inputFormat = MediaFormat.createAudioFormat(mime, sampleRate, channelCount)
            val csd0 = source.getByteBuffer("csd-0")
            if (csd0 != null) {
                val csd = ByteBuffer.allocate(csd0.remaining()).put(csd0.duplicate())
                csd.flip()
                inputFormat.setByteBuffer("csd-0", csd)
            }
            decoder.configure(inputFormat, null, null, 0)
            decoder
        } catch (e: Exception) {
            Log.w(TAG, "干净format配置解码器失败，降级透传原始format: ${e.message}")
            runCatching { firstDecoder?.release() }
            val decoder = MediaCodec.createDecoderByType(mime)
            decoder.configure(source, null, null, 0)
            decoder
        }
    }

    /**
     * 查找音频轨道
     * 
     * @return Pair<轨道索引, MediaFormat>，未找到返回 -1 和空 MediaFormat
     */
    private fun findAudioTrack(extractor: MediaExtractor): Pair<Int, MediaFormat> {
        // Returns the first track whose mime starts with audio/. The -1 index with a placeholder
        // format tells the caller that no track was found.
        for (i in 0 until extractor.trackCount) {
            val format = extractor.getTrackFormat(i)
            val mime = format.getString(MediaFormat.KEY_MIME)
            if (mime != null && mime.startsWith("audio/")) {
                return Pair(i, format)
            }
        }
        return Pair(-1, MediaFormat.createAudioFormat("", 0, 0))
    }

    /**
     * 探测指定 mime 前缀轨道前 64 个样本中最小的样本时间，失败或无此轨道返回 null。
     */
    private fun probeFirstSampleTimeUs(videoPath: String, mimePrefix: String): Long? {
        val probe = MediaExtractor()
        return try {
            probe.setDataSource(videoPath)
            var trackIndex = -1
            for (i in 0 until probe.trackCount) {
                val mime = probe.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
                if (mime != null && mime.startsWith(mimePrefix)) {
                    trackIndex = i
                    break
                }
            }
            if (trackIndex < 0) return null
            probe.selectTrack(trackIndex)
            var firstPts: Long? = null
            var samples = 0
            // Up to 64 samples are read and the minimum timestamp is kept, because samples in read
            // order need not be in time order. Reading stops early at a negative time or at the
            // end of the track.
            while (samples < 64) {
                val pts = probe.sampleTime
                if (pts < 0) break
                firstPts = if (firstPts == null) pts else minOf(firstPts, pts)
                samples++
                if (!probe.advance()) break
            }
            firstPts
        } catch (e: Exception) {
            Log.w(TAG, "探测${mimePrefix}首个 PTS 失败: ${e.message}")
            null
        } finally {
            runCatching { probe.release() }
        }
    }

    /**
     * 创建输出文件
     */
    private fun createOutputFile(outputDir: File?, fileName: String?): File {
        // Defaults to the app's internal files directory. The .wav extension is always appended,
        // so callers pass a name without one. The default name has one-second resolution, and any
        // existing file with the same name is deleted first.
        val targetDir = outputDir ?: context.filesDir
        if (!targetDir.exists()) {
            targetDir.mkdirs()
        }

        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val name = fileName ?: "audio_$timestamp"
        val file = File(targetDir, "$name${WAV_EXTENSION}")

        if (file.exists()) {
            file.delete()
        }

        return file
    }

    /**
     * 从本地路径提取音频
     * 
     * @param videoPath 视频文件路径
     * @param outputDir 输出目录
     * @param fileName 输出文件名
     * @return 提取出的音频文件，失败返回 null
     */
    fun extractAudioFromPath(
        videoPath: String,
        outputDir: File? = null,
        fileName: String? = null,
        progressCallback: ExtraAudioListener?
    ): File? {
        // Logs the path and delegates to extractAudio with the same arguments and the same
        // null-on-failure result.
        LogUtil.i(TAG,"extractAudioFromPath--->"+videoPath)
        val audioFile = extractAudio(videoPath, outputDir, fileName,progressCallback)
        return audioFile
    }

    /**
     * Reads the whole file into memory and returns it as standard Base64 with no line breaks,
     * despite the name. A missing file throws rather than returning empty.
     */
    fun wavToByteArray(filePath: String): String {
        val audioFile = File(filePath)
        val audioBytes = audioFile.readBytes()
        // 转 Base64 字符串（无换行）
        return Base64.getEncoder().encodeToString(audioBytes)
    }

    companion object {
        private const val TAG = "AudioExtractor"
        /**
         * Both dequeue calls wait up to 10 ms each per loop pass.
         */
        private const val TIMEOUT_US = 10000L
        private const val WAV_EXTENSION = ".wav"
        private const val TARGET_SAMPLE_RATE = 16000
        /**
         * This equals the total byte count written by writeWavHeader, so the reserved slot and the
         * final header line up.
         */
        private const val WAV_HEADER_SIZE = 44
    }
}
