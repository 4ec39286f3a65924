/*
 * Mixes a background audio file into a video's soundtrack and writes an MP4 whose video samples
 * are copied unchanged from the input. mixBgmToVideoWithProgress opens extractors for the video,
 * its optional audio track and the background track. It decodes both audio sources through
 * OptimizedAudioDecodePipe, which resamples and rechannels them into fixed blocks, sums each block
 * with the background at 0.35 gain and feeds the result to an AAC encoder whose output goes to a
 * MediaMuxer. The muxer starts only when the encoder reports its output format, so the audio stage
 * must run before the video copy writes any samples. The asset entry points first copy the
 * background asset to a cache file, and in place mode writes to a temporary file that replaces the
 * input at the end. Progress is reported in fixed bands: setup up to 0.25, audio 0.25 to 0.65,
 * video 0.7 to 0.9, then 1.0.
 */
package com.lorbezo.ai.util

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 全新视频音频混合工具
 * 支持将背景音乐混入视频，并支持进度显示
 */
object NewDealMediaMuxer {
    /**
     * Receives a fraction between 0 and 1 and a status text; the mixer calls it directly on the
     * thread that runs the mix, so a slow handler delays encoding.
     */
    interface ProgressCallback {
        fun onProgress(progress: Float, message: String)
    }
    const val TAG = "NewDealMediaMuxer"
    /**
     * Result codes passed as the first argument of the (Int, String) callback, paired with a
     * readable message; DEAL_FAIL covers both input problems found during setup and exceptions
     * thrown while processing.
     */
    const val DEAL_FAIL = -1
    const val DEAL_SUCCESS = 1

    /**
     * 外部调用主方法
     * @param inputVideoPath 输入视频文件路径
     * @param bgmPath 背景音乐文件路径
     * @param outputPath 输出视频文件路径
     * @param overwriteInPlace 是否原地覆盖
     * @param callback 处理结果回调
     */
    fun mixBgmToVideo(
        inputVideoPath: String,
        bgmPath: String,
        outputPath: String,
        overwriteInPlace: Boolean = false,
        callback: (Int, String) -> Unit
    ) {
        // Runs the whole mix synchronously on the calling thread with no progress reporting and
        // reports its outcome through callback.
        mixBgmToVideoWithProgress(inputVideoPath, bgmPath, outputPath, overwriteInPlace, callback, null)
    }

    /**
     * 带进度回调的外部调用主方法
     * @param inputVideoPath 输入视频文件路径
     * @param bgmPath 背景音乐文件路径
     * @param outputPath 输出视频文件路径
     * @param overwriteInPlace 是否原地覆盖
     * @param callback 处理结果回调
     * @param progressCallback 进度回调
     */
    fun mixBgmToVideoWithProgress(
        inputVideoPath: String,
        bgmPath: String,
        outputPath: String,
        overwriteInPlace: Boolean = false,
        callback: (Int, String) -> Unit,
        progressCallback: ProgressCallback? = null
    ) {
        // Paths are compared as plain strings, so two spellings of the same file, such as a
        // relative and an absolute path, count as different and skip this guard; inPlace is true
        // only when the paths match and overwriting was requested.
        val sameFile = outputPath == inputVideoPath
        val inPlace = overwriteInPlace && sameFile
        if (sameFile && !overwriteInPlace) {
            callback(DEAL_FAIL, "输入输出路径不能相同。若需原地覆盖，请将 overwriteInPlace=true")
            return
        }
        // The temporary file sits in the output's own directory, named after it with a millisecond
        // suffix, so the final renameTo moves within one directory; a path with no parent falls
        // back to the current directory.
        val tempOutput: File? = if (inPlace) {
            val out = File(outputPath)
            File(out.parentFile ?: File("."), out.name + ".mix_tmp_" + System.currentTimeMillis())
        } else null
        // The muxer writes to the temporary file in place mode and straight to outputPath
        // otherwise.
        val finalOut = tempOutput?.absolutePath ?: outputPath

        // Every codec, extractor and the muxer are declared outside the try so closeAll in finally
        // can release whichever of them were created before a return or exception.
        var vEx: MediaExtractor? = null    // video extractor
        var iaEx: MediaExtractor? = null   // input audio extractor
        var bgmEx: MediaExtractor? = null  // bgm extractor
        var inAudioDec: MediaCodec? = null
        var bgmDec: MediaCodec? = null
        var enc: MediaCodec? = null
        var muxer: MediaMuxer? = null
        // Shared by drainMuxEncoder and the end-of-stream drain loop below; each
        // dequeueOutputBuffer call overwrites it, so it is read right after the call that filled
        // it.
        val bufferInfo = MediaCodec.BufferInfo()
        // muxerStarted and audioTrackOut are set together the first time the encoder reports its
        // output format; encoded samples that come out before that are released without being
        // written.
        var muxerStarted = false
        var audioTrackOut = -1

        // Each stop and release is wrapped in runCatching so one failing call, such as stopping a
        // muxer that never started, does not skip releasing the rest. On success muxer is already
        // null here, so it is not stopped twice.
        fun closeAll() {
            runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
            runCatching { enc?.stop() }
            runCatching { enc?.release() }
            runCatching { inAudioDec?.stop() }
            runCatching { inAudioDec?.release() }
            runCatching { bgmDec?.stop() }
            runCatching { bgmDec?.release() }
            runCatching { vEx?.release() }
            runCatching { iaEx?.release() }
            runCatching { bgmEx?.release() }
        }

        // Pulls every encoded buffer the encoder has ready, waiting 1 ms per poll, and writes them
        // to the audio track. The first output-format change adds the audio track and starts the
        // muxer; the video track was added earlier, since MediaMuxer accepts no new tracks after
        // start. Returns true when a format change or a written sample was seen.
        fun drainMuxEncoder(mediaMuxer: MediaMuxer): Boolean {
            var drained = false
            while (true) {
                val outIndex = enc!!.dequeueOutputBuffer(bufferInfo, 1000)
                when {
                    outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> break
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // Guarded so a repeated format change cannot call addTrack or start on an
                        // already started muxer, which would throw.
                        if (!muxerStarted) {
                            audioTrackOut = mediaMuxer.addTrack(enc!!.outputFormat)
                            mediaMuxer.start()
                            muxerStarted = true
                        }
                        drained = true
                    }
                    outIndex >= 0 -> {
                        val outData = enc!!.getOutputBuffer(outIndex)
                        // Empty buffers, such as a bare end-of-stream marker, and anything
                        // produced before the muxer started are released without writing; position
                        // and limit restrict the write to the valid bytes.
                        if (outData != null && bufferInfo.size > 0 && muxerStarted) {
                            outData.position(bufferInfo.offset)
                            outData.limit(bufferInfo.offset + bufferInfo.size)
                            mediaMuxer.writeSampleData(audioTrackOut, outData, bufferInfo)
                            drained = true
                        }
                        enc!!.releaseOutputBuffer(outIndex, false)
                        // Stops at end of stream instead of polling again.
                        if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
                    }
                }
            }
            return drained
        }

        try {
            // Progress: 开始处理
            progressCallback?.onProgress(0.05f, "正在分析视频文件...")
            // 1. 视频源分析
            vEx = MediaExtractor()
            // An unreadable path throws here and ends in the outer catch, which reports DEAL_FAIL
            // with the exception message.
            vEx.setDataSource(inputVideoPath)
            // Takes the first track whose MIME starts with video/; any other video tracks are not
            // copied.
            val vIdx = selectTrack(vEx, "video/")
            if (vIdx < 0) {
                callback(DEAL_FAIL, "未找到视频轨道")
                return
            }
            // lastSampleTimeUs selects this track on vEx and reads it to the end; vEx is not read
            // again, because the video samples are copied later through a fresh extractor.
            val vFmt = vEx.getTrackFormat(vIdx)
            // When the format states no duration, the last video sample time is used. Only a
            // result of 0 leaves the frame total below unbounded.
            val movieDurationUs = if (vFmt.containsKey(MediaFormat.KEY_DURATION)) vFmt.getLong(MediaFormat.KEY_DURATION) else lastSampleTimeUs(vEx, vIdx)

            // Progress: 分析音频轨道
            progressCallback?.onProgress(0.1f, "正在分析音频轨道...")

            // 2. 输入音频源（可有可无）
            iaEx = MediaExtractor()
            // A second extractor on the same file keeps the audio read position independent of
            // vEx; a missing audio track is allowed and leaves hasInAudio false.
            iaEx.setDataSource(inputVideoPath)
            val iaIdx = selectTrack(iaEx, "audio/")
            val hasInAudio = iaIdx >= 0
            val inAudioFmt = if (hasInAudio) iaEx.getTrackFormat(iaIdx).also { iaEx.selectTrack(iaIdx) } else null
            // Both are 0 when the video has no audio; the target values below then come from the
            // background track. A present format lacking the rate or channel key makes getInteger
            // throw, ending in the outer catch.
            val inAudioRate = inAudioFmt?.getInteger(MediaFormat.KEY_SAMPLE_RATE) ?: 0
            val inAudioCh = inAudioFmt?.getInteger(MediaFormat.KEY_CHANNEL_COUNT) ?: 0

            // 3. 背景音源
            bgmEx = MediaExtractor()
            bgmEx.setDataSource(bgmPath)
            val bgmIdx = selectTrack(bgmEx, "audio/")
            // Unlike the original audio, a background file without an audio track is a hard
            // failure, reported before any codec is created.
            if (bgmIdx < 0) {
                callback(DEAL_FAIL, "未找到背景音轨")
                return
            }
            bgmEx.selectTrack(bgmIdx)
            val bgmFmt = bgmEx.getTrackFormat(bgmIdx)
            val bgmRate = bgmFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            val bgmCh = bgmFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

            // Progress: 准备编码器
            progressCallback?.onProgress(0.15f, "正在初始化编码器...")

            // 4. AAC 编码设置
            val targetRate = if (hasInAudio) inAudioRate else bgmRate
            // The original audio sets the output format when present, so the video's own sound
            // keeps its rate; a 44100 Hz stereo video with a 48000 Hz mono background encodes at
            // 44100 Hz stereo and only the background is converted. coerceIn maps 6 channels to 2
            // and 0 to 1, so the check below can fail only on the rate.
            val targetCh = if (hasInAudio) inAudioCh else bgmCh
            // 确保通道数为1或2
            val safeCh = targetCh.coerceIn(1, 2)
            // 确保参数有效
            if (targetRate <= 0 || safeCh <= 0) {
                callback(DEAL_FAIL, "无效的音频参数: 采样率=$targetRate, 通道数=$safeCh")
                return
            }
            Log.d(TAG, "音频参数: 采样率=$targetRate, 通道数=$safeCh, 视频时长=${movieDurationUs}us")
            // AAC-LC at 128 kbit/s. The MAX_INPUT_SIZE of 16384 bytes is a request; the encoder's
            // actual input buffer capacity is checked per block below to choose between one push
            // and split pushes.
            val encFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, targetRate, safeCh)
            encFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            encFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
            encFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
            // The encoder is started before the decoders and the muxer, so a failure creating any
            // later component still reaches closeAll with enc set.
            enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            enc.configure(encFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            enc.start()

            // 5. 输入音频解码（如有）
            if (hasInAudio && inAudioFmt != null) {
                // selectTrack returns only tracks that have a MIME string, so the !! on KEY_MIME
                // holds; the decoder takes the extractor's format unchanged.
                inAudioDec = MediaCodec.createDecoderByType(inAudioFmt.getString(MediaFormat.KEY_MIME)!!)
                inAudioDec.configure(inAudioFmt, null, null, 0)
                inAudioDec.start()
            }
            // 6. 背景音解码
            bgmDec = MediaCodec.createDecoderByType(bgmFmt.getString(MediaFormat.KEY_MIME)!!)
            bgmDec.configure(bgmFmt, null, null, 0)
            bgmDec.start()

            // Progress: 初始化混音器
            progressCallback?.onProgress(0.2f, "正在初始化混音器...")

            // 7. Mux (分离/复用) 设置
            muxer = MediaMuxer(finalOut, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            // The video track is added first, before drainMuxEncoder adds the audio track and
            // starts the muxer, because MediaMuxer needs all tracks registered before start.
            val vTrackOut = muxer.addTrack(vFmt)

            // 8. 精确采样控制 - 计算需要的音频样本数
            val totalFrames = if (movieDurationUs > 0)
                (movieDurationUs * targetRate) / 1_000_000
            else Long.MAX_VALUE
            // A block is 512 frames of interleaved 16-bit samples, 1024 shorts for stereo.
            // totalFrames counts frames per channel: a 10 s video at 44100 Hz gives 441000, and
            // since whole blocks are encoded until produced reaches it, 862 blocks give 441344
            // frames.
            val frameBlockSize = safeCh * 512 // 块大小

            // 9. 混音&编码主循环
            val vAudioPipe = if (inAudioDec != null && inAudioFmt != null)
                // The original audio is decoded once and not looped; when it runs out its reads
                // return silence while the background continues.
                OptimizedAudioDecodePipe(iaEx, inAudioDec!!, inAudioRate, inAudioCh, false)
            else null

            // The background pipe loops, so music shorter than the video restarts from its
            // beginning, up to the pipe's restart limit.
            val bgmPipe = OptimizedAudioDecodePipe(bgmEx, bgmDec!!, bgmRate, bgmCh, true)

            // Progress: 开始音频混音处理
            progressCallback?.onProgress(0.25f, "正在处理音频混音...")
            // produced counts encoded frames per channel, not shorts; it sets every presentation
            // timestamp through samplesToUs and decides when the loop ends.
            var produced = 0L
            var lastProduced = 0L  // 用于检测进度停滞
            var noProgressCount = 0  // 无进度计数
            var lastProgressTime = System.currentTimeMillis()
            var interrupted = false  // 被中断时跳过发送流结束
            // Each pass reads one block from each pipe, mixes them and hands the result to the
            // encoder, draining encoded output along the way.
            while (totalFrames == Long.MAX_VALUE || produced < totalFrames) {
                // 读取所需采样
                val aAudio = vAudioPipe?.readAsTargetPcm(frameBlockSize, targetRate, safeCh)
                // Both pipes return blocks already converted to targetRate and safeCh, so samples
                // at equal indices line up in time and channel.
                val bAudio = bgmPipe.readAsTargetPcm(frameBlockSize, targetRate, safeCh)
                val readLen = bAudio.size
                // copyOf pads a short background block with zeros, so the mix loops below can
                // index the full block length.
                if (readLen < frameBlockSize) {
                    Log.w(TAG, "背景音乐数据不足: $readLen < $frameBlockSize")
                    val paded = bAudio.copyOf(frameBlockSize)
                    // 将原始音频和背景音乐混合
                    val mixed = ShortArray(frameBlockSize)
                    // With the background at 0.35 and the original at 1.0, 20000 + 0.35 × 30000 =
                    // 30500 stays in range, while 30000 + 10500 = 40500 is clamped to 32767 by
                    // clamp16.
                    val bgmVolume = 0.35f // 调低背景音乐音量，防止爆音
                    val origVolume = 1.0f // 原始音频保持原音量
                    val audioData = aAudio
                    if (audioData != null) {
                        val origAudio = if (audioData.size < frameBlockSize) {
                            Log.w(TAG, "原始音频数据不足: ${audioData.size} < $frameBlockSize")
                            audioData.copyOf(frameBlockSize)
                        } else audioData
                        
                        // Samples are scaled, truncated to Int and summed per index across the
                        // interleaved channels; the Int sum cannot overflow and clamp16 brings it
                        // back into 16-bit range.
                        for (i in 0 until frameBlockSize) {
                            val origSample = (origAudio[i] * origVolume).toInt()
                            val bgmSample = (paded[i] * bgmVolume).toInt()
                            // 简单的混音算法，避免爆音
                            mixed[i] = clamp16(origSample + bgmSample)
                        }
                    } else {
                        // With no original audio the output is the background alone at 0.35 gain,
                        // so it is quieter than its source.
                        for (i in 0 until frameBlockSize) {
                            val origSample = 0 // 如果没有原始音频，使用静音
                            val bgmSample = (paded[i] * bgmVolume).toInt()
                            mixed[i] = clamp16(origSample + bgmSample)
                        }
                    }
                    // 推送给编码器，无可用输入缓冲区时先取出编码输出再重试
                    var inputIndex = enc.dequeueInputBuffer(10000)
                    // When no input buffer frees up within 10 ms, the encoder output is drained
                    // and the request repeats, so the mixed block is not dropped.
                    while (inputIndex < 0) {
                        drainMuxEncoder(muxer)
                        inputIndex = enc.dequeueInputBuffer(10000)
                    }
                    if (inputIndex >= 0) {
                        val inputBuffer = enc.getInputBuffer(inputIndex)!!
                        inputBuffer.clear()
                        // One full block in bytes: 512 frames × safeCh channels × 2 bytes, so 2048
                        // for stereo and 1024 for mono.
                        val fullBytes = safeCh * 1024
                        // When the buffer holds a whole block it is queued in one call; smaller
                        // buffers take the split path below.
                        if (inputBuffer.capacity() >= fullBytes) {
                            shortArrayToByteBuffer(mixed, 0, frameBlockSize, inputBuffer)
                            // The timestamp comes from frames already queued: at produced = 44100
                            // and 44100 Hz it is 1,000,000 µs.
                            val pts = samplesToUs(produced, targetRate)
                            enc.queueInputBuffer(inputIndex, 0, fullBytes, pts, 0)
                            // A full block adds 512 frames whatever the channel count, matching
                            // frameBlockSize / safeCh.
                            produced += 512
                            // 输出编码数据
                            drainMuxEncoder(muxer)
                        } else {
                            // 输入缓冲区容量不足一块时分多次推送
                            var pushedSize = (inputBuffer.capacity() / 2).coerceAtMost(frameBlockSize)
                            // pushedSize counts shorts, not frames: a 1000-byte buffer with stereo
                            // output takes 500 shorts first, which adds 250 frames to produced.
                            shortArrayToByteBuffer(mixed, 0, pushedSize, inputBuffer)
                            val pts = samplesToUs(produced, targetRate)
                            enc.queueInputBuffer(inputIndex, 0, pushedSize * 2, pts, 0)
                            produced += (pushedSize / safeCh)
                            drainMuxEncoder(muxer)
                            while (pushedSize < frameBlockSize) {
                                // Retries until the block is fully queued: a timeout drains output
                                // and asks again, and a null buffer is passed over by asking
                                // again.
                                val nextIndex = enc.dequeueInputBuffer(10000)
                                if (nextIndex < 0) {
                                    drainMuxEncoder(muxer)
                                    continue
                                }
                                val nextBuffer = enc.getInputBuffer(nextIndex) ?: continue
                                nextBuffer.clear()
                                // Each chunk takes at most what this buffer holds and what remains
                                // of the block, so the chunks add up to exactly frameBlockSize
                                // shorts.
                                val samplesThisTime = (nextBuffer.capacity() / 2).coerceAtMost(frameBlockSize - pushedSize)
                                shortArrayToByteBuffer(mixed, pushedSize, samplesThisTime, nextBuffer)
                                val nextPts = samplesToUs(produced, targetRate)
                                enc.queueInputBuffer(nextIndex, 0, samplesThisTime * 2, nextPts, 0)
                                produced += (samplesThisTime / safeCh)
                                // 输出编码数据
                                drainMuxEncoder(muxer)
                                pushedSize += samplesThisTime
                            }
                        }
                    } else {
                        drainMuxEncoder(muxer)
                    }
                } else {
                    // 将原始音频和背景音乐混合
                    val mixed = ShortArray(frameBlockSize)
                    val bgmVolume = 0.35f // 调低背景音乐音量，防止爆音
                    val origVolume = 1.0f // 原始音频保持原音量
                    val audioData = aAudio
                    if (audioData != null) {
                        val origAudio = if (audioData.size < frameBlockSize) {
                            Log.w(TAG, "原始音频数据不足: ${audioData.size} < $frameBlockSize")
                            audioData.copyOf(frameBlockSize)
                        } else audioData
                        
                        for (i in 0 until frameBlockSize) {
                            val origSample = (origAudio[i] * origVolume).toInt()
                            val bgmSample = (bAudio[i] * bgmVolume).toInt()
                            // 简单的混音算法，避免爆音
                            mixed[i] = clamp16(origSample + bgmSample)
                        }
                    } else {
                        for (i in 0 until frameBlockSize) {
                            val origSample = 0 // 如果没有原始音频，使用静音
                            val bgmSample = (bAudio[i] * bgmVolume).toInt()
                            mixed[i] = clamp16(origSample + bgmSample)
                        }
                    }
                    // 推送给编码器，无可用输入缓冲区时先取出编码输出再重试
                    var inputIndex = enc.dequeueInputBuffer(10000)
                    while (inputIndex < 0) {
                        drainMuxEncoder(muxer)
                        inputIndex = enc.dequeueInputBuffer(10000)
                    }
                    if (inputIndex >= 0) {
                        val inputBuffer = enc.getInputBuffer(inputIndex)!!
                        inputBuffer.clear()
                        val fullBytes = safeCh * 1024
                        if (inputBuffer.capacity() >= fullBytes) {
                            shortArrayToByteBuffer(mixed, 0, frameBlockSize, inputBuffer)
                            val pts = samplesToUs(produced, targetRate)
                            enc.queueInputBuffer(inputIndex, 0, fullBytes, pts, 0)
                            produced += 512
                            // 输出编码数据
                            drainMuxEncoder(muxer)
                        } else {
                            // 输入缓冲区容量不足一块时分多次推送
                            var pushedSize = (inputBuffer.capacity() / 2).coerceAtMost(frameBlockSize)
                            shortArrayToByteBuffer(mixed, 0, pushedSize, inputBuffer)
                            val pts = samplesToUs(produced, targetRate)
                            enc.queueInputBuffer(inputIndex, 0, pushedSize * 2, pts, 0)
                            produced += (pushedSize / safeCh)
                            drainMuxEncoder(muxer)
                            while (pushedSize < frameBlockSize) {
                                val nextIndex = enc.dequeueInputBuffer(10000)
                                if (nextIndex < 0) {
                                    drainMuxEncoder(muxer)
                                    continue
                                }
                                val nextBuffer = enc.getInputBuffer(nextIndex) ?: continue
                                nextBuffer.clear()
                                val samplesThisTime = (nextBuffer.capacity() / 2).coerceAtMost(frameBlockSize - pushedSize)
                                shortArrayToByteBuffer(mixed, pushedSize, samplesThisTime, nextBuffer)
                                val nextPts = samplesToUs(produced, targetRate)
                                enc.queueInputBuffer(nextIndex, 0, samplesThisTime * 2, nextPts, 0)
                                produced += (samplesThisTime / safeCh)
                                // 输出编码数据
                                drainMuxEncoder(muxer)
                                pushedSize += samplesThisTime
                            }
                        }
                    } else {
                        drainMuxEncoder(muxer)
                    }
                }
                
                // 检测进度停滞
                if (produced > lastProduced) {
                    // Passes that raise produced reset the stall counter; a pass that queues
                    // nothing new counts toward the limit of 50 below.
                    lastProduced = produced
                    noProgressCount = 0
                } else {
                    noProgressCount++
                }
                
                // 如果连续50次无进度，强制清空编码器并等待
                if (noProgressCount >= 50) {
                    // After 50 stalled passes the encoder is drained and the thread sleeps 10 ms
                    // to let it free input buffers, then counting starts again.
                    Log.d(TAG, "连续无进度，强制清空编码器输出，samplesWritten: $produced, total: $totalFrames")
                    // 强制清空编码器
                    drainMuxEncoder(muxer)
                    // 短暂休眠，让编码器处理
                    try {
                        Thread.sleep(10)
                    } catch (e: InterruptedException) {
                        // 恢复中断状态
                        Thread.currentThread().interrupt()
                        // An interrupt during the sleep restores the thread's interrupt flag,
                        // skips the end-of-stream step and ends the loop; the exception thrown
                        // after the loop then takes the failure path.
                        interrupted = true
                        break
                    }
                    noProgressCount = 0
                }
                
                // 每处理100ms发送一次进度更新
                val currentTime = System.currentTimeMillis()
                // Updates at most about every 100 ms and only with a known length. Audio maps to
                // the 0.25–0.65 band: produced 220500 of 441000 gives 0.5, reported as 0.45 with
                // the text 50%.
                if (totalFrames != Long.MAX_VALUE && (currentTime - lastProgressTime) > 100) {
                    val progress = (produced.toFloat() / totalFrames).coerceIn(0f, 1f)
                    val progressValue = 0.25f + (progress * 0.4f) // 25% to 65%
                    progressCallback?.onProgress(progressValue, "音频处理进度: ${(progress * 100).toInt()}%")
                    
                    val progressPercent = (progress * 100).toInt()
                    if ((progress * 10).toInt() % 1 == 0) {
                        Log.d(TAG, "音频处理进度: $progressPercent%, samplesWritten: $produced, total: $totalFrames")
                    }
                    lastProgressTime = currentTime
                }
            }
            // Thrown inside the try, so the outer catch deletes any temporary file and reports
            // DEAL_FAIL.
            if (interrupted) throw InterruptedException("混音被中断")
            if (!interrupted) {
                // 发送流结束
                val bufIdx = enc.dequeueInputBuffer(10000)
                // The end-of-stream marker is an empty buffer timestamped at the end of the audio.
                // If no input buffer frees within 10 ms no marker is queued, and the loop below
                // then ends through its retry limit.
                if (bufIdx >= 0) {
                    val pts = samplesToUs(produced, targetRate)
                    enc.queueInputBuffer(bufIdx, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                }
                drainMuxEncoder(muxer)
            }

            // Progress: 完成音频编码
            progressCallback?.onProgress(0.65f, "正在完成音频编码...")
            
            // 确保所有编码器数据都被写入，处理EOF
            var eosReceived = false
            // Counts consecutive empty polls; each costs up to 1 ms of waiting plus a 5 ms sleep,
            // so 100 of them give up after roughly 0.6 s without output, while any output buffer
            // resets the count.
            var retryCount = 0
            val maxRetries = 100  // 最大重试次数，防止无限循环
            
            while (!eosReceived && retryCount < maxRetries) {
                val outIndex = enc.dequeueOutputBuffer(bufferInfo, 1000)
                when {
                    outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        // 没有更多数据，稍微等待一下
                        retryCount++
                        try {
                            Thread.sleep(5)  // 短暂等待
                        } catch (e: InterruptedException) {
                            // 恢复中断状态
                            Thread.currentThread().interrupt()
                        }
                    }
                    // Same one-time track registration as in drainMuxEncoder, for an encoder that
                    // reports its format only during this final drain.
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        if (!muxerStarted) {
                            audioTrackOut = muxer.addTrack(enc.outputFormat)
                            muxer.start()
                            muxerStarted = true
                        }
                    }
                    outIndex >= 0 -> {
                        val outData = enc.getOutputBuffer(outIndex)
                        if (outData != null && bufferInfo.size > 0 && muxerStarted) {
                            outData.position(bufferInfo.offset)
                            outData.limit(bufferInfo.offset + bufferInfo.size)
                            muxer.writeSampleData(audioTrackOut, outData, bufferInfo)
                        }
                        // The end-of-stream buffer may still carry data, so it is written above
                        // before the loop stops.
                        if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            eosReceived = true
                        }
                        enc.releaseOutputBuffer(outIndex, false)
                        retryCount = 0  // 重置重试计数
                    }
                }
            }
            
            // On timeout the mix continues; encoded audio not yet drained is left out of the file.
            if (retryCount >= maxRetries) {
                Log.w(TAG, "音频编码器清空超时，强制停止")
            }
            
            // 清理音频管道资源，释放内存
            try {
                // Only resets the pipes' caches; the decoders and extractors they use are released
                // later by closeAll.
                vAudioPipe?.clearBuffers()
                bgmPipe.clearBuffers()
                Log.d(TAG, "音频管道内存已清理")
            } catch (e: Exception) {
                Log.w(TAG, "清理音频管道内存失败", e)
            }
            
            // Add audio track to muxer if not already done
            if (!muxerStarted) {
                // Registers the audio track if the encoder never reported a format, so the muxer
                // is started before the video copy writes samples into it.
                audioTrackOut = muxer.addTrack(enc.outputFormat)
                muxer.start()
                muxerStarted = true
            }

            // Progress: 处理视频轨道
            progressCallback?.onProgress(0.7f, "正在处理视频轨道...")
            
            // 10. 处理视频轨道：从原视频抽取原始帧
            copyVideoTrackWithProgress(inputVideoPath, vIdx, muxer, vTrackOut, progressCallback)

            // Progress: 完成处理
            progressCallback?.onProgress(0.9f, "正在完成合成...")
            // stop finalises the MP4; setting muxer to null keeps closeAll from stopping or
            // releasing it a second time.
            muxer.stop()
            muxer.release()
            muxer = null
            
            // 14. 收尾处理
            if (tempOutput != null && tempOutput.exists()) {
                // In place mode only: the original input is deleted first, then the temporary file
                // is renamed over it. If renameTo fails its bytes are copied with a channel
                // transfer and the temporary file is deleted.
                val targetFile = File(outputPath)
                try {
                    if (targetFile.exists()) targetFile.delete()
                    val renamed = tempOutput.renameTo(targetFile)
                    if (!renamed) {
                        FileInputStream(tempOutput).channel.use { inCh ->
                            FileOutputStream(targetFile).channel.use { outCh ->
                                inCh.transferTo(0, inCh.size(), outCh)
                            }
                        }
                        tempOutput.delete()
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "原地覆盖失败", t)
                    // The failure is reported and the method returns; finally still runs closeAll.
                    callback(DEAL_FAIL, "原地覆盖失败: ${t.message}")
                    return
                }
            }
            // Progress: 处理完成
            progressCallback?.onProgress(1.0f, "处理完成")
            // Reached after the muxer has been stopped and, in place mode, the file moved into
            // outputPath.
            callback(DEAL_SUCCESS, "处理完成")
        } catch (e: Throwable) {
            // Any Throwable from setup, mixing or the video copy lands here; in place mode the
            // temporary file is removed, and the exception message reaches callback.
            Log.e(TAG, "混合失败", e)
            runCatching { tempOutput?.delete() }
            callback(DEAL_FAIL, "处理失败: ${e.message}")
        } finally {
            // Runs on every exit, including the early returns after a failure callback, releasing
            // whatever was created.
            closeAll()
        }
    }

    /**
     * Same as mixBgmToVideo, but the background music is read from an app asset instead of a file
     * path.
     */
    fun mixBgmToVideoFromAssets(
        context: Context,
        inputVideoPath: String,
        assetPath: String,
        outputPath: String,
        overwriteInPlace: Boolean = false,
        callback: (Int, String) -> Unit
    ) {
        mixBgmToVideoFromAssetsWithProgress(context, inputVideoPath, assetPath, outputPath, overwriteInPlace, callback, null)
    }

    fun mixBgmToVideoFromAssetsWithProgress(
        context: Context,
        inputVideoPath: String,
        assetPath: String,
        outputPath: String,
        overwriteInPlace: Boolean = false,
        callback: (Int, String) -> Unit,
        progressCallback: ProgressCallback? = null
    ) {
        // Declared outside the try so finally can delete the copy whether the copy or the mix
        // failed.
        var tmpFile: File? = null
        try {
            // Progress: 准备音频文件
            progressCallback?.onProgress(0.0f, "正在准备音频文件...")
            
            // The asset is copied into the cache directory because the mixer opens the background
            // by file path; the millisecond suffix separates runs started at different times.
            tmpFile = File(context.cacheDir, "demo_bgm_${System.currentTimeMillis()}.tmp")
            context.assets.open(assetPath).use { input: InputStream ->
                FileOutputStream(tmpFile).use { output: FileOutputStream ->
                    val buf = ByteArray(32 * 1024)
                    var bytesRead: Int
                    // Copies in 32 KB chunks until read returns -1 at end of stream; a read of 0
                    // also ends the copy.
                    while (input.read(buf).also { bytesRead = it } > 0) {
                        output.write(buf, 0, bytesRead)
                    }
                    output.flush()
                }
            }
            
            // Progress: 开始处理
            progressCallback?.onProgress(0.05f, "音频文件准备完成，开始混音...")
            
            // The mix runs synchronously, so the temporary copy exists for its whole duration and
            // can be deleted in finally. Its own progress restarts at 0.05.
            mixBgmToVideoWithProgress(inputVideoPath, tmpFile.absolutePath, outputPath, overwriteInPlace, callback, progressCallback)
        } catch (t: Throwable) {
            // Handles failures opening or copying the asset; errors inside the mix are reported
            // through callback by mixBgmToVideoWithProgress.
            Log.e(TAG, "assets音频拷贝或混合失败", t)
            callback(DEAL_FAIL, "处理失败: ${t.message}")
        } finally {
            runCatching { tmpFile?.delete() }
        }
    }

    // --- Utility methods ---

    private fun selectTrack(extractor: MediaExtractor?, mimePrefix: String): Int {
        // Returns the index of the first track whose MIME starts with mimePrefix, or -1 for a null
        // extractor or no match; callers treat a negative index as missing.
        if (extractor == null) return -1
        for (i in 0 until extractor.trackCount) {
            val fmt = extractor.getTrackFormat(i)
            val mime = fmt.getString(MediaFormat.KEY_MIME)
            if (mime != null && mime.startsWith(mimePrefix)) return i
        }
        return -1
    }

    /**
     * Reads through every sample of the track and keeps the largest timestamp rather than the
     * last, since read order need not follow presentation order. A track with no samples gives 0.
     */
    private fun lastSampleTimeUs(extractor: MediaExtractor, trackIndex: Int): Long {
        extractor.selectTrack(trackIndex)
        var lastUs = 0L
        while (extractor.sampleTime >= 0) {
            lastUs = maxOf(lastUs, extractor.sampleTime)
            if (!extractor.advance()) break
        }
        return lastUs
    }

    // 从原视频中完全复制视频轨道内容
    @Throws(IOException::class)
    private fun copyVideoTrack(
        videoPath: String,
        videoTrackIndex: Int,
        muxer: MediaMuxer,
        muxVideoTrackOut: Int
    ) {
        // Same copy without progress reporting.
        copyVideoTrackWithProgress(videoPath, videoTrackIndex, muxer, muxVideoTrackOut, null)
    }

    // 从原视频中完全复制视频轨道内容，并支持进度回调
    @Throws(IOException::class)
    private fun copyVideoTrackWithProgress(
        videoPath: String,
        videoTrackIndex: Int,
        muxer: MediaMuxer,
        muxVideoTrackOut: Int,
        progressCallback: ProgressCallback?
    ) {
        // A separate extractor starts at the first sample regardless of what the caller's
        // extractors have already read, and is released in finally.
        val mediaExtractor = MediaExtractor()
        try {
            mediaExtractor.setDataSource(videoPath)
            mediaExtractor.selectTrack(videoTrackIndex)
            val vFmt: MediaFormat = mediaExtractor.getTrackFormat(videoTrackIndex)
            
            // 缓冲区取最大输入大小的两倍，至少1MB
            val maxInputSize = vFmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
            // The buffer is twice the track's largest sample size but at least 1 MB: a max input
            // of 300000 bytes gives 1048576, one of 800000 gives 1600000. A format without
            // KEY_MAX_INPUT_SIZE makes getInteger throw, which is logged and rethrown.
            val bufferSize = maxOf(maxInputSize * 2, 1024 * 1024) // 至少1MB
            Log.d(TAG, "视频轨道缓冲区大小: $bufferSize bytes, 最大输入大小: $maxInputSize")
            
            val buffer = ByteBuffer.allocate(bufferSize)
            val bufferInfo = MediaCodec.BufferInfo()

            // 获取视频总帧数用于进度计算，获取失败时使用默认估算值
            val totalFrames = try {
                // The frame estimate only scales progress: 30 fps over 10,000,000 µs gives 300
                // frames. A missing key throws and the estimate falls back to 1000.
                val frameRate = vFmt.getInteger(MediaFormat.KEY_FRAME_RATE)
                val durationUs = vFmt.getLong(MediaFormat.KEY_DURATION)
                val estimatedFrames = frameRate * durationUs / 1_000_000
                Log.d(TAG, "视频信息: 帧率=$frameRate, 时长=${durationUs}us, 估算总帧数=$estimatedFrames")
                estimatedFrames
            } catch (e: Exception) {
                Log.w(TAG, "无法获取视频帧信息，使用默认值: 1000", e)
                1000L
            }

            var processedFrames = 0L
            while (true) {
                try {
                    // Resetting the position lets readSampleData write the sample from index 0,
                    // matching offset 0 in bufferInfo.
                    buffer.clear()
                    buffer.rewind()
                    
                    // A negative size means the extractor has no more samples in the selected
                    // track.
                    val frameSize = mediaExtractor.readSampleData(buffer, 0)
                    if (frameSize < 0) {
                        Log.d(TAG, "视频轨道读取完成，总帧数: $processedFrames")
                        break
                    }
                    
                    // 检查帧大小是否合理
                    if (frameSize > buffer.capacity()) {
                        Log.e(TAG, "视频帧数据过大: $frameSize > ${buffer.capacity()}")
                        break
                    }
                    
                    bufferInfo.offset = 0
                    bufferInfo.size = frameSize
                    bufferInfo.presentationTimeUs = mediaExtractor.sampleTime
                    // Sync samples are marked as key frames so the muxer records them as seek
                    // points.
                    bufferInfo.flags = if ((mediaExtractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) 
                        MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    
                    // Requires a started muxer, which the caller provides before this copy runs.
                    muxer.writeSampleData(muxVideoTrackOut, buffer, bufferInfo)
                    mediaExtractor.advance()
                    processedFrames++
                    
                    // 每处理100帧更新一次进度
                    if (totalFrames > 0 && processedFrames % 100 == 0L) {
                        val progress = (processedFrames.toFloat() / totalFrames).coerceIn(0f, 1f)
                        val progressValue = 0.7f + (progress * 0.2f) // 70% to 90%
                        progressCallback?.onProgress(progressValue, "视频处理进度: ${(progress * 100).toInt()}%")
                        Log.d(TAG, "视频处理进度: ${(progress * 100).toInt()}%, 帧数: $processedFrames/$totalFrames")
                    }
                } catch (e: Exception) {
                    // 单帧出错时跳过该帧继续处理
                    Log.e(TAG, "处理视频帧时出错，帧数: $processedFrames", e)
                    // A failing sample is logged and skipped by advancing; if even advancing
                    // throws, the copy stops with the samples written so far.
                    try {
                        mediaExtractor.advance()
                    } catch (e2: Exception) {
                        Log.e(TAG, "无法前进到下一帧", e2)
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "视频轨道复制失败", e)
            // Rethrown so the caller's catch reports the failure; the extractor is still released
            // in finally.
            throw e
        } finally {
            try {
                mediaExtractor.release()
            } catch (e: Exception) {
                Log.w(TAG, "释放视频提取器失败", e)
            }
        }
    }

    /**
     * Integer division truncates: 512 frames at 48000 Hz gives 10666 µs rather than 10666.67.
     */
    private fun samplesToUs(samples: Long, sampleRate: Int): Long =
        samples * 1_000_000 / sampleRate

    /**
     * Writes num shorts from src starting at offset as little-endian bytes at the start of dst,
     * then leaves dst with position 0 and limit num × 2 so exactly those bytes are readable. It
     * also switches dst's byte order to little-endian, and a num above half the capacity throws
     * BufferOverflowException.
     */
    private fun shortArrayToByteBuffer(src: ShortArray, offset: Int, num: Int, dst: ByteBuffer) {
        val bb = dst.apply { clear() }
        val shortBuf = bb.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        shortBuf.put(src, offset, num)
        bb.limit(num * 2)
        bb.position(0)
    }

    /**
     * Saturates instead of wrapping: 40500 becomes 32767 and -40000 becomes -32768, while a plain
     * toShort would wrap them to unrelated values.
     */
    private fun clamp16(v: Int): Short = when {
        v > Short.MAX_VALUE -> Short.MAX_VALUE
        v < Short.MIN_VALUE -> Short.MIN_VALUE
        else -> v.toShort()
    }

    /**
     * 音频解码与重采样/重声道聚合 - 原版本
     */
    private class AudioDecodePipe(
        private val extractor: MediaExtractor?,
        private val decoder: MediaCodec?,
        val sampleRate: Int,
        val channels: Int,
        val loop: Boolean
    ) {
        /**
         * Set when the decoder has been given, and has returned, end of stream; both reset when a
         * looping source restarts.
         */
        private var outputDone = false
        private var inputDone = false
        /**
         * Holds decoded samples between reads, up to 65536 shorts; write stops when it is full and
         * drops the rest of that buffer.
         */
        private val outputCache = ShortArrayRingBuffer(65536)

        fun readAsTargetPcm(
            targetSamplesTotal: Int, // total sample count across all channels
            targetSampleRate: Int,
            targetChannels: Int
        ): ShortArray {
            // 先补齐数据
            val wantSamples = (Math.ceil(targetSamplesTotal.toDouble() / targetChannels * sampleRate / targetSampleRate).toInt()) * channels
            // Fills until enough source samples are cached. wantSamples is the source amount for
            // one target block: 1024 target shorts in stereo at 44100 Hz from a 48000 Hz mono
            // source need ceil(512 × 48000 / 44100) = 558 frames, so 558 shorts. A looping source
            // seeks back and resets both flags at end of stream, with no limit on restarts.
            while (outputCache.available() < wantSamples && !outputDone) {
                feedDecoder()
                drainDecoder()
                if (outputDone && !loop) break
                if (outputDone && loop) {
                    extractor?.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    inputDone = false
                    outputDone = false
                }
            }
            // If the source ended first, fewer samples than wanted are read; resampleAndConvert
            // then pads the result to the target length.
            val avail = outputCache.available()
            val readLen = minOf(avail, wantSamples)
            val oriPcm = ShortArray(readLen)
            outputCache.read(oriPcm, 0, readLen)

            // 转换为目标采样率/通道
            return resampleAndConvert(
                oriPcm, channels, sampleRate, targetChannels, targetSampleRate, targetSamplesTotal
            )
        }

        /**
         * Feeds at most one compressed sample per call, waiting up to 10 ms for an input buffer;
         * at the end of the extractor's data it queues an empty end-of-stream buffer and stops
         * feeding.
         */
        private fun feedDecoder() {
            if (inputDone) return
            val inIndex = decoder?.dequeueInputBuffer(10_000) ?: -1
            if (inIndex >= 0) {
                val buffer = decoder!!.getInputBuffer(inIndex) ?: return
                val sampleSize = extractor?.readSampleData(buffer, 0) ?: -1
                if (sampleSize < 0) {
                    decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    inputDone = true
                } else {
                    val pts = extractor!!.sampleTime
                    decoder.queueInputBuffer(inIndex, 0, sampleSize, pts, 0)
                    extractor.advance()
                }
            }
        }

        /**
         * Copies every ready output buffer into the cache as 16-bit little-endian PCM and stops on
         * a timeout, a format change or end of stream; the next call resumes after a format
         * change.
         */
        private fun drainDecoder() {
            val info = MediaCodec.BufferInfo()
            while (true) {
                val outIndex = decoder?.dequeueOutputBuffer(info, 10_000) ?: -1
                when {
                    outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> break
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> break
                    outIndex >= 0 -> {
                        val outData = decoder!!.getOutputBuffer(outIndex)
                        if (outData != null && info.size > 0) {
                            outData.position(info.offset)
                            outData.limit(info.offset + info.size)
                            // Each output byte pair becomes one short, so a 4096-byte buffer adds
                            // 2048 samples to the cache.
                            val arr = ShortArray(info.size / 2)
                            val sb = outData.slice()
                            sb.order(ByteOrder.LITTLE_ENDIAN)
                            val shortBuf = sb.asShortBuffer()
                            shortBuf.get(arr)
                            outputCache.write(arr, 0, arr.size)
                        }
                        decoder.releaseOutputBuffer(outIndex, false)
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputDone = true
                            break
                        }
                    }
                }
            }
        }

        // 简易线性重采样+声道变换
        private fun resampleAndConvert(
            src: ShortArray, srcCh: Int, srcRate: Int,
            dstCh: Int, dstRate: Int,
            dstNeedSamples: Int  // 目标采样总数（所有声道）
        ): ShortArray {
            // 先通道转换
            val tmp: ShortArray = when {
                // Channel mapping happens before resampling; only 1 to 2 and 2 to 1 are converted,
                // and any other pair passes through unchanged.
                srcCh == dstCh -> src
                srcCh == 1 && dstCh == 2 -> monoToStereo(src)
                srcCh == 2 && dstCh == 1 -> stereoToMono(src)
                else -> src // 不常见
            }
            // 再采样率转换（线性插值）
            if (srcRate == dstRate) {
                // At equal rates the block is cut to dstNeedSamples or padded with zeros at the
                // end, so the result always has the requested length.
                return if (tmp.size >= dstNeedSamples) tmp.copyOfRange(
                    0,
                    dstNeedSamples
                ) else ShortArray(dstNeedSamples) { if (it < tmp.size) tmp[it] else 0 }
            } else {
                // 按比例重采样
                val dst = ShortArray(dstNeedSamples)
                // Linear interpolation over frames: for 48000 to 44100 Hz the ratio is about
                // 1.0884, so output frame 10 reads source position 10.884, between frames 10 and
                // 11 with weight 0.884.
                val framesDst = dstNeedSamples / dstCh
                val framesSrc = tmp.size / dstCh
                val ratio = srcRate.toDouble() / dstRate
                var dstIdx = 0
                for (framesIdx in 0 until framesDst) {
                    // 插值
                    val srcPos = framesIdx * ratio
                    // srcIdx is capped at the second-to-last source frame so that the following
                    // frame normally exists.
                    val srcIdx = srcPos.toInt().coerceAtMost(maxOf(0, framesSrc - 2))
                    val weight = srcPos - srcIdx
                    for (ch in 0 until dstCh) {
                        val alpha: Double = weight.toDouble()
                        val startIdx = srcIdx * dstCh + ch
                        val nextIdx = (srcIdx + 1) * dstCh + ch
                        val s0 = tmp[startIdx]
                        // Falls back to the current sample when the next index would run past the
                        // end.
                        val s1 = tmp[if (nextIdx < tmp.size) nextIdx else startIdx]
                        val vSrcStart = s0.toInt()
                        val vSrcEnd = s1.toInt()
                        val delta = vSrcEnd - vSrcStart
                        val interpolatedValue = vSrcStart + (delta * alpha)
                        dst[dstIdx++] = clamp16(interpolatedValue.toInt())
                    }
                }
                return dst
            }
        }

        /**
         * Each mono sample is written to both channels, doubling the length.
         */
        private fun monoToStereo(mono: ShortArray): ShortArray {
            val stereo = ShortArray(mono.size * 2)
            var i = 0
            for (v in mono) {
                stereo[i++] = v
                stereo[i++] = v
            }
            return stereo
        }

        /**
         * Averages each left/right pair; Kotlin adds the two Shorts as Ints, so the sum cannot
         * overflow before the division, which truncates toward zero: 3 and -4 give 0.
         */
        private fun stereoToMono(stereo: ShortArray): ShortArray {
            val mono = ShortArray(stereo.size / 2)
            var i = 0; var j = 0
            while (i < stereo.size) {
                val avg = (stereo[i++] + stereo[i++]) / 2
                mono[j++] = avg.toShort()
            }
            return mono
        }
    }

    /**
     * 优化的音频解码管道，限制补齐与循环次数
     */
    private class OptimizedAudioDecodePipe(
        private val extractor: MediaExtractor?,
        private val decoder: MediaCodec?,
        val sampleRate: Int,
        val channels: Int,
        val loop: Boolean
    ) {
        /**
         * Same flow as AudioDecodePipe, but each read is capped at 10 fill rounds once decoded
         * data is cached, and looping at 1000 restarts. A short read is padded or resampled to the
         * full target length.
         */
        private var outputDone = false
        /**
         * Same end-of-stream flags as AudioDecodePipe, reset on each restart of a looping source.
         */
        private var inputDone = false
        /**
         * A smaller cache of 8192 shorts that drops its oldest samples when full instead of the
         * newest.
         */
        private val outputCache = OptimizedShortArrayRingBuffer(8192)
        /**
         * loopCount is never reset, so the 1000 restarts are counted over the pipe's whole life,
         * not per read.
         */
        private var loopCount = 0  // 循环次数计数，避免无限循环
        private val maxLoopCount = 1000  // 最大循环次数限制

        fun readAsTargetPcm(
            targetSamplesTotal: Int, // total sample count across all channels
            targetSampleRate: Int,
            targetChannels: Int
        ): ShortArray {
            // 先补齐数据
            val wantSamples = (Math.ceil(targetSamplesTotal.toDouble() / targetChannels * sampleRate / targetSampleRate).toInt()) * channels
            
            var fillAttempts = 0
            val maxFillAttempts = 10  // 最大补齐尝试次数，避免无限循环
            
            // Rounds count only once decoded data is cached, so decoder start-up delay is waited
            // out. After 10 counted rounds a cache that is still short reaches the caller as zeros.
            while (outputCache.available() < wantSamples && !outputDone && fillAttempts < maxFillAttempts) {
                feedDecoder()
                drainDecoder()
                if (outputCache.available() > 0) fillAttempts++
                
                if (outputDone && !loop) break
                // At end of stream a looping source seeks to its first sync sample, clears both
                // flags and counts one restart; continue returns to the loop test, so the same
                // read keeps filling.
                if (outputDone && loop && loopCount < maxLoopCount) {
                    extractor?.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    inputDone = false
                    outputDone = false
                    loopCount++
                    continue
                }
                // When the restarts are used up outputDone stays true, so this read and every
                // later one skip filling and hand out what is cached, then silence.
                if (loopCount >= maxLoopCount) {
                    Log.w(TAG, "音频循环次数过多，停止循环")
                    break
                }
            }
            
            val avail = outputCache.available()
            val readLen = minOf(avail, wantSamples)
            
            // An empty cache yields a full block of zeros without resampling, the usual result
            // once a non-looping source is exhausted.
            if (readLen <= 0) {
                Log.w(TAG, "音频管道无数据可用，返回静音")
                return ShortArray(targetSamplesTotal) // 返回静音
            }
            
            val oriPcm = ShortArray(readLen)
            val actualRead = outputCache.read(oriPcm, 0, readLen)
            
            // 确保数据完整性
            val validPcm = if (actualRead < readLen) {
                Log.w(TAG, "音频数据读取不完整: $actualRead < $readLen")
                val trimmed = ShortArray(readLen)
                System.arraycopy(oriPcm, 0, trimmed, 0, actualRead)
                // 填充剩余部分为静音
                for (i in actualRead until readLen) {
                    trimmed[i] = 0
                }
                trimmed
            } else {
                oriPcm
            }

            return resampleAndConvert(
                validPcm, channels, sampleRate, targetChannels, targetSampleRate, targetSamplesTotal
            )
        }

        private fun feedDecoder() {
            if (inputDone) return
            // Waits at most 1 ms for an input buffer, so a busy decoder makes this round feed
            // nothing rather than block.
            val inIndex = decoder?.dequeueInputBuffer(1_000) ?: -1
            if (inIndex >= 0) {
                val buffer = decoder!!.getInputBuffer(inIndex) ?: return
                val sampleSize = extractor?.readSampleData(buffer, 0) ?: -1
                if (sampleSize < 0) {
                    decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    inputDone = true
                } else {
                    val pts = extractor!!.sampleTime
                    decoder.queueInputBuffer(inIndex, 0, sampleSize, pts, 0)
                    extractor.advance()
                }
            }
        }

        /**
         * Each output buffer resets the counter, so the cap of 5 ends only runs of other negative
         * status codes; a timeout, a format change, end of stream or a null decoder, which yields
         * -1, leaves at once.
         */
        private fun drainDecoder() {
            val info = MediaCodec.BufferInfo()
            var drainAttempts = 0
            val maxDrainAttempts = 5  // 最大清空尝试次数
            
            while (drainAttempts < maxDrainAttempts) {
                val outIndex = decoder?.dequeueOutputBuffer(info, 1_000) ?: -1
                when {
                    outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> break
                    outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> break
                    outIndex >= 0 -> {
                        val outData = decoder!!.getOutputBuffer(outIndex)
                        if (outData != null && info.size > 0) {
                            outData.position(info.offset)
                            outData.limit(info.offset + info.size)
                            val arr = ShortArray(info.size / 2)
                            val sb = outData.slice()
                            sb.order(ByteOrder.LITTLE_ENDIAN)
                            val shortBuf = sb.asShortBuffer()
                            shortBuf.get(arr)
                            outputCache.write(arr, 0, arr.size)
                        }
                        decoder.releaseOutputBuffer(outIndex, false)
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            outputDone = true
                            break
                        }
                        drainAttempts = 0  // 重置尝试计数
                    }
                }
                drainAttempts++
            }
        }

        // 简易线性重采样+声道变换
        private fun resampleAndConvert(
            src: ShortArray, srcCh: Int, srcRate: Int,
            dstCh: Int, dstRate: Int,
            dstNeedSamples: Int  // 目标采样总数（所有声道）
        ): ShortArray {
            // 先通道转换
            val tmp: ShortArray = when {
                srcCh == dstCh -> src
                srcCh == 1 && dstCh == 2 -> monoToStereo(src)
                srcCh == 2 && dstCh == 1 -> stereoToMono(src)
                // Other downmixes, such as 6 to 2 channels, average all source channels of a frame
                // and copy that value to every output channel; fewer source than target channels,
                // apart from mono to stereo, pass through unchanged.
                srcCh > dstCh -> downmix(src, srcCh, dstCh)
                else -> src // 不常见
            }
            // 再采样率转换（线性插值）
            if (srcRate == dstRate) {
                return if (tmp.size >= dstNeedSamples) tmp.copyOfRange(
                    0,
                    dstNeedSamples
                ) else ShortArray(dstNeedSamples) { if (it < tmp.size) tmp[it] else 0 }
            } else {
                // 按比例重采样
                val dst = ShortArray(dstNeedSamples)
                val framesDst = dstNeedSamples / dstCh
                // tmp already has dstCh channels, so its frame count is divided by dstCh; a
                // 558-short mono source converted to stereo has 1116 shorts, 558 frames.
                val framesSrc = tmp.size / dstCh
                val ratio = srcRate.toDouble() / dstRate
                var dstIdx = 0
                for (framesIdx in 0 until framesDst) {
                    // 插值
                    val srcPos = framesIdx * ratio
                    // For 44100 to 48000 Hz the ratio is 0.91875, so output frame 100 reads source
                    // position 91.875: frame 91 plus 0.875 of the step to frame 92.
                    val srcIdx = srcPos.toInt().coerceAtMost(maxOf(0, framesSrc - 2))
                    val weight = srcPos - srcIdx
                    for (ch in 0 until dstCh) {
                        val alpha: Double = weight.toDouble()
                        val startIdx = srcIdx * dstCh + ch
                        val nextIdx = (srcIdx + 1) * dstCh + ch
                        val s0 = tmp[startIdx]
                        val s1 = tmp[if (nextIdx < tmp.size) nextIdx else startIdx]
                        val vSrcStart = s0.toInt()
                        val vSrcEnd = s1.toInt()
                        val delta = vSrcEnd - vSrcStart
                        val interpolatedValue = vSrcStart + (delta * alpha)
                        dst[dstIdx++] = clamp16(interpolatedValue.toInt())
                    }
                }
                return dst
            }
        }

        private fun monoToStereo(mono: ShortArray): ShortArray {
            val stereo = ShortArray(mono.size * 2)
            var i = 0
            for (v in mono) {
                stereo[i++] = v
                stereo[i++] = v
            }
            return stereo
        }

        private fun stereoToMono(stereo: ShortArray): ShortArray {
            val mono = ShortArray(stereo.size / 2)
            var i = 0; var j = 0
            while (i < stereo.size) {
                val avg = (stereo[i++] + stereo[i++]) / 2
                mono[j++] = avg.toShort()
            }
            return mono
        }
        
        /**
         * Integer average per frame: with 6 channels summing to 600 every output channel gets 100;
         * leftover shorts that do not complete a frame are dropped.
         */
        private fun downmix(src: ShortArray, srcCh: Int, dstCh: Int): ShortArray {
            val frames = src.size / srcCh
            val out = ShortArray(frames * dstCh)
            for (f in 0 until frames) {
                var sum = 0
                for (c in 0 until srcCh) sum += src[f * srcCh + c]
                val v = (sum / srcCh).toShort()
                for (c in 0 until dstCh) out[f * dstCh + c] = v
            }
            return out
        }

        /**
         * 清理资源，释放内存
         */
        fun clearBuffers() {
            // Resets the read and write positions; the running totals are kept and appear in the
            // logged stats.
            outputCache.clear()
            Log.d(TAG, "音频管道缓冲区已清理: ${outputCache.getUsageStats()}")
        }
    }

    /**
     * 优化的环形缓冲，写满时丢弃最老的数据
     */
    private class OptimizedShortArrayRingBuffer(capacitySamples: Int) {
        /**
         * head is the next slot to read, tail the next to write and size the number of stored
         * shorts; both indices wrap modulo the capacity.
         */
        private val buf = ShortArray(capacitySamples)
        private var head = 0
        private var tail = 0
        private var size = 0
        
        // 统计信息，用于调试和内存管理
        private var totalWritten = 0L
        /**
         * totalRead also counts samples discarded on overflow, so until clear is called
         * totalWritten minus totalRead equals the current size.
         */
        private var totalRead = 0L
        
        /**
         * Makes room by discarding the oldest half of the cache, or just as many samples as still
         * need writing if fewer. With 8192 slots full, writing 1000 drops 1000; writing 5000 drops
         * 4096, writes 4096, then drops and writes 904.
         */
        fun write(src: ShortArray, offset: Int, length: Int) {
            var off = offset
            var remaining = length
            
            while (remaining > 0) {
                val spaceAvailable = buf.size - size
                if (spaceAvailable <= 0) {
                    // 缓冲区满，丢弃最老的数据
                    val discard = minOf(remaining, size / 2)  // 丢弃一半数据
                    head = (head + discard) % buf.size
                    size -= discard
                    totalRead += discard
                }
                
                val toWrite = minOf(remaining, buf.size - size)
                for (i in 0 until toWrite) {
                    buf[tail] = src[off + i]
                    tail = (tail + 1) % buf.size
                }
                size += toWrite
                totalWritten += toWrite
                off += toWrite
                remaining -= toWrite
            }
        }
        
        /**
         * Copies up to length samples in FIFO order and returns how many were copied, fewer when
         * the buffer holds less.
         */
        fun read(dst: ShortArray, offset: Int, length: Int): Int {
            val toRead = minOf(length, size)
            for (i in 0 until toRead) {
                dst[offset + i] = buf[head]
                head = (head + 1) % buf.size
            }
            size -= toRead
            totalRead += toRead
            return toRead
        }
        
        fun available(): Int = size
        
        /**
         * 清理缓冲区，释放所有数据
         */
        fun clear() {
            // Resets indices and size; stored samples stay in the array but are no longer
            // readable.
            head = 0
            tail = 0
            size = 0
        }
        
        /**
         * 获取使用统计信息
         */
        fun getUsageStats(): String {
            // Reports the fill level as a percentage, with 0 for a zero-size array; format uses
            // the default locale for the decimal separator.
            val usagePercent = if (buf.size > 0) (size * 100.0 / buf.size) else 0.0
            return "Buffer: $size/${buf.size} (%.1f%%), Written: $totalWritten, Read: $totalRead".format(usagePercent)
        }
    }

    /**
     * 环形缓冲，存储上次解码剩余数据
     */
    private class ShortArrayRingBuffer(capacitySamples: Int) {
        /**
         * Fixed-size FIFO of shorts used by AudioDecodePipe.
         */
        private val buf = ShortArray(capacitySamples)
        private var head = 0
        private var tail = 0
        private var size = 0
        /**
         * Stops once the buffer is full: 65536 slots with 65000 stored accept 536 of a 1000-sample
         * write and drop the other 464.
         */
        fun write(src: ShortArray, offset: Int, length: Int) {
            var off = offset
            var remaining = length
            while (remaining > 0) {
                val toWrite = minOf(remaining, buf.size - size)
                // Ends the loop when no room is left, since toWrite would otherwise stay 0 and the
                // loop would not finish.
                if (toWrite <= 0) break
                for (i in 0 until toWrite) {
                    buf[tail] = src[off + i]
                    tail = (tail + 1) % buf.size
                }
                size += toWrite
                off += toWrite
                remaining -= toWrite
            }
        }
        /**
         * Same FIFO read as OptimizedShortArrayRingBuffer, without the statistics.
         */
        fun read(dst: ShortArray, offset: Int, length: Int): Int {
            val toRead = minOf(length, size)
            for (i in 0 until toRead) {
                dst[offset + i] = buf[head]
                head = (head + 1) % buf.size
            }
            size -= toRead
            return toRead
        }
        fun available(): Int = size
    }
}
