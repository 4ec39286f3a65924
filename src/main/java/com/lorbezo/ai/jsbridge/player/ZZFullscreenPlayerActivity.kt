/*
 * Shows one video full screen from values passed in the launch intent and keeps a player entry in
 * ZZPlayerManager informed of what happens. onCreate reads the extras and wraps any callback
 * already registered with ZZFullscreenPlayer for the playerId in a forwarding callback. initPlayer
 * then configures the GSY video view and routes its prepare, error, completion and progress events
 * into that callback. The lifecycle methods pause and resume the view and report each change.
 * onDestroy pushes the last position back to the manager's player, releases all GSY videos and
 * removes the player, so the id can no longer be looked up once this page closes.
 */
package com.lorbezo.ai.jsbridge.player

import android.content.res.Resources
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.lorbezo.ai.databinding.ActivityFullscreenPlayerBinding
import com.lorbezo.ai.ui.player.SwitchVideoModel
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener
import me.jessyan.autosize.AutoSizeCompat
import me.jessyan.autosize.internal.CancelAdapt

/**
 * Implements the AndroidAutoSize CancelAdapt marker so the library's screen adaptation is not
 * applied to this page; getResources also cancels it on each call.
 */
class ZZFullscreenPlayerActivity : AppCompatActivity(), CancelAdapt {
    
    companion object {
        private const val TAG = "ZZFullscreenPlayerActivity"
    }
    
    private lateinit var binding: ActivityFullscreenPlayerBinding
    /**
     * Null when the launcher passed no playerId; then no callback is registered and every manager
     * lookup below is skipped.
     */
    private var playerId: String? = null
    /**
     * Wrapper built in onCreate; every event this page reports goes through it, so all reports are
     * dropped while it is null.
     */
    private var stateCallback: PlayerStateCallback? = null
    
    /**
     * This can be called from any thread, but cancelAdapt runs only on the main thread; resources
     * fetched elsewhere are returned untouched.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        // 在主线程上取消 AndroidAutoSize 的适配
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            AutoSizeCompat.cancelAdapt(resources)
        }
        return resources
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置全屏模式
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        
        // 初始化 ViewBinding
        binding = ActivityFullscreenPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // 获取传递的数据
        playerId = intent.getStringExtra("playerId")
        val videoUrl = intent.getStringExtra("videoUrl")
        // Missing extras fall back to defaults: autoplay on, not muted, full volume, normal speed
        // and no looping.
        val title = intent.getStringExtra("title") ?: "视频播放"
        val autoplay = intent.getBooleanExtra("autoplay", true)
        val muted = intent.getBooleanExtra("muted", false)
        val volume = intent.getFloatExtra("volume", 1.0f)
        val playbackRate = intent.getFloatExtra("playbackRate", 1.0f)
        val loop = intent.getBooleanExtra("loop", false)
        
        Log.d(TAG, "onCreate: playerId=$playerId, videoUrl=$videoUrl, title=$title, autoplay=$autoplay")
        
        // Checked before any callback is registered, so an empty URL leaves the original callback
        // in place and sends no event.
        if (videoUrl.isNullOrEmpty()) {
            Log.e(TAG, "视频URL为空，无法播放")
            finish()
            return
        }
        
        // 设置状态回调：转发给原始回调，并在本页面处理 seek 请求
        // Registered in place of the original, so the player's seek requests reach this page.
        playerId?.let { id ->
            val originalCallback = ZZFullscreenPlayer.getStateCallback(id)
            // Every event except seek passes straight through; when no original callback was
            // registered, those events are simply swallowed.
            stateCallback = object : PlayerStateCallback {
                override fun onPlayerReady() {
                    originalCallback?.onPlayerReady()
                }
                
                override fun onPlay() {
                    originalCallback?.onPlay()
                }
                
                override fun onPause() {
                    originalCallback?.onPause()
                }
                
                override fun onEnded() {
                    originalCallback?.onEnded()
                }
                
                override fun onTimeUpdate(current: Long, total: Long) {
                    originalCallback?.onTimeUpdate(current, total)
                }
                
                override fun onError(error: String) {
                    originalCallback?.onError(error)
                }
                
                override fun onDestroy() {
                    originalCallback?.onDestroy()
                }
                
                override fun onSeekRequested(seekTime: Double) {
                    Log.d(TAG, "onSeekRequested: seekTime=$seekTime")
                    // Seek times arrive in seconds and the view takes milliseconds, e.g. 12.5
                    // becomes 12500; toLong drops any fraction of a millisecond.
                    val milliseconds = (1000 * seekTime).toLong()
                    binding.videoPlayer.seekTo(milliseconds)
                    // Confirms the seek to the manager's player with the requested seconds, not
                    // with the position the view actually reached.
                    ZZPlayerManager.getPlayer(id)?.onSeekCompleted(seekTime)
                }
            }.also { ZZFullscreenPlayer.registerStateCallback(id, it) }
        }
        
        // 初始化播放器
        initPlayer(videoUrl, title, autoplay, muted, volume, playbackRate, loop)
    }
    
    /**
     * Configures the view in a fixed order: source, title and back button, touch, loop, mute,
     * speed, event and progress listeners, and finally an optional posted play call.
     */
    private fun initPlayer(
        videoUrl: String,
        title: String,
        autoplay: Boolean,
        muted: Boolean,
        volume: Float,
        playbackRate: Float,
        loop: Boolean
    ) {
        Log.d(TAG, "initPlayer: 开始初始化播放器")
        Log.d(TAG, "initPlayer: videoUrl=$videoUrl")
        Log.d(TAG, "initPlayer: title=$title")
        Log.d(TAG, "initPlayer: autoplay=$autoplay")
        
        // 设置视频源
        val videoModel = SwitchVideoModel(title, videoUrl)
        val setUpResult = binding.videoPlayer.setUp(mutableListOf(videoModel), false, title)
        // The result is only logged; setup continues even if it reports failure.
        Log.d(TAG, "initPlayer: setUp result=$setUpResult")
        
        // 设置标题
        binding.videoPlayer.titleTextView?.let { textView ->
            textView.visibility = android.view.View.VISIBLE
            Log.d(TAG, "initPlayer: 标题已设置")
        }
        
        // 设置返回按钮
        binding.videoPlayer.backButton?.let { backButton ->
            backButton.visibility = android.view.View.VISIBLE
            backButton.setOnClickListener {
                Log.d(TAG, "返回按钮被点击")
                finish()
            }
            Log.d(TAG, "initPlayer: 返回按钮已设置")
        }
        
        // 启用触摸控制
        binding.videoPlayer.setIsTouchWiget(true)
        
        // 设置循环播放
        binding.videoPlayer.isLooping = loop
        
        // 设置静音
        GSYVideoManager.instance().isNeedMute = muted
        Log.d(TAG, "initPlayer: 静音设置=$muted")
        
        // 设置播放速度
        binding.videoPlayer.setSpeed(playbackRate)
        Log.d(TAG, "initPlayer: 播放速度=$playbackRate")
        
        // 设置事件回调
        binding.videoPlayer.setVideoAllCallBack(object : com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack() {
            // Applies a seek that the manager's player was holding from before the media finished
            // preparing.
            override fun onPrepared(url: String?, vararg objects: Any?) {
                super.onPrepared(url, *objects)
                Log.d(TAG, "onPrepared: $url")
                stateCallback?.onPlayerReady()
                
                // 检查是否有待处理的seek操作
                playerId?.let { id ->
                    val player = ZZPlayerManager.getPlayer(id)
                    val pendingSeekTime = player?.getPendingSeekTime()
                    
                    // Zero or negative pending times are ignored, so a pending seek to the very
                    // start never runs; a pending 30.0 becomes a seek to 30000 ms.
                    if (pendingSeekTime != null && pendingSeekTime > 0.0) {
                        Log.d(TAG, "onPrepared: 执行待处理的seek: $pendingSeekTime 秒")
                        val milliseconds = (pendingSeekTime * 1000).toLong()
                        binding.videoPlayer.seekTo(milliseconds)
                        player?.onSeekCompleted(pendingSeekTime)
                    }
                }
            }
            
            override fun onPlayError(url: String?, vararg objects: Any?) {
                super.onPlayError(url, *objects)
                Log.e(TAG, "onPlayError: $url")
                stateCallback?.onError("播放错误: $url")
            }
            
            override fun onAutoComplete(url: String?, vararg objects: Any?) {
                super.onAutoComplete(url, *objects)
                Log.d(TAG, "onAutoComplete: $url")
                stateCallback?.onEnded()
                
                // When looping, completion reports ended but keeps the page open; otherwise the
                // page closes, which leads to onDestroy.
                if (!loop) {
                    finish()
                }
            }
        })
        
        // 设置进度回调
        binding.videoPlayer.setGSYVideoProgressListener { progress, secProgress, currentPosition, duration ->
            // GSYVideoPlayer 的回调参数单位是毫秒，直接传递给回调
            stateCallback?.onTimeUpdate(currentPosition, duration)
        }
        
        // 自动播放
        if (autoplay) {
            Log.d(TAG, "开始自动播放 - 调用play()方法")
            // Posted to the view's message queue so play runs after the current onCreate work;
            // onPlay is reported right after the call, not when frames actually start.
            binding.videoPlayer.post {
                binding.videoPlayer.play()
                stateCallback?.onPlay()
                Log.d(TAG, "play()方法已调用")
            }
        } else {
            Log.d(TAG, "autoplay=false，不自动播放")
        }
        
        Log.d(TAG, "initPlayer: 播放器初始化完成")
    }
    
    /**
     * Reports a pause on every page pause, even if the video was already paused.
     */
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        binding.videoPlayer.onVideoPause()
        // 页面暂停时通知播放器状态变化
        stateCallback?.onPause()
    }
    
    /**
     * Reports play on every resume, including the first one and when autoplay was off.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        binding.videoPlayer.onVideoResume()
        // 页面恢复时通知播放状态
        stateCallback?.onPlay()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy: playerId=$playerId")
        
        // 在销毁前获取并保存当前播放时间
        val currentPos = binding.videoPlayer.currentPositionWhenPlaying
        val duration = binding.videoPlayer.duration
        Log.d(TAG, "onDestroy: 当前播放位置=${currentPos}ms, 总时长=${duration}ms")
        
        playerId?.let { id ->
            // 将当前进度传递给播放器对象
            val player = ZZPlayerManager.getPlayer(id)
            if (player != null) {
                // Stored on the player before removePlayer destroys it below.
                player.updateProgress(currentPos, duration)
            }
        }
        
        // 清理回调
        binding.videoPlayer.setVideoAllCallBack(null)
        
        // 释放播放器
        GSYVideoManager.releaseAllVideos()
        
        // 清理播放器管理器中的播放器
        playerId?.let { id ->
            Log.d(TAG, "从PlayerManager中移除播放器: $id")
            // After removal getPlayer returns null for this id, so later seek or progress requests
            // for it find nothing.
            ZZPlayerManager.removePlayer(id)
        }
    }
    
    override fun onBackPressed() {
        Log.d(TAG, "onBackPressed")
        super.onBackPressed()
    }
}
