/*
 * Records a stream of video frames plus microphone audio into one MP4 file. Callers push RGBA or
 * already-YUV420 frames through startVideoEncode, which stamps each with an output presentation
 * time and places it on a small bounded queue. A video thread converts queued frames to NV12 and
 * feeds an AVC MediaCodec, while an audio thread reads 16-bit mono PCM from AudioRecord into an
 * AAC MediaCodec. Both threads drain into a shared MediaMuxer that starts only once both output
 * formats are known, with earlier samples held back. Calls run prepareForRecording (optionally
 * after ensureVideoSizeBeforeStart), then startRecording, optional pause/resume pairs, then
 * stopRecording; the first accepted video frame fixes the start time that audio timestamps are
 * measured from.
 */
package com.lorbezo.ai.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTimestamp;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.util.Log;
import android.util.Pair;

import com.lorbezo.ai.inf.RecordingCallback;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 新的视频录制类
 * 使用MediaCodec和MediaMuxer进行编码
 */
public class NewVideoRecord {

    private static final String TAG = "OpenGLRecorder";
    
    // 视频编码参数
    private static final String MIME_TYPE_VIDEO = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final String MIME_TYPE_AUDIO = MediaFormat.MIMETYPE_AUDIO_AAC;

    private int mVideoWidth;
    private int mVideoHeight;
    private static final int VIDEO_BIT_RATE = 2000000; // 2 Mbps
    private static final int VIDEO_FRAME_RATE = 30;
    /**
     * Together with the 30 fps rate, this asks the encoder for roughly one key frame every 30
     * frames.
     */
    private static final int IFRAME_INTERVAL = 1; // seconds

    // 音频编码参数
    private static final int AUDIO_BIT_RATE = 128000;
    /**
     * Also used to turn frame counts into microseconds; for example, 2048 frames map to 2048 *
     * 1000000 / 44100 = 46439 µs with integer division.
     */
    private static final int AUDIO_SAMPLE_RATE = 44100;
    /**
     * The byte-to-frame divisions by 2 in the audio path depend on this being mono with 16-bit
     * samples.
     */
    private static final int AUDIO_CHANNEL_COUNT = 1; // 单声道

    private Context context;
    
    // 输出色彩格式
    private enum OutputColor {
        NV12, // Y + UV （交错）
        NV21, // Y + VU （交错）
        I420  // Y + U + V
    }

    /**
     * Selects which chroma layout convertRGBAtoYUV420 writes; prepareVideoEncoder resets it to
     * NV12 to match the semi-planar colour format it configures.
     */
    private OutputColor mOutputColor = OutputColor.NV12;

    // 编码器和混合器
    private MediaCodec mVideoEncoder;
    private MediaCodec mAudioEncoder;
    /**
     * Created in createMuxer, so the output file exists on disk from prepare onward, not only once
     * recording starts.
     */
    private MediaMuxer mMuxer;
    
    // 音频录制
    private AudioRecord mAudioRecord;
    private SystemNoiseReducer mNoiseReducer; // 系统降噪（若支持）
    /**
     * Byte count requested per AudioRecord.read in encodeAudioData; the AudioRecord itself is
     * built with twice this as its internal buffer.
     */
    private int mAudioBufferSize;
    
    // 轨道索引
    private int mVideoTrackIndex = -1;
    /**
     * Stays -1 until the matching encoder reports its output format; the muxer starts only when
     * neither index is -1.
     */
    private int mAudioTrackIndex = -1;
    /**
     * While false, encoded samples are copied into mPendingSamples instead of being written.
     */
    private boolean mMuxerStarted = false;
    /**
     * Guards mMuxer, mMuxerStarted, both track indices and mPendingSamples, which the audio
     * thread, the video thread and stop/release all touch.
     */
    private final Object mMuxerLock = new Object();
    private final Object mPrepareLock = new Object(); // 保护 prepare/abort，避免与 mIsRecording 交错导致状态不一致
    
    // 时间管理
    private volatile long mStartTimeUs = -1;
    /**
     * Loop condition for both worker threads; stopRecording clears it before joining them, so the
     * threads must observe it to exit.
     */
    private final AtomicBoolean mIsRecording = new AtomicBoolean(false);
    private final AtomicBoolean mIsPaused = new AtomicBoolean(false);
    /**
     * Replaced on every startRecording and counted down when mStartTimeUs is first set, so the
     * waiting audio thread wakes within one 5 ms await instead of polling longer.
     */
    private volatile java.util.concurrent.CountDownLatch mStartLatch = new java.util.concurrent.CountDownLatch(1);
    private final Object mTimestampLock = new Object();
    private final Object mPauseLock = new Object();
    /**
     * Last video pts handed out by startVideoEncode; passed back into the mapping so each new pts
     * can be kept past it.
     */
    private long mLastQueuedVideoPtsUs = -1;
    /**
     * Last pts queued to the audio encoder; a new chunk that would not exceed it is pushed 1000 µs
     * past it.
     */
    private long mLastQueuedAudioPtsUs = -1;
    /**
     * Last video pts written or buffered for the muxer; logRecordingStats treats it as the
     * recording length.
     */
    private long mLastMuxedVideoPtsUs = -1;
    private long mLastMuxedAudioPtsUs = -1;
    /**
     * Set to the resume time by resumeRecording, so frames captured before that moment are
     * refused; reset to Long.MIN_VALUE on every start.
     */
    private volatile long mResumeCaptureFloorUs = Long.MIN_VALUE;
    /**
     * Reused on every read so that fetching the audio clock allocates nothing per chunk.
     */
    private final AudioTimestamp mAudioTimestamp = new AudioTimestamp();
    /**
     * AudioRecord frame position that lines up with frame 0 of the current audio segment;
     * Long.MIN_VALUE means not anchored yet, and the first successful getTimestamp sets it.
     */
    private long mAudioSegmentBaseFramePosition = Long.MIN_VALUE;
    /**
     * Frames read since the segment began, counting warm-up reads that were thrown away, so
     * offsets into the segment match the recorder's own frame position.
     */
    private long mAudioSegmentFramesRead = 0;
    /**
     * Earliest pts the next audio chunk may take, which is the previous chunk's pts plus its
     * duration, so chunks never overlap.
     */
    private long mNextAudioPtsUs = 0;
    
    // 状态
    private volatile boolean mPrepared = false;
    /**
     * Frames whose capture time is not later than this are dropped, so repeated or out-of-order
     * capture times never reach the queue.
     */
    private volatile long mLastQueuedCaptureUs = Long.MIN_VALUE;
    /**
     * Counts frames actually queued to the video encoder, not frames offered by callers, and feeds
     * the fps figure in logRecordingStats.
     */
    private int mEncodedFrameCount = 0;
    private boolean mLoggedFrameSizeMismatch = false;
    /**
     * 2048 bytes holds 1024 mono 16-bit frames per warm-up read; it is direct because
     * AudioRecord.read with a ByteBuffer requires a direct buffer.
     */
    private final ByteBuffer mWarmupBuffer = ByteBuffer.allocateDirect(2048);
    /**
     * Holds -1 whenever recording is not paused; resumeRecording only adds a pause span when it is
     * positive.
     */
    private long mPauseStartTimeUs = -1;
    /**
     * Running sum of paused spans, subtracted from both video and audio pts so a pause leaves no
     * gap in the file.
     */
    private volatile long mTotalPausedTimeUs = 0;
    
    // 文件路径
    private File outputFile;
    
    // 线程
    private Thread mAudioThread;
    private Thread mVideoThread;
    
    // 视频帧队列
    private static final int MAX_QUEUE_SIZE = 3;
    /**
     * startVideoEncode keeps this at most MAX_QUEUE_SIZE long by dropping the oldest frame, so a
     * slow encoder loses old frames rather than building up delay.
     */
    private final ConcurrentLinkedQueue<RawFrame> mFrameQueue = new ConcurrentLinkedQueue<>();
    
    // 原始帧数据结构
    private static class RawFrame {
        /**
         * The caller's array is stored as given, without a copy, so its contents must stay
         * unchanged until the video thread has converted it.
         */
        final byte[] data;
        final int width;
        final int height;
        /**
         * Already on the output timeline, with the start time and paused time taken out, not a raw
         * capture time.
         */
        final long ptsUs;
        
        RawFrame(byte[] data, int width, int height, long ptsUs) {
            this.data = data;
            this.width = width;
            this.height = height;
            this.ptsUs = ptsUs;
        }
    }

    // 临时缓存初始化阶段编码出来、但muxer还没开始时提前收到的sample。
    private final ArrayList<PendingSample> mPendingSamples = new ArrayList<>();

    /**
     * Owns a private copy of one encoded sample's bytes, because the codec output buffer is
     * released as soon as drainEncoder returns it.
     */
    private static class PendingSample {
        final boolean isAudio;
        final byte[] data;
        /**
         * Its offset is 0 because the copied array starts with the sample itself.
         */
        final MediaCodec.BufferInfo info;

        PendingSample(boolean isAudio, byte[] data, MediaCodec.BufferInfo info) {
            this.isAudio = isAudio;
            this.data = data;
            this.info = info;
        }
    }

    // YUV转换缓冲区
    private byte[] mYuvBuffer;

    /**
     * Only stores the size and context; no codec, recorder or file exists until prepare runs.
     */
    public NewVideoRecord(int videoWidth, int videoHeight, Context context) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        this.context = context;
    }
    
    /**
     * 准备录制
     */
    private void prepare() throws IOException {
        // If an earlier step throws, the later steps do not run, and prepareForRecording leaves
        // mPrepared false.
        prepareVideoEncoder();
        prepareAudioEncoder();
        createMuxer();
    }
    
    private void prepareVideoEncoder() throws IOException {
        // Builds a ByteBuffer-input encoder with no input surface, sized from mVideoWidth and
        // mVideoHeight as they stand at prepare time.
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE_VIDEO, mVideoWidth, mVideoHeight);
        
        // 使用NV12
        mOutputColor = OutputColor.NV12;
        // Semi-planar 4:2:0 is the layout convertRGBAtoYUV420 produces for NV12, one Y plane
        // followed by interleaved U/V pairs.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, 
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        
        format.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, VIDEO_FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        // 注意：不设置COLOR_RANGE，使用默认值让编码器自动处理
        
        mVideoFormat = format;
        // Creating and configuring the codec does not start it; startRecording calls start.
        mVideoEncoder = MediaCodec.createEncoderByType(MIME_TYPE_VIDEO);
        mVideoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        
    }
    
    private MediaFormat mVideoFormat;
    /**
     * Holds the requested input formats, not the encoders' actual output formats, which
     * drainEncoder reads when they change.
     */
    private MediaFormat mAudioFormat;
    
    private void prepareAudioEncoder() throws IOException {
        // Sample rate and channel count here must match the AudioRecord settings below, since PCM
        // bytes are passed straight through.
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE_AUDIO, AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        
        mAudioFormat = format;
        mAudioEncoder = MediaCodec.createEncoderByType(MIME_TYPE_AUDIO);
        mAudioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        
        // 初始化AudioRecord
        mAudioBufferSize = Math.max(
            AudioRecord.getMinBufferSize(AUDIO_SAMPLE_RATE, 
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            4096);
        // 读取系统降噪开关
        boolean useNr = NoiseReductionSettings.INSTANCE.isEnabled();

        // 使用 MIC 音频源创建 AudioRecord
        mAudioRecord = new AudioRecord(
            MediaRecorder.AudioSource.MIC,
            AUDIO_SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            mAudioBufferSize * 2
        );
        // 启用系统级降噪（由系统决定是否真正生效）
        if (useNr) {
            // The suppressor is bound to this AudioRecord's session id, so it has to be rebuilt
            // whenever the AudioRecord is recreated.
            mNoiseReducer = new SystemNoiseReducer();
            try {
                int sessionId = mAudioRecord.getAudioSessionId();
                mNoiseReducer.attachNoiseSuppressor(sessionId);
            } catch (Exception e) {
                // A failure to attach is only logged; recording goes on without suppression.
                Log.w(TAG, "attach SystemNoiseReducer failed: " + e.getMessage());
            }
        }
    }
    
    private void createMuxer() throws IOException {
        // 创建输出目录
        String outputDirPath = context.getFilesDir().getAbsolutePath() + "/record_dir/";
        // Files land in the app's private files directory under record_dir.
        File outputDir = new File(outputDirPath);
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        
        // 创建输出文件
        String fileName = "GPUPixel_" + System.currentTimeMillis() + ".mp4";
        // The name uses the current millisecond, so each prepare targets a new file.
        outputFile = new File(outputDir, fileName);
        // 若已存在，强制清理避免录制过程生成多个文件
        if (outputFile.exists()) {
            // If the clashing file cannot be deleted, a nanoTime suffix gives the name a second,
            // different value.
            if (!outputFile.delete()) {
                // 回退使用带纳秒的唯一后缀
                outputFile = new File(outputDir, "GPUPixel_" + System.currentTimeMillis() + "_" + System.nanoTime() + ".mp4");
            }
        }
        // MediaMuxer opens this path when constructed, so the file exists even if recording never
        // starts.
        String outputPath = outputFile.getAbsolutePath();
        
        // 创建MediaMuxer
        mMuxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public void prepareForRecording() throws IOException {
        // Serialised with abortPendingRecording and ensureVideoSizeBeforeStart; repeated calls,
        // and calls while recording, do nothing.
        synchronized (mPrepareLock) {
            if (mIsRecording.get()) {
                return;
            }
            if (mPrepared) {
                return;
            }
            prepare();
            // Set only after video encoder, audio encoder and muxer have all been created.
            mPrepared = true;
        }
    }

    /**
     * 取消已准备但尚未开始的录制。释放MediaCodec/AudioRecord/Muxer，
     * 并删除预创建的输出文件。
     */
    public void abortPendingRecording() {
        // Only acts in the prepared, not-yet-recording state; otherwise it returns without
        // changes.
        synchronized (mPrepareLock) {
            if (mIsRecording.get()) {
                return;
            }
            if (!mPrepared) {
                return;
            }
            // Also clears mPrepared, so the next start prepares again and creates a new file.
            releaseEncoders();
            // 删除本次 prepare 创建的 outputFile
            try {
                if (outputFile != null && outputFile.exists()) {
                    if (outputFile.delete()) {
                        Log.i(TAG, "aborted pending recording, deleted " + outputFile.getName());
                    }
                }
            } catch (Exception ignored) {}
        }
    }
    
    public void startRecording(RecordingCallback callback) {

        // Any exception from prepare, codec start or thread creation lands in the catch, which
        // rolls everything back.
        try {
            // 准备编码器（若尚未准备）
            if (!mPrepared) {
                prepareForRecording();
            }

            // A second start while recording returns without calling the callback.
            if (mIsRecording.get()) {
                return;
            }
            // Must be true before the threads start, because both loops exit as soon as they see
            // it false.
            mIsRecording.set(true);
            mIsPaused.set(false);
            // Resets the whole timeline state so pts values from an earlier session cannot leak
            // into this one.
            mStartTimeUs = -1;
            mStartLatch = new java.util.concurrent.CountDownLatch(1);
            // A Long.MIN_VALUE base makes the first audio timestamp anchor the new segment again.
            mAudioSegmentBaseFramePosition = Long.MIN_VALUE;
            mAudioSegmentFramesRead = 0;
            mNextAudioPtsUs = 0;
            mLastQueuedVideoPtsUs = -1;
            mLastQueuedAudioPtsUs = -1;
            mLastMuxedVideoPtsUs = -1;
            mLastMuxedAudioPtsUs = -1;
            mResumeCaptureFloorUs = Long.MIN_VALUE;
            mPauseStartTimeUs = -1;
            mTotalPausedTimeUs = 0;
            mLastQueuedCaptureUs = Long.MIN_VALUE;
            mEncodedFrameCount = 0;
            mLoggedFrameSizeMismatch = false;
            
            // 开始编码器
            mVideoEncoder.start();
            // 强制请求一帧关键帧，确保起始帧为IDR
            try {
                // Asks for a sync frame so the first encoded video frame can be decoded on its
                // own; a failure is only logged.
                android.os.Bundle params = new android.os.Bundle();
                params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 1);
                mVideoEncoder.setParameters(params);
            } catch (Exception e) {
                Log.w(TAG, "request sync frame failed: " + e.getMessage());
            }
            mAudioEncoder.start();
            
            // 启动线程
            mAudioThread = new Thread(this::audioLoop);
            // The audio thread reads and discards microphone data until the first video frame sets
            // mStartTimeUs.
            mAudioThread.start();
            
            // 启动视频处理线程
            mVideoThread = new Thread(this::videoProcessingLoop);
            mVideoThread.start();
            
            if (callback != null) {
                // Reports started once both threads are running, before any frame has been
                // encoded.
                callback.onRecordingStarted();
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to start recording", e);
            // Clearing the flag first makes any thread that did start leave its loop, and
            // releaseEncoders also clears mPrepared.
            mIsRecording.set(false);
            releaseEncoders();
            if (callback != null) {
                callback.onError("Failed to start recording: " + e.getMessage());
            }
        }
    }

    /**
     * Each release step has its own try, so one failure does not stop the others; it is used on
     * abort, size change, start failure and stop failure.
     */
    private void releaseEncoders() {
        try { if (mVideoEncoder != null) mVideoEncoder.stop(); } catch (Exception ignored) {}
        try { if (mVideoEncoder != null) { mVideoEncoder.release(); mVideoEncoder = null; } } catch (Exception ignored) {}
        try { if (mAudioEncoder != null) mAudioEncoder.stop(); } catch (Exception ignored) {}
        try { if (mAudioEncoder != null) { mAudioEncoder.release(); mAudioEncoder = null; } } catch (Exception ignored) {}
        try { if (mAudioRecord != null) mAudioRecord.stop(); } catch (Exception ignored) {}
        try { if (mAudioRecord != null) { mAudioRecord.release(); mAudioRecord = null; } } catch (Exception ignored) {}
        try { if (mNoiseReducer != null) { mNoiseReducer.release(); mNoiseReducer = null; } } catch (Exception ignored) {}
        try {
            synchronized (mMuxerLock) {
                if (mMuxer != null) {
                    // MediaMuxer.stop is only valid after start, so it is skipped if both tracks
                    // never arrived.
                    if (mMuxerStarted) {
                        mMuxer.stop();
                    }
                    mMuxer.release();
                    mMuxer = null;
                    mMuxerStarted = false;
                }
            }
        } catch (Exception ignored) {}
        // Leaves the object ready for a new prepare, with no track indices, queued frames or
        // pending samples left over.
        mVideoTrackIndex = -1;
        mAudioTrackIndex = -1;
        mPrepared = false;
        mFrameQueue.clear();
        mPendingSamples.clear();
    }

    /**
     * 暂停录制
     */
    public void pauseRecording() {
        // mPauseLock makes the pause transition atomic with startVideoEncode's check-and-enqueue.
        synchronized (mPauseLock) {
            if (mIsRecording.get() && !mIsPaused.get()) {
                mIsPaused.set(true);
                // 使用与采集时间戳相同的 nanoTime 时钟源
                mPauseStartTimeUs = System.nanoTime() / 1000;
                // Drops frames that were queued before the pause, so none of them is encoded
                // later.
                mFrameQueue.clear();
                try {
                    // Stopping capture means no microphone data from the paused span is buffered
                    // for reading after resume.
                    if (mAudioRecord != null && mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                        mAudioRecord.stop();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "pauseRecordingException--->" + e.getMessage());
                }

                Log.i(TAG, "Recording paused");
            }
        }
    }
    
    /**
     * 恢复录制
     */
    public void resumeRecording() {
        // Does nothing unless recording and paused, so an extra resume is harmless.
        synchronized (mPauseLock) {
            if (mIsRecording.get() && mIsPaused.get()) {
                try {
                    if (mAudioRecord != null) {
                        // Capture restarts, and the timestamp segment is reset so the next chunk
                        // re-anchors to a fresh frame position.
                        mAudioRecord.startRecording();
                        resetAudioTimestampSegment();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "resumeRecordingException--->" + e.getMessage());
                    // If the recorder fails to restart, recording stays paused and no pause time
                    // is added.
                    return;
                }
                long resumeNowUs = System.nanoTime() / 1000;
                if (mPauseStartTimeUs > 0) {
                    // For example, a pause from 5,000,000 µs to 7,000,000 µs presumably adds
                    // 2,000,000 µs to the total, pulling later pts back by that much.
                    mTotalPausedTimeUs += MediaTimelineMath.pauseDurationUs(mPauseStartTimeUs, resumeNowUs);
                    mPauseStartTimeUs = -1;
                }
                // Keep already-rendered frames from the paused interval from entering the new segment.
                mResumeCaptureFloorUs = resumeNowUs;
                mFrameQueue.clear();
                mIsPaused.set(false);
                Log.i(TAG, "Recording resumed");
            }
        }
    }
    
    /**
     * 视频编码 - 帧入队，由视频处理线程编码
     */
    public void startVideoEncode(byte[] data) {
        // Uses the encoder's own size and the current time as the capture time.
        startVideoEncode(data, mVideoWidth, mVideoHeight, System.nanoTime());
    }
    
    /**
     * 视频编码 - 帧入队
     */
    public void startVideoEncode(byte[] data, int width, int height) {
        startVideoEncode(data, width, height, System.nanoTime());
    }

    /**
     * captureNs is a System.nanoTime-based capture time; any value not above zero is replaced by
     * the current time.
     */
    public void startVideoEncode(byte[] data, int width, int height, long captureNs) {
        long captureUs = captureNs > 0 ? captureNs / 1000 : System.nanoTime() / 1000;
        // The whole check-and-enqueue sequence runs under mPauseLock, so no frame can slip in
        // between pause and resume.
        synchronized (mPauseLock) {
            if (!mIsRecording.get() || mIsPaused.get()) {
                return;
            }
            // Frames rejected by MediaTimelineMath.isCaptureAtOrAfter against the resume floor are
            // dropped, which keeps frames rendered during a pause out of the next segment.
            if (!MediaTimelineMath.isCaptureAtOrAfter(captureUs, mResumeCaptureFloorUs)) {
                return;
            }
            // Duplicate or backward capture times are dropped; mLastQueuedCaptureUs is updated
            // only for frames that pass every check.
            if (captureUs <= mLastQueuedCaptureUs) {
                return;
            }
            long ptsUs;
            synchronized (mTimestampLock) {
                // The first accepted frame defines time zero for both tracks and releases the
                // audio thread waiting on the latch.
                if (mStartTimeUs < 0) {
                    mStartTimeUs = captureUs;
                    mStartLatch.countDown();
                }
                // MediaTimelineMath.mapCapturePtsUs gets the capture time, start time, total
                // paused time and the previous pts, and its result becomes the new previous pts.
                ptsUs = mLastQueuedVideoPtsUs = MediaTimelineMath.mapCapturePtsUs(
                    captureUs,
                    mStartTimeUs,
                    mTotalPausedTimeUs,
                    mLastQueuedVideoPtsUs
                );
            }
            mLastQueuedCaptureUs = captureUs;
            // ✅ 队列未满时才接收新帧（避免积压）
            if (mFrameQueue.size() < MAX_QUEUE_SIZE) {
                mFrameQueue.offer(new RawFrame(data, width, height, ptsUs));
            } else {
                // ✅ 队列满时：丢弃最早的帧，保持最新帧
                mFrameQueue.poll();  // 移除最早的帧
                mFrameQueue.offer(new RawFrame(data, width, height, ptsUs));  // 加入最新帧
            }
        }
    }
    
    /**
     * 编码单帧
     */
    private void videoLoop(byte[] originalData, long ptsUs) {
        
        try {

                // Re-checks the flag, so a frame taken just before stop is not fed to an encoder
                // that stopRecording may be tearing down.
                if (mIsRecording.get() ) {
                    encodeVideoFrame(originalData,ptsUs);
                }
            
        } catch (Exception e) {
            Log.e(TAG, "Video loop error", e);
        }
    }
    
    /**
     * 视频处理线程
     */
    private void videoProcessingLoop() {
        // Runs until mIsRecording is cleared; the only other ways out are an interrupt or an
        // unexpected exception.
        try {
            while (mIsRecording.get()) {
                // 检查暂停状态
                if (mIsPaused.get()) {
                    Thread.sleep(10);
                    continue;
                }
                
                RawFrame rawFrame = mFrameQueue.poll();
                if (rawFrame != null) {
                    // 仅接收与编码器尺寸一致的帧
                    if (rawFrame.width != mVideoWidth || rawFrame.height != mVideoHeight) {
                        if (!mLoggedFrameSizeMismatch) {
                            mLoggedFrameSizeMismatch = true;
                            Log.w(TAG, "Drop frame with mismatched size: src=" + rawFrame.width + "x" + rawFrame.height +
                                    ", encoder=" + mVideoWidth + "x" + mVideoHeight);
                        }
                        continue;
                    }
                    // 转换为编码器输入格式
                    byte[] processedData = convertRGBAtoYUV420(
                        rawFrame.data, rawFrame.width, rawFrame.height,
                        mVideoWidth, mVideoHeight, mOutputColor);
                    
                    // ptsUs was fixed at enqueue time, so conversion delay does not shift the
                    // frame's timestamp.
                    videoLoop(processedData, rawFrame.ptsUs);
                } else {
                    // A 1 ms sleep when the queue is empty keeps the poll loop from spinning.
                    Thread.sleep(1);
                }
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "Video processing thread interrupted");
        } catch (Exception e) {
            Log.e(TAG, "Video processing loop error", e);
        }
    }
    
    /**
     * 音频录制循环
     */
    private void audioLoop() {
        try {
            // Capture starts at once, but warm-up data is discarded until video defines time zero.
            mAudioRecord.startRecording();
            resetAudioTimestampSegment();

            long waitStartNs = System.nanoTime();
            // The timeout only throttles the warning log; waiting continues until a frame arrives
            // or recording stops.
            long timeoutNs = 2_000_000_000L; // 2s 等待首帧视频

            // 使用轻量轮询：每5ms尝试等待一次，短路条件优先响应停止，超时后记录日志并继续等待
            while (mStartTimeUs < 0 && mIsRecording.get()) {
                // While paused the AudioRecord is stopped, so warm-up reads are skipped.
                if (mIsPaused.get()) {
                    Thread.sleep(10);
                    continue;
                }
                // 等待首帧期间读取并丢弃麦克风数据，同时累计已读帧数
                drainAudioForWarmup();
                // 短暂阻塞等待首帧
                if (mStartLatch.await(5, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                    // The latch opening means mStartTimeUs has been set, which also ends the while
                    // condition.
                    break;
                }
                long nowNs = System.nanoTime();
                if (nowNs - waitStartNs > timeoutNs) {
                    // 超时仅记录日志并继续等待首帧，直到停止录制
                    Log.w(TAG, "Audio still waiting for first video frame");
                    // Restarting the window makes the warning repeat about every two seconds
                    // rather than on every pass.
                    waitStartNs = nowNs;
                }
            }

            // If recording stopped before any video frame arrived, this thread ends without
            // encoding any audio.
            if (mStartTimeUs < 0 || !mIsRecording.get()) {
                // Reached when recording stops before any video frame; no audio is encoded in that
                // case.
                Log.e(TAG, "Audio failed to get start time");
                return;
            }
            
            // 编码循环
            while (mIsRecording.get()) {
                // Pausing skips reads; capture has already been stopped by pauseRecording.
                if (mIsPaused.get()) {
                    Thread.sleep(10);
                    continue;
                }
                
                // Each pass reads at most one buffer of PCM and then drains the audio encoder.
                encodeAudioData();
            }
            
        } catch (Exception e) {
            // Any exception ends the audio thread for the rest of the session, while video keeps
            // going.
            Log.w(TAG, "Audio thread interrupted--->" + e.getMessage());
        }
    }

    /**
     * 等待视频首帧期间读取并丢弃音频数据，同时累计本段已读帧数。
     */
    private void drainAudioForWarmup() {
        try {
            mWarmupBuffer.clear();
            // Read results are counted but the samples are discarded, so frames consumed during
            // warm-up still advance the segment frame count.
            int readLen = mAudioRecord.read(mWarmupBuffer, mWarmupBuffer.capacity());
            if (readLen > 0) {
                // Two bytes per frame for 16-bit mono, so a full 2048-byte read adds 1024 frames.
                int framesRead = readLen / 2; // 16-bit mono
                mAudioSegmentFramesRead += framesRead;
            }
        } catch (Exception ignored) {
        }
    }
    
    /**
     * 视频编码
     */
    private void encodeVideoFrame(byte[] yuvData,long ptsUs) {
        try {
            
            // Waits up to 10 ms for an input buffer; if none frees up, the frame is dropped and
            // output is still drained.
            int inputBufferIndex = mVideoEncoder.dequeueInputBuffer(10000);

            if (inputBufferIndex >= 0) {
                // 获取输入缓冲区
                ByteBuffer inputBuffer = mVideoEncoder.getInputBuffer(inputBufferIndex);
                if (inputBuffer != null) {
                    // 清空缓冲区
                    inputBuffer.clear();
                    
                    // 检查数据大小是否适合缓冲区
                    if (yuvData.length > inputBuffer.remaining()) {
                        // 数据过大，跳过此帧
                        Log.i(TAG, "Frame data too large for input buffer. Frame size: " + yuvData.length + 
                                  ", buffer remaining: " + inputBuffer.remaining());
                        // An empty input buffer is queued rather than left held, so the index goes
                        // back to the codec.
                        mVideoEncoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, 0);
                        return;
                    }

                    // 放入YUV数据
                    inputBuffer.put(yuvData);

                    // 入队输入缓冲区（使用帧入队时计算的PTS）
                    mVideoEncoder.queueInputBuffer(inputBufferIndex, 0, yuvData.length,
                    ptsUs, 0);
                    // Counted only after a successful queue, so skipped or oversized frames do not
                    // inflate the fps figure.
                    mEncodedFrameCount++;

                }
            }
            
            // 处理输出
            drainEncoder(mVideoEncoder, false);
            
        } catch (Exception e) {
            Log.w(TAG, "encodeVideoFrame--->exception-->" + e.getMessage());
        }
    }
    
    /**
     * 音频编码
     */
    private void encodeAudioData() {
        try {
            // Waits up to 10 ms; the encoder's own input availability paces this loop along with
            // the microphone read.
            int inputBufferIndex = mAudioEncoder.dequeueInputBuffer(10000);
            // Skips reading if stop began while waiting for the buffer.
            if (inputBufferIndex >= 0 && mIsRecording.get()) {
                ByteBuffer inputBuffer = mAudioEncoder.getInputBuffer(inputBufferIndex);
                if (inputBuffer != null) {
                    inputBuffer.clear();
                    // Reads straight into the codec's input buffer, at most mAudioBufferSize
                    // bytes, so the PCM is never copied.
                    int bytesRead = mAudioRecord.read(inputBuffer, mAudioBufferSize);
                    if (bytesRead > 0) {
                        // Taken after the read returns, so it approximates the end time of the
                        // chunk just read.
                        long nowUs = System.nanoTime() / 1000;
                        int framesRead = bytesRead / 2; // 16-bit mono
                        // For example, 4096 bytes are 2048 frames, so the chunk covers 46439 µs
                        // and its start is estimated as nowUs minus that.
                        long bufferDurationUs = framesRead * 1000000L / AUDIO_SAMPLE_RATE;
                        // Frame offset of this chunk's first sample within the current segment,
                        // taken before this read is added.
                        long chunkStartFrame = mAudioSegmentFramesRead;

                        // 默认用当前时间减去本段时长估算起始时间；有可用 AudioTimestamp 时再校正。
                        long estimatedPtsUs = nowUs - bufferDurationUs;
                        try {
                            // Only a successful monotonic timestamp with a positive nanoTime is
                            // used, which keeps it on the same clock as capture times.
                            if (mAudioRecord.getTimestamp(mAudioTimestamp, AudioTimestamp.TIMEBASE_MONOTONIC) == AudioRecord.SUCCESS
                                && mAudioTimestamp.nanoTime > 0) {
                                if (mAudioSegmentBaseFramePosition == Long.MIN_VALUE) {
                                    // On the first usable timestamp the base is anchored so the
                                    // clock estimate is reproduced; if the timestamp is 20,000 µs
                                    // after the estimate, the offset is 20000 * 44100 / 1000000 =
                                    // 882 frames, capped at 88200 (two seconds).
                                    long initialFrameOffset = Math.min(
                                        2 * AUDIO_SAMPLE_RATE,
                                        Math.max(0L, (mAudioTimestamp.nanoTime / 1000 - estimatedPtsUs) * AUDIO_SAMPLE_RATE / 1000000L)
                                    );
                                    // With that base, expectedFramePosition for this chunk equals
                                    // framePosition - 882, so the advance is 882 frames, which
                                    // maps back to 20,000 µs before the timestamp.
                                    mAudioSegmentBaseFramePosition = mAudioTimestamp.framePosition - chunkStartFrame - initialFrameOffset;
                                }

                                long expectedFramePosition = mAudioSegmentBaseFramePosition + chunkStartFrame;
                                long framePositionAdvance = mAudioTimestamp.framePosition - expectedFramePosition;
                                // Corrects only when the timestamp is 0 to 88200 frames ahead of
                                // the chunk start; outside that range the clock-based estimate is
                                // kept.
                                if (framePositionAdvance >= 0 && framePositionAdvance <= 2 * AUDIO_SAMPLE_RATE) {
                                    // 只对连续的 frame position 段使用 timestamp 校正。
                                    estimatedPtsUs = mAudioTimestamp.nanoTime / 1000 - framePositionAdvance * 1000000L / AUDIO_SAMPLE_RATE;
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        // For example, an estimate of 5,000,000 µs with start 3,000,000 and
                        // 500,000 paused gives 1,500,000; results below zero are clamped to 0.
                        long mappedPtsUs = Math.max(0, estimatedPtsUs - mStartTimeUs - mTotalPausedTimeUs);
                        // Never starts before the previous chunk ended, so consecutive chunks
                        // cannot overlap.
                        mappedPtsUs = Math.max(mappedPtsUs, mNextAudioPtsUs);
                        // When the two clamps above leave no progress, the pts is moved 1 ms past
                        // the last one so the encoder sees strictly increasing times.
                        if (mappedPtsUs <= mLastQueuedAudioPtsUs) {
                            mappedPtsUs = mLastQueuedAudioPtsUs + 1000;
                        }

                        // Updated after the pts is computed, so the next chunk's chunkStartFrame
                        // is this chunk's end.
                        mAudioSegmentFramesRead += framesRead;
                        mNextAudioPtsUs = mappedPtsUs + bufferDurationUs;
                        mLastQueuedAudioPtsUs = mappedPtsUs;

                        mAudioEncoder.queueInputBuffer(inputBufferIndex, 0, bytesRead, mappedPtsUs, 0);
                    } else {
                        // A failed or empty read still returns the input buffer to the codec with
                        // zero size.
                        mAudioEncoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, 0);
                    }
                    
                }
            }
            
            // 处理输出
            drainEncoder(mAudioEncoder, true);
            
        } catch (Exception e) {
            Log.w(TAG, "encodeAudioData--->exception-->" + e.getMessage());
        }
    }
    
    /**
     * 处理编码器输出
     */
    private void drainEncoder(MediaCodec encoder, boolean isAudio) {
        // Pulls every ready output from one encoder until a 10 ms dequeue times out, sending each
        // sample to the muxer or to the pending list.
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        while (true) {
            int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 10000);

            // A timeout is the only way out of the loop; format-change and sample events go round
            // again.
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The track is added under the lock, so the check below sees both indices from
                // either thread consistently.
                synchronized (mMuxerLock) {
                    MediaFormat format = encoder.getOutputFormat();
                    if (isAudio) {
                        mAudioTrackIndex = mMuxer.addTrack(format);
                    } else {
                        mVideoTrackIndex = mMuxer.addTrack(format);
                    }
                    // The muxer needs every track before start, so whichever encoder reports its
                    // format second starts it.
                    if (!mMuxerStarted && mVideoTrackIndex != -1 && mAudioTrackIndex != -1) {
                        mMuxer.start();
                        mMuxerStarted = true;
                        // 刷新等待期间尚未写入的样本
                        for (PendingSample s : mPendingSamples) {
                            // Pending samples are written in arrival order, audio and video mixed;
                            // a failed write is logged and skipped.
                            try {
                                ByteBuffer bb = ByteBuffer.wrap(s.data);
                                int idx = s.isAudio ? mAudioTrackIndex : mVideoTrackIndex;
                                mMuxer.writeSampleData(idx, bb, s.info);
                            } catch (Exception writeEx) {
                                Log.w(TAG, "flush pending sample failed: " + writeEx.getMessage());
                            }
                        }
                        mPendingSamples.clear();
                    }
                }
            } else if (outputBufferIndex >= 0) {
                // Negative codes other than the two handled above fall through and the loop
                // dequeues again.
                ByteBuffer outputBuffer = encoder.getOutputBuffer(outputBufferIndex);
                if (outputBuffer != null) {
                    // Muxed pts are kept strictly increasing per track; a sample at or before the
                    // last gets last plus 1000 µs.
                    long lastMuxedPtsUs = isAudio ? mLastMuxedAudioPtsUs : mLastMuxedVideoPtsUs;
                    // 对写入 muxer 的 PTS 做单调递增保护
                    if (bufferInfo.presentationTimeUs <= lastMuxedPtsUs) {
                        bufferInfo.presentationTimeUs = lastMuxedPtsUs + 1000; // +1ms
                    }

                    // The adjusted value is recorded even if the sample is only buffered, so
                    // buffered and later samples stay in order.
                    if (isAudio) {
                        mLastMuxedAudioPtsUs = bufferInfo.presentationTimeUs;
                    } else {
                        mLastMuxedVideoPtsUs = bufferInfo.presentationTimeUs;
                    }

                    // 重设偏移/大小
                    outputBuffer.position(bufferInfo.offset);
                    // Limits the buffer view to this sample's bytes, which both writeSampleData
                    // and the pending copy rely on.
                    outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                    synchronized (mMuxerLock) {
                        if (mMuxerStarted) {
                            int trackIndex = isAudio ? mAudioTrackIndex : mVideoTrackIndex;
                            mMuxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
                        } else {
                            // 缓存等待muxer开始
                            byte[] copy = new byte[bufferInfo.size];
                            // Copies exactly bufferInfo.size bytes from the offset set above,
                            // since the codec buffer is reused after release.
                            outputBuffer.get(copy);
                            MediaCodec.BufferInfo infoCopy = new MediaCodec.BufferInfo();
                            infoCopy.set(0, bufferInfo.size, bufferInfo.presentationTimeUs, bufferInfo.flags);
                            mPendingSamples.add(new PendingSample(isAudio, copy, infoCopy));
                        }
                    }

                    // Released only after its data is written or copied, because the codec may
                    // overwrite it afterwards.
                    encoder.releaseOutputBuffer(outputBufferIndex, false);
                }
            }
        }
    }
    
    /**
     * 停止录制
     */
    public void stopRecording(RecordingCallback callback) {

        // A stop when not recording does nothing and does not call the callback.
        if (!mIsRecording.get()) return;

        // Clearing the flag is what lets both worker loops exit; the joins below would otherwise
        // never return.
        mIsRecording.set(false);

        try {
            // 1. 等待线程结束（包括视频处理线程）
            if (mAudioThread != null) mAudioThread.join();
            if (mVideoThread != null) mVideoThread.join();

            // 2. 停止音频采集
            mAudioRecord.stop();

            // 3. drain编码器剩余输出
            drainEncoder(mVideoEncoder, false);
            // Drains once more after the threads end, collecting output still in the encoders; no
            // end-of-stream buffer is queued.
            drainEncoder(mAudioEncoder, true);
            mAudioRecord.release();
            try { if (mNoiseReducer != null) { mNoiseReducer.release(); mNoiseReducer = null; } } catch (Exception e) {
                Log.w(TAG, "release SystemNoiseReducer failed: " + e.getMessage());
            }

            // 4. 停止编码器
            mVideoEncoder.stop();
            // Encoders stop only after the final drain, so output gathered by it reaches the muxer
            // first.
            mAudioEncoder.stop();
            mVideoEncoder.release();
            mVideoEncoder = null;
            mAudioEncoder.release();
            mAudioEncoder = null;
            
            // 5. 清理队列
            mFrameQueue.clear();
            
            // 6. 停止muxer
            synchronized (mMuxerLock) {
                // A muxer that never got both tracks is released without stop, and the file holds
                // no playable media.
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
                mMuxer.release();
                mMuxerStarted = false;
                mVideoTrackIndex = -1;
                mAudioTrackIndex = -1;
            }

            // Cleared so the next startRecording prepares again with a new file and new codecs.
            mPrepared = false;

            // Stats are logged before the callback, from counters that the next start resets.
            logRecordingStats();
            if (callback != null) {
                // Reports the path fixed by createMuxer in this session's prepare.
                callback.onRecordingStopped(outputFile.getAbsolutePath());
            }

        } catch (Exception e) {
            Log.e(TAG, "Stop recording error", e);
            // On any failure the remaining resources are force-released and the error goes to the
            // callback instead of onRecordingStopped.
            releaseEncoders();
            if (callback != null) {
                callback.onError("Failed to stop recording: " + e.getMessage());
            }
        }
    }

    /**
     * Only logs; never throws and never changes recording state.
     */
    private void logRecordingStats() {
        try {
            // The last muxed video pts stands in for duration, since the first frame's pts is the
            // zero point.
            long durationUs = Math.max(mLastMuxedVideoPtsUs, 0);
            if (mEncodedFrameCount <= 0 || durationUs <= 0) {
                Log.i(TAG, "RECORD_FPS frames=0 (no video encoded)");
                return;
            }
            // For example, 300 frames over 10,000,000 µs gives 30.0 fps; 150 frames over the same
            // span gives 15.0 and the low-fps warning.
            double avgFps = mEncodedFrameCount * 1_000_000.0 / durationUs;
            String stats = "frames=" + mEncodedFrameCount +
                " durationMs=" + (durationUs / 1000) +
                " avgFps=" + String.format(java.util.Locale.US, "%.1f", avgFps);
            if (avgFps < 20.0) {
                Log.w(TAG, "RECORD_FPS_LOW " + stats);
            } else {
                Log.i(TAG, "RECORD_FPS " + stats);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 在开始录制前确保编码输出尺寸与输入一致（按偶数对齐），否则重建MediaCodec与Muxer
     */
    public void ensureVideoSizeBeforeStart(int width, int height) {
        // Must run before start to change the encoder size; while recording it returns without
        // effect.
        synchronized (mPrepareLock) {
            if (mIsRecording.get()) {
                return;
            }
            // Odd sizes are rounded down, so 721x1281 becomes 720x1280.
            int alignedWidth = width % 2 == 0 ? width : width - 1;
            int alignedHeight = height % 2 == 0 ? height : height - 1;
            // A width or height of 1 aligns to 0 and is rejected with an exception.
            if (alignedWidth <= 0 || alignedHeight <= 0) {
                throw new IllegalArgumentException("Invalid video size: " + width + "x" + height);
            }
            // 若已完成prepare且尺寸与实际不一致，释放并删除预创建的空文件，稍后开始时按新尺寸重建
            if (mPrepared && (mVideoWidth != alignedWidth || mVideoHeight != alignedHeight)) {
                Log.w(TAG, "Prepared encoder size mismatch, recreate: prepared=" + mVideoWidth + "x" + mVideoHeight + ", actual=" + alignedWidth + "x" + alignedHeight);
                // A prepared encoder cannot change size, so everything is released; the next start
                // prepares at the new size.
                releaseEncoders();
                try {
                    if (outputFile != null && outputFile.exists() && !outputFile.delete()) {
                        Log.w(TAG, "Failed to delete mismatched pending file: " + outputFile);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Delete mismatched pending file failed: " + e.getMessage());
                }
                // Cleared so getOutputFilePath returns an empty string until the next prepare
                // creates a new file.
                outputFile = null;
            }
            // Stored even when nothing was prepared, so the first prepare uses the aligned size.
            mVideoWidth = alignedWidth;
            mVideoHeight = alignedHeight;
        }
    }
    
    /**
     * Only updates the stored size; unlike ensureVideoSizeBeforeStart it does not rebuild an
     * encoder that is already prepared.
     */
    public void setWidthAndHeight(int width, int height) {
        // 确保宽高是偶数
        int alignedWidth = width % 2 == 0 ? width : width - 1;
        int alignedHeight = height % 2 == 0 ? height : height - 1;
        
        // 对齐后不为正时保留原值
        mVideoWidth = alignedWidth > 0 ? alignedWidth : width;
        mVideoHeight = alignedHeight > 0 ? alignedHeight : height;
    }

    public boolean isRecording() {
        return mIsRecording.get();
    }


    /**
     * Returns the size the encoder uses or will use, after any alignment.
     */
    public Pair<Integer, Integer> getWidthAndHeight() {
        return new Pair<>(mVideoWidth, mVideoHeight);
    }

    /**
     * Empty string when no file has been created, or after a size change discarded it.
     */
    public String getOutputFilePath() {
        return outputFile != null ? outputFile.getAbsolutePath() : "";
    }
    
    /**
     * RGBA -> NV12/NV21/I420
     * 若数据长度已是 YUV420 大小（w*h*3/2），直接原样返回
     */
    private byte[] convertRGBAtoYUV420(
            byte[] srcRgbaOrYuv,
            int srcWidth, int srcHeight,
            int dstWidth, int dstHeight,
            OutputColor outFmt
    ) {
        // 如果数据已是 YUV420 大小（w*h*3/2），直接返回
        if (srcRgbaOrYuv.length == srcWidth * srcHeight * 3 / 2) {
            // A buffer already the size of YUV 4:2:0 is returned as is and assumed to match the
            // configured layout; for 640x480 that is 460800 bytes.
            return srcRgbaOrYuv;
        }

        // 校验 RGBA 数据长度，不符时按源尺寸输出
        if (srcRgbaOrYuv.length != srcWidth * srcHeight * 4) {
            // A length that is neither YUV 4:2:0 nor RGBA is logged, and the output falls back to
            // the source size.
            Log.w(TAG, "Invalid RGBA data length: " + srcRgbaOrYuv.length + ", expected: " + srcWidth * srcHeight * 4);
            dstWidth = srcWidth;
            dstHeight = srcHeight;
        }

        // 对齐为偶数（对齐后不为正时保留原值）
        int alignedWidth = (dstWidth % 2 == 0) ? dstWidth : dstWidth - 1;
        int alignedHeight = (dstHeight % 2 == 0) ? dstHeight : dstHeight - 1;
        if (alignedWidth > 0) dstWidth = alignedWidth;
        if (alignedHeight > 0) dstHeight = alignedHeight;

        // For 640x480 the Y plane is 307200 bytes and chroma 153600, 460800 in all.
        final int ySize = dstWidth * dstHeight;
        final int uvSize = ySize / 2;
        final int required = ySize + uvSize;

        // 复用输出缓冲
        if (mYuvBuffer == null || mYuvBuffer.length != required) {
            // The buffer is reused across frames while the size stays the same, so the returned
            // array is overwritten by the next conversion.
            mYuvBuffer = new byte[required];
        }
        byte[] yuv = mYuvBuffer;

        // 布局计算
        int yIndex = 0;                   // Y 平面起点
        int uvWriteIndex = ySize;         // 交错 UV 起点（NV12/NV21）
        int uIndex = ySize;               // I420: U 平面起点
        // In I420 for 640x480, U starts at 307200 and V at 307200 + 76800 = 384000.
        int vIndex = ySize + ySize / 4;   // I420: V 平面起点

        for (int j = 0; j < dstHeight; j++) {
            for (int i = 0; i < dstWidth; i++) {
                // Destination pixels outside the source are clamped to its last row or column
                // rather than read out of bounds.
                int sx = Math.min(i, srcWidth - 1);
                int sy = Math.min(j, srcHeight - 1);

                // Four bytes per RGBA pixel; the alpha byte is ignored.
                int rgbaIndex = (sy * srcWidth + sx) * 4;
                int R = srcRgbaOrYuv[rgbaIndex]     & 0xFF;
                int G = srcRgbaOrYuv[rgbaIndex + 1] & 0xFF;
                int B = srcRgbaOrYuv[rgbaIndex + 2] & 0xFF;

                // RGB -> YUV（BT.601）
                int Y = ((R * 66 + G * 129 + B * 25 + 128) >> 8) + 16;
                // Integer fixed-point BT.601 coefficients scaled by 256, with 128 added for
                // rounding before the shift.
                int U = ((-R * 38 - G * 74 + B * 112 + 128) >> 8) + 128;
                int V = ((R * 112 - G * 94 - B * 18 + 128) >> 8) + 128;

                // 写入 Y（截断到 0~255）
                yuv[yIndex++] = (byte)(Y > 255 ? 255 : (Y < 0 ? 0 : Y));

                // UV 每 2x2 写一次
                if ((j % 2 == 0) && (i % 2 == 0)) {
                    // Chroma comes only from the top-left pixel of each 2x2 block, with no
                    // averaging, written once per block.
                    switch (outFmt) {
                        case NV21: // VU 交错
                            yuv[uvWriteIndex++] = (byte)(V > 255 ? 255 : (V < 0 ? 0 : V));
                            yuv[uvWriteIndex++] = (byte)(U > 255 ? 255 : (U < 0 ? 0 : U));
                            break;
                        case NV12: // UV 交错
                            yuv[uvWriteIndex++] = (byte)(U > 255 ? 255 : (U < 0 ? 0 : U));
                            yuv[uvWriteIndex++] = (byte)(V > 255 ? 255 : (V < 0 ? 0 : V));
                            break;
                        case I420: { // 三平面
                            int uvX = i / 2;
                            int uvY = j / 2;
                            // I420 chroma rows are dstWidth / 2 wide, so the block at (i, j) lands
                            // at row j / 2, column i / 2 of each plane.
                            int idxU = uIndex + uvY * (dstWidth / 2) + uvX;
                            int idxV = vIndex + uvY * (dstWidth / 2) + uvX;
                            yuv[idxU] = (byte)(U > 255 ? 255 : (U < 0 ? 0 : U));
                            yuv[idxV] = (byte)(V > 255 ? 255 : (V < 0 ? 0 : V));
                            break;
                        }
                    }
                }
            }
        }

        // Returns the shared mYuvBuffer; the caller must use it before the next call overwrites
        // it.
        return yuv;
    }
    
    /**
     * 重置音频时间戳
     */
    private void resetAudioTimestampSegment() {
        // Called on each start of AudioRecord capture, so frame counting restarts with the
        // recorder's new segment.
        mAudioSegmentFramesRead = 0;
        mAudioSegmentBaseFramePosition = Long.MIN_VALUE;
    }

    /**
     * Becomes true after a successful prepare and false after abort, release, a size change or
     * stop.
     */
    public boolean isPrepared() {
        return mPrepared;
    }
    /**
     * Returns the requested audio format, or null before the first prepare.
     */
    public MediaFormat returnAudioFormat() {
        return mAudioFormat;
    }

    public MediaFormat returnVideoFormat() {
        return mVideoFormat;
    }
}
