/*
 * Streams samples to a WAV file. A non-null out marks an open writer, dataBytes is the only
 * running total, and byteBuf is a scratch buffer that only grows. writeShorts before open, or
 * after close, throws.
 */
package com.lorbezo.ai.ui.dev.noise

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

/**
 * 边录边写的 WAV 文件（PCM 16-bit / 单声道 / [sampleRate]）。
 *
 * [open] 先写 44 字节占位头，[writeShorts] 追加小端 PCM，[close] 时按实际数据长度回填头部。
 */
class WavWriter(private val file: File, private val sampleRate: Int) {
    private var out: BufferedOutputStream? = null
    private var dataBytes = 0L
    private var byteBuf = ByteArray(0)

    fun open() {
        file.parentFile?.mkdirs()
        dataBytes = 0L
        out = BufferedOutputStream(FileOutputStream(file)).also { it.write(ByteArray(HEADER_SIZE)) }
    }

    /** 写入 samples 的前 count 个采样（小端）。 */
    fun writeShorts(samples: ShortArray, count: Int) {
        val stream = out ?: error("WavWriter 未打开")
        // The buffer grows only when a larger count arrives and is never shrunk, so a steady frame
        // size allocates once.
        if (byteBuf.size < count * 2) byteBuf = ByteArray(count * 2)
        for (i in 0 until count) {
            val v = samples[i].toInt()
            // Low byte first: a sample of 0x1234 is stored as 34 then 12. For negative values,
            // masking keeps the two's-complement bytes, so -1 is stored as FF FF.
            byteBuf[i * 2] = (v and 0xFF).toByte()
            byteBuf[i * 2 + 1] = ((v shr 8) and 0xFF).toByte()
        }
        stream.write(byteBuf, 0, count * 2)
        dataBytes += count * 2
    }

    /** 关闭文件并回填 RIFF / data 长度；可重复调用。 */
    fun close() {
        val stream = out ?: return
        out = null
        // The buffered stream is closed, which flushes it, before RandomAccessFile opens the same
        // file, so the header rewrite happens after all data bytes are on disk.
        stream.close()
        RandomAccessFile(file, "rw").use { raf ->
            raf.seek(0)
            raf.write(header(dataBytes))
        }
    }

    private fun header(dataSize: Long): ByteArray {
        // At a sample rate of 16000 Hz this gives 16000 × 1 × 16 / 8 = 32000 bytes per second.
        val byteRate = sampleRate * CHANNELS * BITS_PER_SAMPLE / 8
        val h = java.nio.ByteBuffer.allocate(HEADER_SIZE).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        h.put("RIFF".toByteArray(Charsets.US_ASCII))
        // The RIFF size counts everything after its own 8 bytes, which is the rest of the header
        // (36 bytes) plus the data. For example, 32000 data bytes give 32036.
        h.putInt((dataSize + 36).toInt())
        h.put("WAVE".toByteArray(Charsets.US_ASCII))
        h.put("fmt ".toByteArray(Charsets.US_ASCII))
        h.putInt(16)
        h.putShort(1) // PCM
        h.putShort(CHANNELS.toShort())
        h.putInt(sampleRate)
        h.putInt(byteRate)
        h.putShort((CHANNELS * BITS_PER_SAMPLE / 8).toShort())
        h.putShort(BITS_PER_SAMPLE.toShort())
        h.put("data".toByteArray(Charsets.US_ASCII))
        h.putInt(dataSize.toInt())
        return h.array()
    }

    private companion object {
        const val HEADER_SIZE = 44
        const val CHANNELS = 1
        const val BITS_PER_SAMPLE = 16
    }
}
