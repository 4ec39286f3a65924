/*
 * Makes Robolectric's media shadows report what ffprobe and ffmpeg find in a real file on disk, so
 * app code that reads tracks or durations sees real values. `probe` parses ffprobe's JSON output,
 * and `durationUs` turns the container duration from seconds into microseconds. `Extractor`
 * registers one track for each video or audio stream, giving audio tracks their samples as raw
 * 16-bit little-endian PCM. `Retriever` registers only the duration, in milliseconds. Both go
 * through `run`, which needs the tools on the PATH and fails the test when a tool exits with a
 * nonzero status.
 */
package com.lorbezo.ai

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.google.gson.JsonParser
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * Robolectric's MediaExtractor and MediaMetadataRetriever only report what a test registered. These
 * shadows (`@Config(shadows = [FfmpegMedia.Extractor::class, FfmpegMedia.Retriever::class])`) register
 * what Debian's ffprobe finds in a real file: each stream's format and, for audio, its samples decoded
 * by ffmpeg to 16-bit PCM, which Robolectric's MediaCodec hands on unchanged as a decoder's output.
 */
object FfmpegMedia {

    /** Runs a Debian media tool and returns its standard output. */
    fun run(vararg command: String): ByteArray {
        // Discarding stderr means no error pipe can fill up and stall the tool. Stdout is read to
        // its end before `waitFor`, so a large decode cannot block on a full output pipe.
        val p = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val out = p.inputStream.readBytes()
        // A nonzero exit throws IllegalStateException naming the full command line, and the output
        // already read is dropped.
        check(p.waitFor() == 0) { "${command.first()} failed: ${command.joinToString(" ")}" }
        return out
    }

    /** ffprobe's streams and format of [file]. */
    fun probe(file: File) = JsonParser.parseString(
        String(run("ffprobe", "-v", "error", "-show_streams", "-show_format", "-of", "json", file.path))
    ).asJsonObject

    /**
     * ffprobe gives the duration in seconds. For example, "12.3456789" becomes 12345678 µs,
     * because anything finer than a microsecond is truncated. A format with no duration makes this
     * throw.
     */
    private fun durationUs(file: File): Long =
        (probe(file).getAsJsonObject("format").get("duration").asDouble * 1_000_000).toLong()

    @Implements(MediaExtractor::class)
    class Extractor : ShadowMediaExtractor() {
        @Implementation
        override fun setDataSource(path: String) {
            super.setDataSource(path)
            val file = File(path)
            // `addTrack` registers tracks by data source in a static registry, so a path that some
            // earlier extractor already registered loads its tracks in the first `super` call and
            // is not registered twice. A path that is not a regular file keeps Robolectric's plain
            // behaviour.
            if (getTrackCount() > 0 || !file.isFile) return
            val duration = durationUs(file)
            // Streams that are neither video nor audio, such as subtitles, are skipped by
            // `continue`. Track indices therefore count only video and audio streams, in ffprobe's
            // order.
            for (s in probe(file).getAsJsonArray("streams").map { it.asJsonObject }) {
                val format = when (s.get("codec_type").asString) {
                    "video" -> MediaFormat.createVideoFormat("video/avc", s.get("width").asInt, s.get("height").asInt)
                    "audio" -> MediaFormat.createAudioFormat("audio/mp4a-latm", s.get("sample_rate").asInt, s.get("channels").asInt)
                    else -> continue
                }
                // Every track gets the container's duration, not its own stream's duration.
                format.setLong(MediaFormat.KEY_DURATION, duration)
                // ffmpeg decodes the first audio stream (`0:a:0`) to s16le on stdout. Video tracks
                // get an empty sample array.
                val samples = if (format.getString(MediaFormat.KEY_MIME)!!.startsWith("audio/")) {
                    run("ffmpeg", "-v", "error", "-i", path, "-map", "0:a:0", "-f", "s16le", "-")
                } else ByteArray(0)
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, samples)
            }
            // This second call loads the tracks registered just above into this extractor. Without
            // it, the track count would stay 0.
            super.setDataSource(path)
        }
    }

    @Implements(MediaMetadataRetriever::class)
    class Retriever : ShadowMediaMetadataRetriever() {
        @Implementation
        override fun setDataSource(path: String) {
            // Registering before `super` means the metadata already exists when Robolectric looks
            // up this source.
            register(DataSource.toDataSource(path), File(path))
            super.setDataSource(path)
        }

        @Implementation
        override fun setDataSource(context: Context, uri: Uri) {
            // ffprobe needs a path, so a file URI is read in place while any other URI is first
            // copied into a temporary file.
            val file = if (uri.scheme == "file") File(uri.path!!) else File.createTempFile("media", ".tmp").also { tmp ->
                context.contentResolver.openInputStream(uri)!!.use { input -> tmp.outputStream().use { input.copyTo(it) } }
            }
            register(DataSource.toDataSource(context, uri), file)
            super.setDataSource(context, uri)
        }

        private fun register(source: DataSource, file: File) {
            // A missing file leaves no duration registered. The value is stored as milliseconds in
            // string form, so 12345678 µs becomes "12345".
            if (!file.isFile) return
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, (durationUs(file) / 1000).toString())
        }
    }
}
