/*
 * Wraps the native DeepFilterNet filter behind NoiseProcessor, converting float frames to PCM16
 * little-endian bytes and back. init must finish first: it builds the native instance, suspends
 * until the model-loaded callback fires, reads the frame length, and only then publishes
 * deepFilter and ioBuffer. processFrame reuses that one direct buffer for both input and output,
 * so calls must not overlap. If either field is missing or a step throws, processFrame copies
 * input to output and returns 0.
 */
package com.lorbezo.ai.ui.dev.noise

import android.content.Context
import com.rikorose.deepfilternet.NativeDeepFilterNet
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * DeepFilterNet 推理器封装。
 *
 * 基于 [com.rikorose.deepfilternet.NativeDeepFilterNet]，经过 [NoiseProcessor] 统一抽象：
 *
 *  - [init]：构造 [NativeDeepFilterNet]，通过 callback 桥接 [NativeDeepFilterNet.onModelLoaded]，
 *    待模型异步加载完成后再返回成功；
 *  - [release]：调用 [NativeDeepFilterNet.release] 释放 native 资源，幂等；
 *  - [processFrame]：单次调用 [NativeDeepFilterNet.processFrame]，PCM16 LE 进出，
 *    复用同一份 [ByteBuffer]。
 */
class DeepFilterNetProcessor : NoiseProcessor {

    private var deepFilter: NativeDeepFilterNet? = null

    /** 跨帧复用的 PCM16LE 输入 / 输出缓冲，大小为 native 帧长（字节）。 */
    private var ioBuffer: ByteBuffer? = null

    /** 每帧采样点数，init 后按 native 帧长回填。 */
    private var frameSize: Int = DeepFilterNet.DEFAULT_FRAME_SIZE

    override val expectedFrameSize: Int
        get() = frameSize

    override suspend fun init(context: Context): Result<Unit> = runCatching {
        if (!DeepFilterNet.isAvailable) {
            throw IllegalStateException("AndroidDeepFilterNet 库未集成")
        }

        val instance = NativeDeepFilterNet(
            context.applicationContext,
            DeepFilterNet.DEFAULT_ATTENUATION_LIMIT_DB,
        )

        // 等待 native 模型异步加载完成后才允许对外暴露处理器。
        try {
            // If the waiting caller is cancelled, the catch below releases the half-built instance
            // before rethrowing.
            suspendCancellableCoroutine<Unit> { cont ->
                instance.onModelLoaded { cont.resume(Unit) }
            }
        } catch (e: Throwable) {
            runCatching { instance.release() }
            throw e
        }

        // The length is in bytes. Zero or a negative value gives no usable frame, so the instance
        // is released and init fails.
        val nativeFrameLength = instance.getFrameLength()
        if (nativeFrameLength <= 0L) {
            runCatching { instance.release() }
            throw IllegalStateException("DeepFilterNet 帧长读取失败")
        }
        // 帧长以字节计，每个 PCM16 采样占 2 字节
        frameSize = (nativeFrameLength / 2).toInt()

        // The buffer is sized in bytes: for example, a native length of 960 gives 960 bytes
        // holding 480 shorts. Little-endian order matches the PCM16 LE layout.
        ioBuffer = ByteBuffer.allocateDirect(nativeFrameLength.toInt()).apply {
            order(ByteOrder.LITTLE_ENDIAN)
        }
        deepFilter = instance
    }

    override fun processFrame(input: FloatArray, output: FloatArray): Float {
        val net = deepFilter
        val buffer = ioBuffer
        if (net == null || buffer == null) {
            // 未初始化或 release 后被继续调用：直通保护
            System.arraycopy(input, 0, output, 0, input.size)
            return 0f
        }

        return runCatching {
            // 1) FloatArray → PCM16 LE 写入缓冲（按 short 范围截断）
            buffer.clear()
            for (i in 0 until frameSize) {
                val sample = input[i]
                // Samples are expected on the PCM16 scale, not -1..1. For example, 40000f becomes
                // 32767, and in-range values truncate toward zero, so -1.5f becomes -1.
                val clipped = when {
                    sample > Short.MAX_VALUE -> Short.MAX_VALUE.toInt()
                    sample < Short.MIN_VALUE -> Short.MIN_VALUE.toInt()
                    else -> sample.toInt()
                }
                buffer.putShort(clipped.toShort())
            }
            buffer.flip()

            // 2) 调用 native processFrame，结果写回同一缓冲
            val lsnr = net.processFrame(buffer)

            // 3) PCM16 LE → FloatArray 输出
            buffer.rewind()
            for (i in 0 until frameSize) {
                output[i] = buffer.short.toFloat()
            }
            lsnr
        }.getOrElse {
            // 异常时降级直通
            System.arraycopy(input, 0, output, 0, input.size)
            0f
        }
    }

    /**
     * Native release errors are swallowed. Nulling both fields makes repeat calls no-ops and sends
     * later frames to the passthrough path.
     */
    override fun release() {
        runCatching { deepFilter?.release() }
        deepFilter = null
        ioBuffer = null
    }
}
