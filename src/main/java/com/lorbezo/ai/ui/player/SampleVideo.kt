/*
 * Wraps a shared ExoPlayer from GSYVideoManager in a FrameLayout with its own TextureView, play
 * button, seek bar, time labels and gestures. setUp only records the source. play asks the manager
 * to prepare a player, and later calls reuse it while the manager still holds that exact instance.
 * Player callbacks drive the loading indicator, the prepared and completion callbacks, and a
 * main-thread runnable that refreshes progress every 300 ms while playing. Lifecycle pause and
 * resume only undo pauses they caused themselves.
 */
package com.lorbezo.ai.ui.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.lorbezo.ai.databinding.SampleVideoBinding
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener
import java.util.Locale
import kotlin.math.abs

/**
 * 全屏播放页的视频控件（布局 sample_video）。
 *
 * 顶部返回与标题，中间播放/暂停按钮和加载提示，底部当前时间、进度条和总时长。
 * 单击画面显示/隐藏控制栏；开启触摸控制时左右滑动画面可调整进度。
 * 播放内核是 GSYVideoManager 持有的共享播放器。
 */
class SampleVideo @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "SampleVideo"
        private const val PROGRESS_INTERVAL_MS = 300L
    }

    private val binding = SampleVideoBinding.inflate(LayoutInflater.from(context), this, true)
    private val textureView = TextureView(context)
    private val mainHandler = Handler(Looper.getMainLooper())

    private var urlList: List<SwitchVideoModel> = emptyList()
    private var url: String? = null
    private var title: String = ""
    private var player: ExoPlayer? = null
    /**
     * False until the first STATE_READY after each play() that prepares a player. It gates the
     * one-time onPrepared call and scrub gestures.
     */
    private var prepared = false
    /**
     * True only when onVideoPause itself stopped playback, so onVideoResume never restarts a video
     * the user paused.
     */
    private var pausedByLifecycle = false
    private var isTouchWiget = true
    private var speed = 1f
    private var seekBarTracking = false
    private var videoAllCallBack: GSYSampleCallBack? = null
    private var progressListener: GSYVideoProgressListener? = null

    // 滑动调整进度时的起点和目标位置
    private var slideStartPosition = 0L
    /**
     * -1 means no drag is in progress. While it is 0 or more, updateProgress leaves the seek bar
     * and the time label to the drag.
     */
    private var slideTargetPosition = -1L

    var isLooping: Boolean = false
        set(value) {
            field = value
            // Applies to the current player right away. play() also passes the value to the
            // manager when preparing a new one.
            player?.repeatMode = if (value) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
        }

    val titleTextView: TextView
        get() = binding.title

    val backButton: ImageView
        get() = binding.back

    val currentPositionWhenPlaying: Long
        get() = player?.currentPosition ?: 0L

    val duration: Long
        get() = player?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_BUFFERING -> showLoading(true)
                Player.STATE_READY -> {
                    showLoading(false)
                    // Only the first READY after preparing reports onPrepared and fills the total
                    // label. Later rebuffering ends here without repeating it.
                    if (!prepared) {
                        prepared = true
                        binding.total.text = formatTime(duration)
                        videoAllCallBack?.onPrepared(url, title)
                    }
                }
                Player.STATE_ENDED -> {
                    showLoading(false)
                    updateProgress()
                    updateStartButton()
                    if (!isLooping) {
                        videoAllCallBack?.onAutoComplete(url, title)
                    }
                }
                Player.STATE_IDLE -> showLoading(false)
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            updateStartButton()
            // Removing before posting keeps at most one progress loop queued, however often
            // playing toggles.
            mainHandler.removeCallbacks(progressRunnable)
            if (isPlaying) {
                mainHandler.post(progressRunnable)
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            Log.e(TAG, "play error: $url", error)
            showLoading(false)
            updateStartButton()
            videoAllCallBack?.onPlayError(url, title)
        }
    }

    private val progressRunnable = object : Runnable {
        override fun run() {
            updateProgress()
            if (player?.isPlaying == true) {
                mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
            }
        }
    }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true claims the gesture from ACTION_DOWN, so the touch listener keeps
        // receiving moves and the final UP. It also snapshots the drag start position and clears
        // any old target.
        override fun onDown(e: MotionEvent): Boolean {
            slideStartPosition = currentPositionWhenPlaying
            slideTargetPosition = -1L
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            toggleControls()
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val start = e1 ?: return false
            val total = duration
            val dx = e2.x - start.x
            // Scrubbing is ignored when it is disabled, before the first READY, without a known
            // duration, or when the drag is more vertical than horizontal.
            if (!isTouchWiget || !prepared || total <= 0 || abs(dx) < abs(e2.y - start.y)) return false
            // 划过整个画面宽度对应整段时长
            slideTargetPosition = (slideStartPosition + dx / width * total).toLong().coerceIn(0L, total)
            binding.current.text = formatTime(slideTargetPosition)
            // Example: a width of 1080 px, a duration of 60 000 ms, a start of 10 000 ms and a dx
            // of 540 px give 40 000 ms, shown as 00:40 with bar value 66.
            binding.progress.progress = (slideTargetPosition * 100 / total).toInt()
            return true
        }
    })

    init {
        binding.surfaceContainer.addView(
            textureView,
            LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        binding.title.visibility = View.GONE
        binding.back.visibility = View.GONE
        binding.start.setOnClickListener { togglePlay() }
        binding.progress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Treats the bar value as a percentage of the duration. Only the label moves
                    // while dragging; the seek happens on release.
                    binding.current.text = formatTime(duration * progress / 100)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seekBarTracking = true
            }

            // Clearing the tracking flag before seeking lets the immediate updateProgress in
            // seekTo write to the bar again.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seekBarTracking = false
                seekTo(duration * seekBar.progress / 100)
            }
        })
        binding.surfaceContainer.setOnTouchListener { _, event ->
            val handled = gestureDetector.onTouchEvent(event)
            // A finished horizontal drag is committed on ACTION_UP. The target is then cleared so
            // progress updates reach the bar again.
            if (event.action == MotionEvent.ACTION_UP && slideTargetPosition >= 0) {
                seekTo(slideTargetPosition)
                slideTargetPosition = -1L
            }
            handled
        }
        updateStartButton()
    }

    /**
     * 设置视频源（取列表第一路）和标题，不开始播放；地址为空时返回 false。
     * 播放不做本地缓存，cacheWithPlay 为 true 时也按在线播放。
     */
    fun setUp(list: List<SwitchVideoModel>, cacheWithPlay: Boolean, title: String): Boolean {
        urlList = list
        val newUrl = list.firstOrNull()?.url
        // A different URL drops the old player reference and listener. That player is not released
        // here, and the next play() prepares a new one.
        if (newUrl != url) {
            player?.removeListener(playerListener)
            player = null
        }
        url = newUrl
        this.title = title
        binding.title.text = title
        Log.d(TAG, "setUp: url=$url, cacheWithPlay=$cacheWithPlay, sources=${urlList.size}")
        return !url.isNullOrEmpty()
    }

    fun setIsTouchWiget(isTouchWiget: Boolean) {
        this.isTouchWiget = isTouchWiget
    }

    fun setSpeed(speed: Float) {
        this.speed = speed
        player?.setPlaybackSpeed(speed)
    }

    fun setVideoAllCallBack(callBack: GSYSampleCallBack?) {
        videoAllCallBack = callBack
    }

    fun setGSYVideoProgressListener(listener: GSYVideoProgressListener?) {
        progressListener = listener
    }

    /**
     * 开始播放：首次调用时准备播放器，之后从暂停处继续。
     */
    fun play() {
        val current = player
        // Reuse happens only while the manager still reports this exact instance as its player. If
        // another view has taken the shared player, a fresh one is prepared.
        if (current != null && GSYVideoManager.instance().player === current) {
            // An ended video restarts from 0, and an idle one is prepared again, before
            // playWhenReady is set.
            if (current.playbackState == Player.STATE_ENDED) current.seekTo(0)
            if (current.playbackState == Player.STATE_IDLE) current.prepare()
            current.playWhenReady = true
            return
        }
        val videoUrl = url
        if (videoUrl.isNullOrEmpty()) {
            videoAllCallBack?.onPlayError(videoUrl, title)
            return
        }
        prepared = false
        showLoading(true)
        val newPlayer = GSYVideoManager.instance().prepare(context, videoUrl, isLooping, speed)
        newPlayer.addListener(playerListener)
        newPlayer.setVideoTextureView(textureView)
        newPlayer.playWhenReady = true
        player = newPlayer
    }

    fun pause() {
        onVideoPause()
    }

    fun resume() {
        onVideoResume()
    }

    /**
     * 页面进入后台时暂停，记住是否需要在 [onVideoResume] 时继续。
     */
    fun onVideoPause() {
        val current = player ?: return
        // Only a player that is set to play and has not ended gets paused. Otherwise the flag
        // stays false and the next resume leaves playback alone.
        if (current.playWhenReady && current.playbackState != Player.STATE_ENDED) {
            current.playWhenReady = false
            pausedByLifecycle = true
        }
    }

    fun onVideoResume() {
        if (!pausedByLifecycle) return
        pausedByLifecycle = false
        player?.playWhenReady = true
    }

    fun seekTo(position: Long) {
        player?.seekTo(position)
        // Refreshing at once matters when paused, because the progress runnable only runs while
        // playing.
        updateProgress()
    }

    private fun togglePlay() {
        val current = player
        if (current == null || GSYVideoManager.instance().player !== current) {
            play()
        } else if (current.isPlaying) {
            current.playWhenReady = false
        } else {
            play()
        }
    }

    private fun toggleControls() {
        // The bottom bar's visibility decides the new state for all the controls. The thin bottom
        // progress bar shows only while the controls are hidden.
        val visibility = if (binding.layoutBottom.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        binding.layoutTop.visibility = visibility
        binding.layoutBottom.visibility = visibility
        binding.start.visibility = visibility
        binding.bottomProgressbar.visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
    }

    private fun showLoading(show: Boolean) {
        if (show) {
            binding.loading.visibility = View.VISIBLE
            binding.loading.start()
        } else {
            binding.loading.visibility = View.GONE
            binding.loading.reset()
        }
    }

    private fun updateStartButton() {
        if (player?.isPlaying == true) binding.start.play() else binding.start.pause()
    }

    private fun updateProgress() {
        val current = player ?: return
        // Skips the update when the shared player now belongs to another view, so this view never
        // shows another video's position.
        if (GSYVideoManager.instance().player !== current) return
        val total = duration
        val position = current.currentPosition.coerceAtLeast(0L)
        // Progress is a whole percentage: 15 000 ms of 60 000 gives 25, and an unknown duration
        // gives 0.
        val progress = if (total > 0) position * 100 / total else 0L
        val secProgress = current.bufferedPercentage.toLong()
        // The seek bar and current label are left alone while the user drags the bar or scrubs the
        // surface. The bottom bar, the total label and the listener always update.
        if (!seekBarTracking && slideTargetPosition < 0) {
            binding.progress.progress = progress.toInt()
            binding.progress.secondaryProgress = secProgress.toInt()
            binding.current.text = formatTime(position)
        }
        binding.bottomProgressbar.progress = progress.toInt()
        binding.total.text = formatTime(total)
        progressListener?.onProgress(progress, secProgress, position, total)
    }

    private fun formatTime(ms: Long): String {
        val totalSeconds = ms / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        // Hours appear only when non-zero: 3 725 000 ms gives 1:02:05 and 65 000 ms gives 01:05.
        return if (hours > 0) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the progress loop and detaches the listener, but neither pauses nor releases the
        // player.
        mainHandler.removeCallbacks(progressRunnable)
        player?.removeListener(playerListener)
        super.onDetachedFromWindow()
    }
}
