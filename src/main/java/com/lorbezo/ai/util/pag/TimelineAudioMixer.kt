/*
 * Decodes a source audio track and a looping background track to 16-bit PCM, retimes the source
 * onto an output timeline, mixes both into stereo and re-encodes the result as AAC into a muxer
 * track. process drives the whole path: two PcmDecoderStream instances yield PCM chunks,
 * compactSourceChunk drops or retimes source frames through a MediaTimelineMapper, and local
 * helpers fill gaps, mix with faded BGM, queue PCM and drain encoded buffers into the muxer. The
 * encoder must be created first with prepareEncoder so its output format is known; process then
 * owns it and closes it, along with both decoders, whether it finishes or fails. Encoder input
 * timestamps come only from the count of frames queued, so the encoded stream is continuous at the
 * requested sample rate.
 */
package com.lorbezo.ai.util.pag

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.nio.ByteOrder
import kotlin.math.ceil

/**
 * 将 BGM 与目标音轨混音后重新编码为 AAC。
 */
object TimelineAudioMixer {

    private const val TAG = "TimelineAudioMixer"
    /**
     * Upper bound on frames per mixed or silent block; each block is built, queued and followed by
     * a non-blocking drain, so this bounds the temporary arrays created per step.
     */
    private const val MIX_BLOCK_FRAMES = 1024
    /**
     * Output is always interleaved stereo 16-bit, so one frame is 4 bytes in encoder input and two
     * shorts in every mixed array.
     */
    private const val OUTPUT_CHANNELS = 2

    /**
     * 提前准备最终 AAC 编码器，返回时其输出格式已可用。
     */
    fun prepareEncoder(sampleRate: Int): PreparedAudioEncoder {
        // process closes the returned encoder in its finally block, so a prepared encoder serves a
        // single process call.
        return PreparedAudioEncoder.create(sampleRate)
    }

    /**
     * Writes targetDurationUs of stereo AAC to outputTrack, or, when targetDurationUs is zero or
     * negative, everything until the source decoder ends. The order is optional leading silence,
     * then each retimed source chunk mixed with BGM, with BGM-only audio filling gaps before
     * chunks and after the source ends, then EOS and a final drain. Progress 0 to 100 is reported
     * only when a target duration is set, and only when the integer percentage changes.
     */
    internal fun process(
        sourceExtractor: MediaExtractor,
        sourceTrack: Int,
        bgmExtractor: MediaExtractor,
        bgmTrack: Int,
        muxer: MediaMuxer,
        outputTrack: Int,
        targetDurationUs: Long,
        leadingSilenceUs: Long = 0L,
        sampleRate: Int,
        bgmVolume: Float,
        timelineMapper: MediaTimelineMapper,
        preparedEncoder: PreparedAudioEncoder,
        diagnostics: ((String, String) -> Unit)? = null,
        progressCallback: ((Int) -> Unit)? = null
    ) {
        // sampleRate is the divisor in every frame-to-microsecond conversion below, so zero would
        // divide by zero.
        require(sampleRate > 0) { "invalid audio sample rate: $sampleRate" }

        val encoder = preparedEncoder.encoder
        var sourceStream: PcmDecoderStream? = null
        var bgmStream: PcmDecoderStream? = null

        try {
            // The source plays once; its end stops the main mixing loop.
            val source = PcmDecoderStream(
                extractor = sourceExtractor,
                trackIndex = sourceTrack,
                loop = false,
                targetSampleRate = sampleRate
            )
            sourceStream = source
            source.start()

            // With loop = true the BGM restarts from its beginning whenever it runs out, so it can
            // cover any target length.
            val bgm = PcmDecoderStream(
                extractor = bgmExtractor,
                trackIndex = bgmTrack,
                loop = true,
                targetSampleRate = sampleRate
            )
            bgmStream = bgm
            bgm.start()

            // Rounds up to whole frames: 1_000_001 µs at 48000 Hz is 48000.048 frames, giving
            // 48001. Without a target the count is unbounded and only the end of the source stops
            // the main loop.
            val totalFrames = if (targetDurationUs > 0L) {
                ((targetDurationUs * sampleRate + 999_999L) / 1_000_000L).coerceAtLeast(0L)
            } else {
                Long.MAX_VALUE
            }

            var framesEncoded = 0L
            var bgmChunk: PcmChunk? = null
            var bgmOffset = 0
            var lastOutputPts = -1L
            var reportedProgress = -1
            val bufferInfo = MediaCodec.BufferInfo()
            var outputEos = false
            // Delay in samples from the prepared format, or -1 when the key is absent; it feeds
            // the priming compensation computed on the first encoded buffer.
            val encoderDelay = if (preparedEncoder.outputFormat.containsKey(MediaFormat.KEY_ENCODER_DELAY)) {
                preparedEncoder.outputFormat.getInteger(MediaFormat.KEY_ENCODER_DELAY)
            } else {
                -1
            }
            // Set once from the first non-empty encoded buffer and then applied to every later raw
            // timestamp.
            var compensationUs = 0L
            // These first-written values and the dropped-buffer count only feed the AUDIO_PRIMING
            // and AUDIO_SUMMARY diagnostics.
            var firstRawAudioPtsUs: Long? = null
            var firstOutputRawPtsUs: Long? = null
            var firstOutputPtsUs: Long? = null
            var droppedPrimingBuffers = 0

            // Pulls encoded buffers until none is ready, returning the current EOS state, or until
            // the EOS buffer is seen, returning true. With waitForEos each dequeue blocks up to 10
            // ms, otherwise it only polls; every buffer is released whether or not it is written.
            fun drainEncoder(waitForEos: Boolean): Boolean {
                while (true) {
                    val outIndex = encoder.dequeueOutputBuffer(bufferInfo, if (waitForEos) 10_000L else 0L)
                    when {
                        outIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> return outputEos
                        // Only logged; the delay used for compensation stays the one read from the
                        // prepared format.
                        outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val outputFormat = encoder.outputFormat
                            val encoderDelay = if (outputFormat.containsKey(MediaFormat.KEY_ENCODER_DELAY)) {
                                outputFormat.getInteger(MediaFormat.KEY_ENCODER_DELAY)
                            } else {
                                -1
                            }
                            val encoderPadding = if (outputFormat.containsKey(MediaFormat.KEY_ENCODER_PADDING)) {
                                outputFormat.getInteger(MediaFormat.KEY_ENCODER_PADDING)
                            } else {
                                -1
                            }
                            Log.i(TAG, "encoder format=$outputFormat, delay=$encoderDelay, padding=$encoderPadding")
                        }
                        outIndex >= 0 -> {
                            val encoded = encoder.getOutputBuffer(outIndex)
                            // Codec-config bytes are never written as a sample; zeroing the size
                            // skips the write while the buffer is still released and checked for
                            // EOS.
                            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                bufferInfo.size = 0
                            }
                            if (encoded != null && bufferInfo.size > 0) {
                                val rawOutputPtsUs = bufferInfo.presentationTimeUs
                                // Compensation is fixed from the first real encoded buffer and
                                // reused for the rest of the stream.
                                if (firstRawAudioPtsUs == null) {
                                    firstRawAudioPtsUs = rawOutputPtsUs
                                    compensationUs = AacTimelineMath.primingCompensationUs(
                                        rawOutputPtsUs,
                                        encoderDelay,
                                        sampleRate
                                    )
                                    diagnostics?.invoke(
                                        "AUDIO_PRIMING",
                                        "firstRawPtsUs=$rawOutputPtsUs, encoderDelaySamples=$encoderDelay, sampleRate=$sampleRate, compensationUs=$compensationUs"
                                    )
                                }
                                var outputPtsUs = AacTimelineMath.mapOutputPtsUs(rawOutputPtsUs, compensationUs)
                                // A null mapping marks a buffer before the compensated start; it
                                // is released unwritten and counted.
                                if (outputPtsUs == null) {
                                    droppedPrimingBuffers++
                                    encoder.releaseOutputBuffer(outIndex, false)
                                    continue
                                }
                                // Keeps written timestamps strictly increasing: a mapped 5000
                                // after a written 5000 becomes 5001.
                                if (outputPtsUs <= lastOutputPts) outputPtsUs = lastOutputPts + 1
                                bufferInfo.presentationTimeUs = outputPtsUs
                                // Buffers at or past the target are not written but are still
                                // released below, so the drain can still reach EOS.
                                if (targetDurationUs <= 0L || outputPtsUs < targetDurationUs) {
                                    // Limits the view to the valid encoded bytes before handing it
                                    // to the muxer.
                                    encoded.position(bufferInfo.offset)
                                    encoded.limit(bufferInfo.offset + bufferInfo.size)
                                    muxer.writeSampleData(outputTrack, encoded, bufferInfo)
                                    lastOutputPts = outputPtsUs
                                    if (firstOutputRawPtsUs == null) {
                                        firstOutputRawPtsUs = rawOutputPtsUs
                                        firstOutputPtsUs = outputPtsUs
                                    }
                                }
                            }
                            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                outputEos = true
                            }
                            encoder.releaseOutputBuffer(outIndex, false)
                            if (outputEos) return true
                        }
                    }
                }
            }

            // Splits interleaved stereo into encoder input buffers, each taking at most
            // remaining/4 frames; 8192 free bytes hold 2048 frames, so a 1024-frame block fits in
            // one buffer.
            fun queueStereoPcm(samples: ShortArray, frameCount: Int) {
                // 输入缓冲不可用时先排空编码器输出，直到全部 PCM 被接收。
                var readFramePos = 0
                while (readFramePos < frameCount) {
                    // Allows 5 s per input buffer; meanwhile blocking drains free encoder output
                    // so input buffers come back, and the exception fires if none appears.
                    val inputDeadline = System.nanoTime() + 5_000_000_000L
                    var inIndex = encoder.dequeueInputBuffer(10_000L)
                    while (inIndex < 0) {
                        if (System.nanoTime() >= inputDeadline) throw IllegalStateException("AAC encoder input timed out")
                        drainEncoder(true)
                        inIndex = encoder.dequeueInputBuffer(10_000L)
                    }
                    val encoderInputBuffer = requireNotNull(encoder.getInputBuffer(inIndex)) {
                        "AAC encoder input buffer is null"
                    }
                    encoderInputBuffer.clear()
                    // Native byte order matches the ShortBuffer view written next.
                    encoderInputBuffer.order(ByteOrder.nativeOrder())
                    val maxFrames = encoderInputBuffer.remaining() / 4
                    require(maxFrames > 0) { "AAC encoder input buffer has no PCM capacity" }
                    val chunkFrames = minOf(frameCount - readFramePos, maxFrames)
                    encoderInputBuffer.asShortBuffer().put(samples, readFramePos * 2, chunkFrames * 2)
                    // Timestamps follow the count of frames queued so far, not source timestamps:
                    // at 48000 Hz, 48000 queued frames give 1_000_000 µs.
                    val pts = framesEncoded * 1_000_000L / sampleRate
                    encoder.queueInputBuffer(inIndex, 0, chunkFrames * 4, pts, 0)
                    framesEncoded += chunkFrames
                    readFramePos += chunkFrames
                    drainEncoder(false)

                    // 将重新编码进度映射到 0-100。
                    if (totalFrames != Long.MAX_VALUE) {
                        val completed = framesEncoded.coerceAtMost(totalFrames)
                        // For example 24000 of 48001 frames gives 2_400_000 / 48001 = 49.
                        val progress = ((completed * 100L) / totalFrames).toInt().coerceIn(0, 100)
                        if (progress != reportedProgress) {
                            progressCallback?.invoke(progress)
                            reportedProgress = progress
                        }
                    }
                }
            }

            // Returns exactly frames stereo frames of BGM, resuming from bgmChunk and bgmOffset
            // across calls. A mono chunk's sample is copied to both channels; if the decoder
            // returns null or an empty chunk, the rest of the array keeps its zero fill, so that
            // part is silence.
            fun readBgmStereo(frames: Int): ShortArray {
                val out = ShortArray(frames * OUTPUT_CHANNELS)
                var outPos = 0
                var remaining = frames
                while (remaining > 0) {
                    val chunk = bgmChunk
                    // Fetches a new chunk when none is held or the held one is used up.
                    if (chunk == null || bgmOffset >= chunk.frameCount) {
                        bgmChunk = bgm.readNextChunk()
                        bgmOffset = 0
                    }
                    val available = bgmChunk
                    if (available == null || available.frameCount <= 0) break
                    val toCopy = minOf(remaining, available.frameCount - bgmOffset)
                    for (i in 0 until toCopy) {
                        val src = (bgmOffset + i) * available.channels
                        val l = available.samples[src]
                        val r = if (available.channels >= 2) available.samples[src + 1] else l
                        out[outPos++] = l
                        out[outPos++] = r
                    }
                    bgmOffset += toCopy
                    remaining -= toCopy
                }
                return out
            }

            // Mixes sourceFrames frames, starting at frame frameSkip of sourceSamples, with BGM in
            // blocks of at most MIX_BLOCK_FRAMES, never past totalFrames. Null sourceSamples
            // yields BGM only; a mono source is duplicated to both channels, and indices past the
            // array end read as silence.
            fun mixAndQueue(sourceSamples: ShortArray?, sourceChannels: Int, sourceFrames: Int, frameSkip: Int) {
                var remainingSourceFrames = sourceFrames
                var sourceFrameIndex = frameSkip

                while (remainingSourceFrames > 0 && framesEncoded < totalFrames) {
                    // Clamped to Int because totalFrames may be Long.MAX_VALUE.
                    val remainingOutputFrames = (totalFrames - framesEncoded).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                    val chunkFrames = minOf(remainingSourceFrames, MIX_BLOCK_FRAMES, remainingOutputFrames)
                    if (chunkFrames <= 0) break
                    val bgmSamples = readBgmStereo(chunkFrames)
                    val mixed = ShortArray(chunkFrames * OUTPUT_CHANNELS)
                    for (i in 0 until chunkFrames) {
                        val absoluteFrameIndex = sourceFrameIndex + i
                        val srcIndex = absoluteFrameIndex * sourceChannels.coerceAtLeast(1)
                        val srcL = when {
                            sourceSamples == null || srcIndex >= sourceSamples.size -> 0
                            else -> sourceSamples[srcIndex].toInt()
                        }
                        val srcR = when {
                            sourceSamples == null -> srcL
                            sourceChannels >= 2 && srcIndex + 1 < sourceSamples.size -> sourceSamples[srcIndex + 1].toInt()
                            else -> srcL
                        }
                        // Fades use the output position: BGM ramps in over the first second and
                        // out over the last second before targetDurationUs. At 250_000 µs the
                        // fade-in is 0.25; with 400_000 µs left the fade-out is 0.4; with
                        // bgmVolume 0.5 the gain is 0.5 × 0.25 = 0.125.
                        val currentUs = (framesEncoded + i) * 1_000_000L / sampleRate
                        val bgmFadeIn = if (currentUs < 1_000_000L) currentUs / 1_000_000f else 1f
                        val bgmFadeOut = if (targetDurationUs > 0L) {
                            val remainingUs = (targetDurationUs - currentUs).coerceAtLeast(0L)
                            (remainingUs / 1_000_000f).coerceIn(0f, 1f)
                        } else 1f
                        val bgmGain = (bgmVolume * minOf(bgmFadeIn, bgmFadeOut)).coerceIn(0f, 1f)
                        val bgmLIndex = i * 2
                        val bgmRIndex = bgmLIndex + 1
                        // The sum is clamped to the 16-bit range: 30000 plus 20000 × 0.5 is 40000,
                        // stored as 32767.
                        mixed[bgmLIndex] = (srcL + (bgmSamples[bgmLIndex] * bgmGain).toInt()).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                        mixed[bgmRIndex] = (srcR + (bgmSamples[bgmRIndex] * bgmGain).toInt()).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                    }
                    // Each block is queued at once, so framesEncoded advances and the next block's
                    // fade times continue from it.
                    queueStereoPcm(mixed, chunkFrames)
                    sourceFrameIndex += chunkFrames
                    remainingSourceFrames -= chunkFrames
                }
            }

            // 先写入时间轴前置留白对应的静音帧。
            if (leadingSilenceUs > 0L) {
                val zeroChunk = ShortArray(MIX_BLOCK_FRAMES * OUTPUT_CHANNELS)
                // The zero block is reused and only its first chunkFrames frames are read; 500_000
                // µs at 44100 Hz is 22050 frames, queued as 21 full blocks and one of 546. This
                // lead-in is plain silence, without BGM.
                var remainingLeadingFrames = leadingSilenceUs * sampleRate / 1_000_000L
                while (remainingLeadingFrames > 0L && framesEncoded < totalFrames) {
                    val chunkFrames = minOf(remainingLeadingFrames, MIX_BLOCK_FRAMES.toLong()).toInt()
                    queueStereoPcm(zeroChunk, chunkFrames)
                    remainingLeadingFrames -= chunkFrames.toLong()
                }
                diagnostics?.invoke(
                    "AUDIO_LEAD_IN",
                    "leadingSilenceUs=$leadingSilenceUs, queuedFrames=$framesEncoded"
                )
            }

            // Ends when the source decoder returns null or the target frame count is reached.
            while (framesEncoded < totalFrames) {
                val decoded = source.readNextChunk() ?: break
                // Chunks with no frame that maps onto the timeline are skipped entirely.
                val currentSourceChunk = compactSourceChunk(decoded, timelineMapper, sampleRate, targetDurationUs) ?: continue
                // Output frame where the chunk belongs: its mapped start plus the lead-in, so
                // 1_000_000 µs with a 500_000 µs lead-in at 48000 Hz gives frame 72000.
                val targetStartFrame = ((currentSourceChunk.presentationTimeUs + leadingSilenceUs) * sampleRate) / 1_000_000L

                // With framesEncoded at 71000 and a start of 72000, 1000 BGM-only frames fill the
                // gap first.
                if (targetStartFrame > framesEncoded) {
                    var gapFrames = targetStartFrame - framesEncoded
                    while (gapFrames > 0L && framesEncoded < totalFrames) {
                        val chunkFrames = minOf(gapFrames, MIX_BLOCK_FRAMES.toLong()).toInt()
                        mixAndQueue(
                            sourceSamples = null,
                            sourceChannels = OUTPUT_CHANNELS,
                            sourceFrames = chunkFrames,
                            frameSkip = 0
                        )
                        gapFrames -= chunkFrames.toLong()
                    }
                }

                // If output is already past the chunk's start, say 72500 against 72000, its first
                // 500 frames are skipped so output never moves back; a chunk lying wholly behind
                // is dropped at the continue below.
                val startsInsideCurrentBlock = targetStartFrame < framesEncoded
                val skipFrames = if (startsInsideCurrentBlock) {
                    val overlapFrames = framesEncoded - targetStartFrame
                    minOf(overlapFrames, currentSourceChunk.frameCount.toLong()).toInt()
                } else {
                    0
                }
                val remainingSourceFrames = currentSourceChunk.frameCount - skipFrames
                if (remainingSourceFrames <= 0) continue
                mixAndQueue(
                    sourceSamples = currentSourceChunk.samples,
                    sourceChannels = currentSourceChunk.channels,
                    sourceFrames = remainingSourceFrames,
                    frameSkip = skipFrames
                )
            }

            // After the source ends, the rest of the target is BGM only; without a target nothing
            // more is added.
            if (targetDurationUs > 0L) {
                while (framesEncoded < totalFrames) {
                    mixAndQueue(
                        sourceSamples = null,
                        sourceChannels = OUTPUT_CHANNELS,
                        sourceFrames = minOf(totalFrames - framesEncoded, MIX_BLOCK_FRAMES.toLong()).toInt(),
                        frameSkip = 0
                    )
                }
            }

            // EOS also needs an input buffer, obtained with the same 5 s wait and draining as
            // queueStereoPcm.
            val eosDeadline = System.nanoTime() + 5_000_000_000L
            var eosInputIndex = encoder.dequeueInputBuffer(10_000L)
            while (eosInputIndex < 0) {
                if (System.nanoTime() >= eosDeadline) throw IllegalStateException("AAC encoder EOS input timed out")
                drainEncoder(true)
                eosInputIndex = encoder.dequeueInputBuffer(10_000L)
            }
            // The EOS timestamp is the end time of the last queued frame.
            encoder.queueInputBuffer(
                eosInputIndex,
                0,
                0,
                framesEncoded * 1_000_000L / sampleRate,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM
            )
            // Waits up to 10 s for the EOS buffer, writing every remaining encoded buffer on the
            // way.
            val drainDeadline = System.nanoTime() + 10_000_000_000L
            while (!outputEos) {
                if (System.nanoTime() >= drainDeadline) throw IllegalStateException("AAC encoder EOS output timed out")
                drainEncoder(true)
            }

            diagnostics?.invoke(
                "AUDIO_SUMMARY",
                "firstRawPtsUs=$firstRawAudioPtsUs, firstWrittenRawPtsUs=$firstOutputRawPtsUs, " +
                    "firstWrittenPtsUs=$firstOutputPtsUs, encoderDelaySamples=$encoderDelay, " +
                    "compensationUs=$compensationUs, droppedPrimingBuffers=$droppedPrimingBuffers, lastWrittenPtsUs=$lastOutputPts"
            )
        } finally {
            // Runs on success and failure; a stream whose constructor threw was never assigned and
            // is skipped, and a second encoder close returns at once.
            sourceStream?.close()
            bgmStream?.close()
            preparedEncoder.close()
        }
    }

    /**
     * Keeps only frames that timelineMapper maps to a time below the target, packs them
     * contiguously and stamps the result with the first kept frame's mapped time. Frames that map
     * to null are dropped, so a removed range inside a chunk closes up; null is returned when
     * nothing is kept or the chunk has no frames or channels.
     */
    private fun compactSourceChunk(
        chunk: PcmChunk,
        timelineMapper: MediaTimelineMapper,
        sampleRate: Int,
        targetDurationUs: Long
    ): PcmChunk? {
        if (chunk.frameCount <= 0 || chunk.channels <= 0) return null
        val kept = ShortArray(chunk.samples.size)
        var writePos = 0
        var firstMappedPtsUs: Long? = null

        for (frame in 0 until chunk.frameCount) {
            // Chunks from PcmDecoderStream are already resampled to sampleRate: a chunk at
            // 1_000_000 µs has frame 480 at 1_010_000 µs when sampleRate is 48000.
            val rawFrameUs = chunk.presentationTimeUs + (frame * 1_000_000L / sampleRate)
            val mappedUs = timelineMapper.mapRawPtsUs(rawFrameUs) ?: continue
            // break rather than continue: later frames of the chunk are not examined once one
            // reaches the target.
            if (targetDurationUs > 0L && mappedUs >= targetDurationUs) break
            if (firstMappedPtsUs == null) firstMappedPtsUs = mappedUs
            val srcBase = frame * chunk.channels
            val dstBase = writePos * chunk.channels
            chunk.samples.copyInto(
                destination = kept,
                destinationOffset = dstBase,
                startIndex = srcBase,
                endIndex = srcBase + chunk.channels
            )
            writePos++
        }

        val mappedStartUs = firstMappedPtsUs ?: return null
        // The copy trims the array to the frames actually kept.
        return PcmChunk(
            samples = kept.copyOf(writePos * chunk.channels),
            channels = chunk.channels,
            presentationTimeUs = mappedStartUs
        )
    }

    /**
     * Pairs a MediaExtractor track with a MediaCodec decoder and yields interleaved 16-bit PCM
     * chunks at targetSampleRate. start must come before readNextChunk and close releases the
     * decoder. In loop mode the track is fed repeatedly, with timestamps shifted by the loop
     * length so they keep rising.
     */
    private class PcmDecoderStream(
        private val extractor: MediaExtractor,
        private val trackIndex: Int,
        private val loop: Boolean,
        private val targetSampleRate: Int
    ) {
        private val inputFormat = extractor.getTrackFormat(trackIndex)
        private val decoder = MediaCodec.createDecoderByType(
            requireNotNull(inputFormat.getString(MediaFormat.KEY_MIME)),
        )
        private val bufferInfo = MediaCodec.BufferInfo()
        /**
         * The declared duration is preferred as loop length; -1 means absent.
         */
        private val declaredDurationUs = if (inputFormat.containsKey(MediaFormat.KEY_DURATION)) {
            inputFormat.getLong(MediaFormat.KEY_DURATION)
        } else {
            -1L
        }
        private var inputDone = false
        private var outputDone = false
        /**
         * Channel count and sample rate start from the track format and are replaced when the
         * decoder reports its output format.
         */
        private var channelCount = if (inputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        } else 1
        private var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
        private var outputSampleRate = if (inputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        } else targetSampleRate
        private var started = false
        private var loopCount = 0
        private var loopBasePtsUs = 0L
        private var loopFirstSourcePtsUs = -1L
        private var loopLastSourcePtsUs = -1L
        /**
         * Most recent positive step between source timestamps, added to the loop length so the
         * last sample's own duration counts.
         */
        private var loopLastDeltaUs = 1L
        /**
         * Fractional output-frame credit carried across chunks, so resampling continues evenly
         * from one chunk to the next.
         */
        private var resampleAccumulator = 0.0
        /**
         * Rate the accumulator belongs to; the accumulator resets only when the decoder reports a
         * different rate.
         */
        private var resampleInputRate = outputSampleRate

        private val chunkTimeline = PcmChunkTimeline(targetSampleRate)

        /**
         * Seeking to 0 makes decoding begin at the start of the track.
         */
        fun start() {
            decoder.configure(inputFormat, null, null, 0)
            decoder.start()
            started = true
            extractor.seekTo(0L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        }

        /**
         * Each pass feeds at most one compressed sample and polls one output buffer, until a
         * non-empty PCM chunk appears, the stream ends (null) or 5 s pass (exception). Format
         * changes and empty buffers just loop again.
         */
        fun readNextChunk(): PcmChunk? {
            if (outputDone) return null
            val deadline = System.nanoTime() + 5_000_000_000L
            while (!outputDone && System.nanoTime() < deadline) {
                if (!inputDone) {
                    val inputIndex = decoder.dequeueInputBuffer(10_000L)
                    if (inputIndex >= 0) {
                        val inputBuffer = requireNotNull(decoder.getInputBuffer(inputIndex))
                        inputBuffer.clear()
                        var sampleSize = extractor.readSampleData(inputBuffer, 0)
                        // At track end in loop mode the loop base advances before the seek, so the
                        // next timestamps continue after the previous pass.
                        if (sampleSize < 0 && loop) {
                            advanceLoop()
                            extractor.seekTo(0L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                            sampleSize = extractor.readSampleData(inputBuffer, 0)
                        }
                        // More than 10_000 passes ends even a looping stream.
                        if (sampleSize < 0 || loopCount > 10_000) {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            var presentationTimeUs = extractor.sampleTime
                            // Only looped timestamps are rebuilt; a single pass keeps the
                            // extractor's times.
                            if (loop) {
                                presentationTimeUs = mapLoopPts(presentationTimeUs)
                            }
                            decoder.queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, 0)
                            extractor.advance()
                        }
                    }
                }

                when (val outIndex = decoder.dequeueOutputBuffer(bufferInfo, 10_000L)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val outputFormat = decoder.outputFormat
                        if (outputFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                            channelCount = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        }
                        if (outputFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                            val oldSampleRate = resampleInputRate
                            outputSampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            if (outputSampleRate != oldSampleRate) {
                                resampleAccumulator = 0.0
                                resampleInputRate = outputSampleRate
                            }
                        }
                        // Encoding is reread on each format change; a missing key means 16-bit.
                        pcmEncoding = if (outputFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                            outputFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        } else {
                            AudioFormat.ENCODING_PCM_16BIT
                        }
                    }
                    MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                    else -> {
                        if (outIndex >= 0) {
                            val outputBuffer = decoder.getOutputBuffer(outIndex)
                            val chunk = if (outputBuffer != null && bufferInfo.size > 0) {
                                outputBuffer.position(bufferInfo.offset)
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                                val pcmBuffer = outputBuffer.slice().order(ByteOrder.nativeOrder())
                                // Float samples are clamped to [-1, 1] and scaled, so 0.5 becomes
                                // 16383.
                                val samples = if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
                                    // 浮点 PCM 转为 16 位。
                                    val floatBuffer = pcmBuffer.asFloatBuffer()
                                    ShortArray(floatBuffer.remaining()) {
                                        (floatBuffer.get().coerceIn(-1f, 1f) * 32767).toInt().toShort()
                                    }
                                } else {
                                    val shortBuffer = pcmBuffer.asShortBuffer()
                                    val shortSamples = ShortArray(shortBuffer.remaining())
                                    shortBuffer.get(shortSamples)
                                    shortSamples
                                }
                                // Frames are counted after resampling, so the timeline step uses
                                // target-rate frames.
                                val resampledSamples = normalizeSampleRate(samples)
                                val frames = if (channelCount > 0) resampledSamples.size / channelCount else 0
                                PcmChunk(
                                    samples = resampledSamples,
                                    channels = channelCount,
                                    presentationTimeUs = chunkTimeline.next(
                                        bufferInfo.presentationTimeUs,
                                        frames
                                    )
                                )
                            } else null

                            // The EOS buffer may still carry the last samples; they are returned
                            // once and later calls return null.
                            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                outputDone = true
                                decoder.releaseOutputBuffer(outIndex, false)
                                if (chunk != null && chunk.frameCount > 0) {
                                    return chunk
                                }
                                return null
                            }
                            decoder.releaseOutputBuffer(outIndex, false)
                            if (chunk != null && chunk.frameCount > 0) {
                                return chunk
                            }
                        }
                    }
                }
            }
            // The timeout throws only while the stream has not ended.
            if (!outputDone) throw IllegalStateException("audio decoder timed out: track=$trackIndex, loop=$loop")
            return null
        }

        /**
         * Resamples by repeating or dropping whole frames, without interpolation: each input frame
         * adds ratio to the accumulator and each full 1.0 emits a copy of that frame. 44100 to
         * 48000 gives ratio ≈1.0884, so about one frame in eleven or twelve is emitted twice;
         * 48000 to 44100 gives 0.91875, dropping about one in twelve.
         */
        private fun normalizeSampleRate(samples: ShortArray): ShortArray {
            if (samples.isEmpty() || channelCount <= 0 || outputSampleRate <= 0 || outputSampleRate == targetSampleRate) {
                return samples
            }

            val inputFrames = samples.size / channelCount
            val ratio = targetSampleRate.toDouble() / outputSampleRate.toDouble()
            // Sized with one spare input frame for carried credit: 1024 frames at ratio ≈1.0884
            // allow ceil(1025 × 1.0884) = 1116 output frames.
            val expectedOutputFrames = ceil((inputFrames + 1) * ratio).toInt().coerceAtLeast(1)
            val output = ShortArray(expectedOutputFrames * channelCount)
            var writeFrame = 0
            for (inputFrame in 0 until inputFrames) {
                // 按输入采样时钟累计目标采样点，得到当前输入帧应该输出多少目标帧。
                resampleAccumulator += ratio
                while (resampleAccumulator >= 1.0 && writeFrame < expectedOutputFrames) {
                    val inputBase = inputFrame * channelCount
                    val outputBase = writeFrame * channelCount
                    samples.copyInto(
                        destination = output,
                        destinationOffset = outputBase,
                        startIndex = inputBase,
                        endIndex = inputBase + channelCount
                    )
                    writeFrame++
                    resampleAccumulator -= 1.0
                }
            }
            return output.copyOf(writeFrame * channelCount)
        }

        /**
         * Rebases a looped pass onto the running timeline: with loopBasePtsUs 10_000_000 and first
         * source time 0, source time 500_000 maps to 10_500_000. It also records the last time and
         * latest step for advanceLoop.
         */
        private fun mapLoopPts(sourcePtsUs: Long): Long {
            if (loopFirstSourcePtsUs < 0L) {
                loopFirstSourcePtsUs = sourcePtsUs
            }
            if (loopLastSourcePtsUs >= 0L && sourcePtsUs > loopLastSourcePtsUs) {
                loopLastDeltaUs = (sourcePtsUs - loopLastSourcePtsUs).coerceAtLeast(1L)
            }
            loopLastSourcePtsUs = sourcePtsUs
            val loopStartPtsUs = (sourcePtsUs - loopFirstSourcePtsUs).coerceAtLeast(0L)
            return loopBasePtsUs + loopStartPtsUs
        }

        /**
         * Loop length is the declared duration, else the measured span plus the last step: first
         * 0, last 9_976_000, step 23_219 gives 9_999_219. Clearing first and last makes the next
         * pass re-anchor; a zero length leaves the base unchanged.
         */
        private fun advanceLoop() {
            val sourceLoopDurationUs = if (
                loopFirstSourcePtsUs >= 0L &&
                loopLastSourcePtsUs >= loopFirstSourcePtsUs
            ) {
                loopLastSourcePtsUs - loopFirstSourcePtsUs + loopLastDeltaUs.coerceAtLeast(1L)
            } else {
                0L
            }
            val loopDurationUs = if (declaredDurationUs > 0L) declaredDurationUs else sourceLoopDurationUs
            if (loopDurationUs > 0L) {
                loopBasePtsUs += loopDurationUs
            }
            loopFirstSourcePtsUs = -1L
            loopLastSourcePtsUs = -1L
            loopCount++
        }

        /**
         * stop runs only after start; errors from stop or release are swallowed so close can run
         * in a finally block without hiding an earlier error.
         */
        fun close() {
            if (started) {
                runCatching { decoder.stop() }
            }
            runCatching { decoder.release() }
        }
    }

    /**
     * Interleaved 16-bit PCM with its channel count and start time in microseconds.
     */
    private data class PcmChunk(
        val samples: ShortArray,
        val channels: Int,
        val presentationTimeUs: Long
    ) {
        val frameCount: Int get() = if (channels > 0) samples.size / channels else 0
    }

    /**
     * 已启动且输出格式已可用的最终 AAC 编码器。
     */
    class PreparedAudioEncoder private constructor(
        internal val encoder: MediaCodec,
        val outputFormat: MediaFormat
    ) {
        /**
         * Makes close idempotent, since process always closes the encoder in its finally block.
         */
        private var closed = false

        companion object {
            /**
             * Configures a stereo AAC-LC encoder at 128 kbit/s, starts it and waits up to 3 s for
             * INFO_OUTPUT_FORMAT_CHANGED so the caller gets the real output format. Any failure or
             * timeout stops and releases the codec before rethrowing.
             */
            fun create(sampleRate: Int): PreparedAudioEncoder {
                val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, OUTPUT_CHANNELS).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 256 * 1024)
                }
                val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
                try {
                    encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    encoder.start()
                    val info = MediaCodec.BufferInfo()
                    val deadline = System.nanoTime() + 3_000_000_000L
                    var codecConfigQueued = false
                    while (System.nanoTime() < deadline) {
                        when (val outIndex = encoder.dequeueOutputBuffer(info, 10_000L)) {
                            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                                return PreparedAudioEncoder(encoder, encoder.outputFormat)
                            }
                            MediaCodec.INFO_TRY_AGAIN_LATER -> {
                                // 送入一个空输入缓冲，促使编码器给出输出格式。
                                if (!codecConfigQueued) {
                                    val inputIndex = encoder.dequeueInputBuffer(10_000L)
                                    if (inputIndex >= 0) {
                                        // A single empty buffer at time 0 is queued without the
                                        // EOS flag, so the encoder stays open for real input.
                                        encoder.queueInputBuffer(inputIndex, 0, 0, 0L, 0)
                                        codecConfigQueued = true
                                    }
                                }
                            }
                            else -> if (outIndex >= 0) {
                                // Output buffers seen before the format change are discarded.
                                encoder.releaseOutputBuffer(outIndex, false)
                            }
                        }
                    }
                    throw IllegalStateException("AAC encoder did not expose its output format")
                } catch (error: Throwable) {
                    runCatching { encoder.stop() }
                    runCatching { encoder.release() }
                    throw error
                }
            }
        }

        /**
         * Later calls return at once; stop and release errors are swallowed.
         */
        fun close() {
            if (closed) return
            closed = true
            runCatching { encoder.stop() }
            runCatching { encoder.release() }
        }
    }
}
