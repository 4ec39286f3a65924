/*
 * Keeps the state of one fullscreen video player on the native side and drives a separate player
 * Activity that it starts by Intent. Each state change is reported to the H5 page as a bridge
 * event. The constructor registers a callback under playerId in a shared static map. Callbacks
 * made through that map update the local fields and emit events, and seek() sends its requests to
 * the Activity through the same entry. A seek made before the player reports ready is cached in
 * pendingSeekTime. destroy() removes the map entry.
 */
package com.lorbezo.ai.jsbridge.player

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.lorbezo.ai.jsbridge.ZZJSBridge
import org.json.JSONObject

/**
 * 全屏播放器状态管理类
 */
class ZZFullscreenPlayer(
    val playerId: String,
    private val config: PlayerConfig,
    private val context: Context
) {

    companion object {
        private const val TAG = "ZZFullscreenPlayer"
        /**
         * Keyed by playerId. Registering an id that already exists replaces the earlier callback,
         * so a later destroy() for either instance removes the shared entry.
         */
        private val playerStateCallbacks = mutableMapOf<String, PlayerStateCallback>()
        
        fun registerStateCallback(playerId: String, callback: PlayerStateCallback) {
            playerStateCallbacks[playerId] = callback
        }
        
        fun unregisterStateCallback(playerId: String) {
            playerStateCallbacks.remove(playerId)
        }
        
        fun getStateCallback(playerId: String): PlayerStateCallback? {
            return playerStateCallbacks[playerId]
        }
    }

    // 播放状态
    private var src: String? = config.src
    private var currentTime: Long = 0
    private var duration: Long = 0
    /**
     * Starts true and stays true until onPlay or play() runs after launch.
     */
    private var paused: Boolean = true
    private var ended: Boolean = false
    private var muted: Boolean = config.muted
    private var volume: Float = config.volume
    private var playbackRate: Float = config.playbackRate
    private var currentMode: String = config.mode
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // Activity是否已启动（通过Intent启动，无法直接引用）
    private var isPlayerActivityLaunched: Boolean = false

    /**
     * The callback is registered before any launch so the Activity can find it by playerId as soon
     * as it starts.
     */
    init {
        Log.d(TAG, "[$playerId] 初始化全屏播放器: src=${config.src}, autoplay=${config.autoplay}")
        
        // 注册状态回调
        registerStateCallback(playerId, object : PlayerStateCallback {
            override fun onPlayerReady() {
                Log.d(TAG, "[$playerId] 播放器就绪")
                // A cached seek is only logged here. It stays in pendingSeekTime until
                // onSeekCompleted clears it.
                isPlayerReady = true
                
                // 检测缓存的seek操作
                pendingSeekTime?.let { seekTime ->
                    Log.d(TAG, "[$playerId] 检测到待处理的seek操作: $seekTime 秒")
                }
                
                emitEvent("ready")
            }
            
            override fun onPlay() {
                Log.d(TAG, "[$playerId] 开始播放")
                paused = false
                ended = false
                emitEvent("play")
            }
            
            override fun onPause() {
                Log.d(TAG, "[$playerId] 暂停播放")
                paused = true
                emitEvent("pause")
            }
            
            override fun onEnded() {
                Log.d(TAG, "[$playerId] 播放结束")
                paused = true
                ended = true
                emitEvent("ended")
            }
            
            override fun onTimeUpdate(current: Long, total: Long) {
                currentTime = current
                duration = total
                emitEvent("timeupdate", JSONObject().apply {
                    // The callback reports milliseconds and events carry seconds. For example,
                    // 90500 ms becomes 90.5.
                    put("currentTime", current / 1000.0) // 转换为秒
                    put("duration", total / 1000.0) // 转换为秒
                })
            }
            
            override fun onError(error: String) {
                Log.e(TAG, "[$playerId] 播放错误: $error")
                emitEvent("error", JSONObject().apply {
                    put("message", error)
                })
            }
            
            override fun onDestroy() {
                Log.d(TAG, "[$playerId] Activity被销毁回调")
                // Clearing the flag lets the next play() start a new Activity instead of only
                // emitting an event.
                isPlayerActivityLaunched = false
            }
        })
        
        // 如果配置了autoplay，立即启动播放器
        if (config.src != null && config.autoplay) {
            // Posting defers the launch until after construction finishes and runs it on the main
            // thread.
            mainHandler.post {
                launchFullscreenPlayer()
            }
        }
    }
    
    /**
     * 启动全屏播放器Activity
     */
    private fun launchFullscreenPlayer() {
        // Prevents a second Activity for the same player while the first is still marked as
        // running.
        if (isPlayerActivityLaunched) {
            Log.w(TAG, "[$playerId] 播放器Activity已经启动")
            return
        }
        
        // A null src and an empty src both end in the same "视频源为空" error event, with no launch.
        src?.let { videoUrl ->
            if (videoUrl.isEmpty()) {
                Log.e(TAG, "[$playerId] 视频源为空，无法启动播放器")
                emitEvent("error", JSONObject().apply {
                    put("message", "视频源为空")
                })
                return
            }
            
            Log.d(TAG, "[$playerId] 启动全屏播放器Activity: url=$videoUrl, title=${config.title}")
            
            try {
                val intent = Intent(context, ZZFullscreenPlayerActivity::class.java).apply {
                    putExtra("playerId", playerId)
                    putExtra("videoUrl", videoUrl)
                    putExtra("title", config.title ?: "视频播放")
                    // The Activity receives config.autoplay, so a launch triggered by play() does
                    // not force playback when autoplay is false.
                    putExtra("autoplay", config.autoplay)
                    putExtra("muted", config.muted)
                    putExtra("volume", config.volume)
                    putExtra("playbackRate", config.playbackRate)
                    putExtra("loop", config.loop)
                    
                    // 如果Context不是Activity，需要添加FLAG_ACTIVITY_NEW_TASK
                    if (context !is Activity) {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                }
                
                context.startActivity(intent)
                // The flag is set only if startActivity returned without throwing. On failure it
                // stays false, so a later play() tries again.
                isPlayerActivityLaunched = true
                Log.d(TAG, "[$playerId] 全屏播放器Activity已启动")
                
            } catch (e: Exception) {
                Log.e(TAG, "[$playerId] 启动全屏播放器失败", e)
                emitEvent("error", JSONObject().apply {
                    put("message", "启动全屏播放器失败: ${e.message}")
                })
            }
        } ?: run {
            Log.e(TAG, "[$playerId] 视频源为空，无法启动播放器")
            emitEvent("error", JSONObject().apply {
                put("message", "视频源为空")
            })
        }
    }

    /**
     * 播放视频
     */
    fun play() {
        Log.d(TAG, "[$playerId] play() called")
        // Before launch, play() starts the Activity. After launch it only updates local state and
        // emits "play", with no message to the Activity.
        if (!isPlayerActivityLaunched) {
            launchFullscreenPlayer()
        } else {
            paused = false
            emitEvent("play")
        }
    }

    /**
     * 暂停播放
     */
    fun pause() {
        Log.d(TAG, "[$playerId] pause() called")
        // Before launch, pause() changes nothing and emits no event.
        if (isPlayerActivityLaunched) {
            paused = true
            emitEvent("pause")
        }
    }

    /**
     * 停止播放
     */
    fun stop() {
        Log.d(TAG, "[$playerId] stop() called")
        // The pause event depends on launch state, but currentTime is reset and "stop" is emitted
        // in every case.
        pause()
        currentTime = 0
        emitEvent("stop")
    }
    
    // 精确进度控制状态
    private var pendingSeekTime: Double? = null
    /**
     * Set to true only by onPlayerReady.
     */
    private var isPlayerReady = false
    
    /**
     * 跳转到指定时间
     * @param time 时间（秒）
     */
    fun seek(time: Double) {
        Log.d(TAG, "[$playerId] seek() called: time=$time, isPlayerReady=$isPlayerReady")
        
        // Readiness is checked before launch state. Repeated early seeks overwrite each other, so
        // only the latest time is cached.
        if (!isPlayerReady) {
            Log.d(TAG, "[$playerId] 播放器未准备好，缓存seek操作: time=$time")
            pendingSeekTime = time
            return
        }
        
        if (isPlayerActivityLaunched) {
            Log.d(TAG, "[$playerId] 播放器已准备好，请求执行seek: time=$time")
            // 通过已注册的状态回调请求执行seek操作
            getStateCallback(playerId)?.onSeekRequested(time)
        } else {
            Log.w(TAG, "[$playerId] Activity未启动，无法执行seek")
        }
    }

    /**
     * 设置音量
     * @param newVolume 音量值(0-1)
     */
    fun setVolume(newVolume: Float) {
        Log.d(TAG, "[$playerId] setVolume() called: volume=$newVolume")
        // Out-of-range values are clamped. For example, 1.4 becomes 1.0 and -0.2 becomes 0.0.
        volume = newVolume.coerceIn(0f, 1f)
        // 仅记录音量状态
        Log.w(TAG, "[$playerId] 精确音量设置暂不支持，请使用setMuted进行静音控制")
        emitEvent("volumechange", JSONObject().apply {
            put("volume", volume)
        })
    }

    /**
     * 设置静音
     * @param newMuted 是否静音
     */
    fun setMuted(newMuted: Boolean) {
        Log.d(TAG, "[$playerId] setMuted() called: muted=$newMuted")
        muted = newMuted
        emitEvent("volumechange", JSONObject().apply {
            put("muted", muted)
        })
    }

    /**
     * 设置播放速度
     * @param rate 播放速度
     */
    fun setPlaybackRate(rate: Float) {
        Log.d(TAG, "[$playerId] setPlaybackRate() called: rate=$rate")
        // Clamped to 0.5–2.0. For example, 3.0 becomes 2.0 and 0.25 becomes 0.5.
        playbackRate = rate.coerceIn(0.5f, 2.0f)
        emitEvent("ratechange", JSONObject().apply {
            put("playbackRate", playbackRate)
        })
    }

    /**
     * 设置视频源
     * @param newSrc 视频源URL
     */
    fun setSrc(newSrc: String) {
        Log.d(TAG, "[$playerId] setSrc() called: src=$newSrc")
        // Only the next launch reads src. An Activity that is already running keeps its original
        // URL.
        src = newSrc
        emitEvent("loadstart", JSONObject().apply {
            put("src", newSrc)
        })
    }

    /**
     * 获取播放器信息
     */
    fun getInfo(): PlayerInfo {
        // isPlaying is derived, true only when neither paused nor ended.
        return PlayerInfo(
            playerId = playerId,
            src = src,
            duration = duration,
            currentTime = currentTime,
            paused = paused,
            ended = ended,
            muted = muted,
            volume = volume,
            playbackRate = playbackRate,
            mode = currentMode,
            isPlaying = !paused && !ended
        )
    }

    /**
     * 设置播放模式
     * @param mode 播放模式
     */
    fun setMode(mode: String) {
        Log.d(TAG, "[$playerId] setMode() called: mode=$mode")
        // 当前只支持全屏模式，这里记录状态
        if (mode == "fullscreen") {
            currentMode = mode
            emitEvent("modechange", JSONObject().apply {
                put("mode", mode)
            })
        } else {
            Log.w(TAG, "[$playerId] 当前只支持全屏模式，忽略其他模式: $mode")
        }
    }
    
    /**
     * 更新播放进度
     */
    fun updateProgress(current: Long, total: Long) {
        // Unlike onTimeUpdate, this updates state without emitting an event. Values are in
        // milliseconds.
        currentTime = current
        duration = total
        Log.d(TAG, "[$playerId] 更新播放进度: currentTime=${current}ms, duration=${total}ms")
    }
    
    /**
     * seek操作完成回调
     */
    fun onSeekCompleted(seekTime: Double) {
        Log.d(TAG, "[$playerId] seek 操作已完成: seekTime=$seekTime")
        pendingSeekTime = null
        // Seconds are converted to milliseconds. For example, 12.345 becomes 12345.
        currentTime = (seekTime * 1000).toLong()
        emitEvent("seeked", JSONObject().apply {
            put("currentTime", seekTime)
        })
    }

    /**
     * 销毁播放器
     */
    fun destroy() {
        Log.d(TAG, "[$playerId] destroy() called")
        
        // 取消注册状态回调
        unregisterStateCallback(playerId)
        
        // 发送销毁事件
        emitEvent("destroy", JSONObject().apply {
            // Stored milliseconds are converted to seconds. For example, 61000 becomes 61.0.
            put("currentTime", currentTime / 1000.0)
            put("duration", duration / 1000.0)
            put("mode", currentMode)
            put("reason", "user_action") // 标记为用户操作
        })
        
        // 标记Activity已关闭
        isPlayerActivityLaunched = false
        
        Log.d(TAG, "[$playerId] 播放器已销毁")
    }

    /**
     * 发送事件到H5
     */
    private fun emitEvent(eventName: String, data: JSONObject = JSONObject()) {
        // Any failure is logged and swallowed, so callers never see an exception from emitting.
        try {
            val eventData = JSONObject().apply {
                put("playerId", playerId)
                // playerId is put first, so a "playerId" key in data would overwrite it.
                putAll(data)
            }
            
            // For example, player "p1" emitting "timeupdate" uses the channel
            // "player:p1:timeupdate".
            val channel = "player:$playerId:$eventName"
            ZZJSBridge.getInstance().emitEvent(channel, eventData)
            Log.d(TAG, "[$playerId] 发送事件: $channel")
        } catch (e: Exception) {
            Log.e(TAG, "[$playerId] 发送事件失败: $eventName", e)
        }
    }

    fun getMode(): String = currentMode

    fun getMuted(): Boolean = muted

    fun getPendingSeekTime(): Double? = pendingSeekTime

    fun getPlaybackRate(): Float = playbackRate

    fun getVolume(): Float = volume
}

/**
 * 将另一个JSONObject的全部键值复制到当前对象
 */
fun JSONObject.putAll(other: JSONObject) {
    // Copies one level deep: nested objects are shared, not cloned. Existing keys with the same
    // name are overwritten.
    val keys = other.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        put(key, other.get(key))
    }
}
