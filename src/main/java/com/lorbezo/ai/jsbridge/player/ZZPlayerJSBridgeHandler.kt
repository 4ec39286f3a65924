/*
 * Exposes video player controls to JavaScript as named bridge methods. createHandlers maps method
 * names to handlers. Each handler reads its arguments from the params JSONObject and replies
 * through the callback's onSuccess or onError. Players live in ZZPlayerManager between calls, so a
 * page calls createPlayer first and passes the returned playerId to every other method. Each
 * per-player handler checks its parameters in a fixed order, then looks the player up, then acts,
 * and turns any thrown exception into an onError message. Only the mode value "fullscreen" is
 * accepted, both at creation and in setMode.
 */
package com.lorbezo.ai.jsbridge.player

import android.content.Context
import android.util.Log
import com.lorbezo.ai.jsbridge.JSBridgeCallback
import com.lorbezo.ai.jsbridge.JSBridgeMethodHandler
import org.json.JSONObject

/**
 * 视频播放 JSBridge handler
 * 实现所有视频播放相关的API方法
 */
class ZZPlayerJSBridgeHandler(private val context: Context) {

    companion object {
        /**
         * Shared log tag for every handler below, so one filter catches all player bridge logging.
         */
        private const val TAG = "ZZPlayerJSBridgeHandler"
    }

    /**
     * Builds a new map, with new handler instances, on every call. The handlers keep no state of
     * their own; all player state is held behind ZZPlayerManager. Keys are the exact names
     * JavaScript must call. createPlayer has no prefix, and every other name starts with "player."
     * and requires a playerId parameter.
     */
    fun createHandlers(): Map<String, JSBridgeMethodHandler> {
        return mapOf(
            // 播放器管理
            "createPlayer" to createPlayerHandler(),

            // 播放控制
            "player.play" to playerPlayHandler(),
            "player.pause" to playerPauseHandler(),
            "player.stop" to playerStopHandler(),
            "player.seek" to playerSeekHandler(),

            // 音量控制
            "player.setVolume" to playerSetVolumeHandler(),
            "player.getVolume" to playerGetVolumeHandler(),
            "player.setMuted" to playerSetMutedHandler(),
            "player.getMuted" to playerGetMutedHandler(),

            // 播放速度
            "player.setPlaybackRate" to playerSetPlaybackRateHandler(),
            "player.getPlaybackRate" to playerGetPlaybackRateHandler(),

            // 视频源
            "player.setSrc" to playerSetSrcHandler(),

            // 播放器信息
            "player.getInfo" to playerGetInfoHandler(),

            // 容器更新（全屏模式下为空操作）
            "player.updateContainer" to playerUpdateContainerHandler(),

            // 播放模式管理
            "player.setMode" to playerSetModeHandler(),
            "player.getMode" to playerGetModeHandler(),

            // 播放器生命周期
            "player.remove" to playerRemoveHandler(),
            "player.destroy" to playerDestroyHandler()
        )
    }

    // ========== 播放器管理 ==========

    private fun createPlayerHandler(): JSBridgeMethodHandler = JSBridgeMethodHandler { params, callback ->
        try {
            Log.d(TAG, "createPlayer called with params: $params")

            // A missing src or title stays null and goes into the config as null, so this handler
            // does not require a source at creation time; player.setSrc can supply one later.
            val src = params.optString("src", null)
            val title = params.optString("title", null)
            // Mode defaults to "fullscreen" when the key is absent, so callers may omit it. Any
            // other supplied value is rejected just below.
            val mode = params.optString("mode", "fullscreen")
            val autoplay = params.optBoolean("autoplay", false)
            val loop = params.optBoolean("loop", false)
            val muted = params.optBoolean("muted", false)
            // Volume and playbackRate default to 1.0 when absent and are narrowed to Float. This
            // handler does not check their range, so for example a volume of 3 reaches the config
            // unchanged.
            val volume = params.optDouble("volume", 1.0).toFloat()
            val playbackRate = params.optDouble("playbackRate", 1.0).toFloat()

            // 检查模式，仅支持全屏模式
            if (mode != "fullscreen") {
                // The mode is rejected before ZZPlayerManager.createPlayer runs, so an unsupported
                // mode creates no player and returns no playerId.
                Log.w(TAG, "Only fullscreen mode is supported, got: $mode")
                callback.onError("Only fullscreen mode is supported")
                return@JSBridgeMethodHandler
            }

            val config = PlayerConfig(
                src = src,
                title = title,
                mode = mode,
                autoplay = autoplay,
                loop = loop,
                muted = muted,
                volume = volume,
                playbackRate = playbackRate
            )

            // The returned ID is the handle JavaScript must pass as playerId to all other methods
            // in the map; context is used only here.
            val playerId = ZZPlayerManager.createPlayer(context, config)

            Log.d(TAG, "Player created successfully: $playerId")

            // The success reply carries a single key, playerId.
            val result = JSONObject().apply {
                put("playerId", playerId)
            }
            callback.onSuccess(result)
        } catch (e: Exception) {
            Log.e(TAG, "createPlayer failed", e)
            // If the exception has no message, a fixed text is used instead, so onError still
            // receives a readable string.
            callback.onError(e.message ?: "Failed to create player")
        }
    }

    // ========== 播放控制 ==========

    private fun playerPlayHandler(): JSBridgeMethodHandler = JSBridgeMethodHandler { params, callback ->
        try {
            // optString without a fallback yields an empty string for a missing key, so the
            // isNullOrEmpty check treats an absent playerId and an empty one the same way. The
            // same pattern repeats in every per-player handler.
            val playerId = params.optString("playerId")

            if (playerId.isNullOrEmpty()) {
                callback.onError("Missing required parameter: playerId")
                return@JSBridgeMethodHandler
            }

            // An unknown ID is reported through onError, so play is never called on a null player.
            val player = ZZPlayerManager.getPlayer(playerId)
            if (player == null) {
                callback.onError("Player not found: $playerId")
                return@JSBridgeMethodHandler
            }

            player.play()
            // Success carries an empty JSON object, as it does for every control and setter method
            // in this map.
            callback.onSuccess(JSONObject())
        } catch (e: Exception) {
            Log.e(TAG, "player.play failed", e)
            // The fallback message here differs from the generic "Unknown error" that the other
            // per-player handlers use.
            callback.onError(e.message ?: "Failed to play")
        }
    }

    private fun playerPauseHandler(): JSBridgeMethodHandler = JSBridgeMethodHandler { params, callback ->
        try {
            val playerId = params.optString("playerId")

            if (playerId.isNullOrEmpty()) {
                callback.onError("Missing required parameter: playerId")
                return@JSBridgeMethodHandler
            }

            // Same lookup-then-act sequence as play. Only the call on the player and the log text
            // differ.
            val player = ZZPlayerManager.getPlayer(playerId)
            if (player == null) {
                callback.onError("Player not found: $playerId")
                return@JSBridgeMethodHandler
            }

            player.pause()
            callback.onSuccess(JSONObject())
        } catch (e: Exception) {
            Log.e(TAG, "player.pause failed", e)
            callback.onError(e.message ?: "Unknown error")
        }
    }

    private fun playerStopHandler(): JSBridgeMethodHandler = JSBridgeMethodHandler { params, callback ->
        try {
            val playerId = params.optString("playerId")

            if (playerId.isNullOrEmpty()) {
                callback.onError("Missing required parameter: playerId")
                return@JSBridgeMethodHandler
            }

            // Stop reports success as soon as player.stop returns; the player stays registered
            // until remove or destroy is called.
            val player = ZZPlayerManager.getPlayer(playerId)
            if (player == null) {
                callback.onError("Player not found: $playerId")
                return@JSBridgeMethodHandler
            }

            player.stop()
            callback.onSuccess(JSONObject())
        } catch (e: Exception) {
            Log.e(TAG, "player.stop failed", e)
            callback.onError(e.message ?: "Unknown error")
        }
    }

    private fun playerSeekHandler(): JSBridgeMethodHandler = JSBridgeMethodHandler { params, callback ->
        try {
            val playerId = params.optString("playerId")
            // -1.0 marks an absent time, so any negative value, whether supplied or defaulted, is
            // reported as missing. A time of 0 passes the check.
            val time = params.optDouble("time", -1.0)

            // Checks run in the order playerId, time, then lookup. A call with neither playerId
            // nor time therefore gets only the playerId error.
            if (playerId.isNullOrEmpty()) {
                callback.onError("Missing required parameter: playerId")
                return@JSBridgeMethodHandler
            }

            if (time < 0) {
                callback.onError("Missing required parameter: time")
                return@JSBridgeMethodHandler
            }

            val player = ZZPlayerManager.getPlayer(playerId)
            if (player == null) {
                callback.onError("Player not found: $playerId")
                return@JSBridgeMethodHandler
            }

            // time is passed on as the Double received, with no upper bound check here.
            player.seek(time)
            callback.onSuccess(JSONObject())
        } catch (e: Exception) {
            Log.e(TAG, "player.seek failed", e)
            callback.onError(e.message ?: "Unknown error")
        }
    }

    // ========== 音量控制 ==========

    private fun playerSetVolumeHandler(): JSBridgeMethodHandler = JSBridgeMethodHandler { params, callback ->
        try {
            val playerId = params.optString("playerId")
            // Same -1.0 sentinel as seek: volume 0 is accepted, and any negative value is reported
            // as missing rather than as out of range.
            val volume = params.optDouble("volume", -1.0)

            if (playerId.isNullOrEmpty()) {
                callback.onError("Missing required parameter: playerId")
                return@JSBridgeMethodHandler
            }

            // No upper limit is enforced, so a volume of 2.5 reaches player.setVolume unchanged.
            if (volume < 0) {
                callback.onError("Missing required parameter: volume")
                return@JSBridgeMethodHandler
            }

            val player = ZZPlayerManager.getPlayer(playerId)
            if (player == null) {
                callback.onError("Player not found: $playerId")
                return@JSBridgeMethodHandler
            }

            // The Double is narrowed to Float to match the player's setter.
            player.setVolume(volume.toFloat())
            callback.onSuccess(JSONObject())
        } catch (e: Exception) {
            Log.e(TAG, "player.setVolume failed", e)
            callback.onError(e.message ?: "Unknown error")
        }
    }

    private fun playerGetVolumeHandler(): JSBridgeMethodHandler = JSBridgeMethodHandler { params, callback ->
        try {
            val playerId = params.optString("playerId")

            if (playerId.isNullOrEmpty()) {
                callback.onError("Missing required parameter: playerId")
                return@JSBridgeMethodHandler
            }

            val player = ZZPlayerManager.getPlayer(playerId)
            if (player == null) {
                callback.onError("Player not found: $playerId")
                return@JSBridgeMethodHandler
            }

            val result = JSONObject().apply {
                // The value from player.getVolume is returned as it stands, under the key
                // "volume".
                put("volume", player.getVolume())
            }
            callback.onSuccess(result)
        } catch (e: Exception) {
            Log.e(TAG, "player.getVolume failed", e)
            callback.onError(e.message ?: "Unknown error")
        }
    }

    private fun playerSetMutedHandler(): JSBridgeMethodHandler = JSBridgeMethodHandler { params, callback ->
        try {
            val playerId = params.optString("playerId")

            if (playerId.isNullOrEmpty()) {
                callback.onError("Missing required parameter: playerId")
                return@JSBridgeMethodHandler
            }

            // 检查是否包含 muted 字段
            if (!params.has("muted")) {
                callback.onError("Missing required parameter: muted")
                return@JSBridgeMethodHandler
            }

            // has() was checked first, so the false fallback applies only when muted is present
            // but cannot be read as a boolean. An absent key is an error and never unmutes the
            // player silently.
            val muted = params.optBoolean("muted", false)

            val player = ZZPlayerManager.getPlayer(playerId)
            if (player == null) {
                callback.onError("Player not found: $playerId")
                return@JSBridgeMethodHandler
            }

            // The lookup comes after both parameter checks, so a missing muted is reported even
            // for an unknown playerId.
            player.setMuted(muted)
            callback.onSuccess(JSONObject())
        } catch (e: Exception) {
            Log.e(TAG, "player.setMuted failed", e)
            callback.onError(e.message ?: "Unknown error")
        }
    }

    private fun playerGetMutedHandler(): JSBridgeMethodHandler = JSBridgeMethodHandler { params, callback ->
        try {
            val playerId = params.optString("playerId")

            if (playerId.isNullOrEmpty()) {
                callback.onError("Missing required parameter: playerId")
                return@JSBridgeMethodHandler
            }

            val player = ZZPlayerManager.getPlayer(playerId)
            if (player == null) {
                callback.onError("Player not found: $playerId")
                return@JSBridgeMethodHandler
            }

            val result = JSONObject().apply {
                // The reply holds the player's current muted flag under "muted".
                put("muted", player.getMuted())
            }
            callback.onSuccess(result)
        } catch (e: Exception) {
            Log.e(TAG, "player.getMuted failed", e)
            callback.onError(e.message ?: "Unknown error")
        }
    }

    // ========== 播放速度 ==========

    private fun playerSetPlaybackRateHandler(): JSBridgeMethodHandler = JSBridgeMethodHandler { params, callback ->
        try {
            val playerId = params.optString("playerId")

            if (playerId.isNullOrEmpty()) {
                callback.onError("Missing required parameter: playerId")
                return@JSBridgeMethodHandler
            }

            // -1.0 marks an absent playbackRate. A negative rate is reported as missing, while 0
            // passes and reaches player.setPlaybackRate.
            val playbackRate = params.optDouble("playbackRate", -1.0)
            if (playbackRate < 0) {
                callback.onError("Missing required parameter: playbackRate")
                return@JSBridgeMethodHandler
            }

            val player = ZZPlayerManager.getPlayer(playerId)
            if (player == null) {
                callback.onError("Player not found: $playerId")
                return@JSBridgeMethodHandler
            }

            // The rate is narrowed to Float; this handler applies no upper bound.
            player.setPlaybackRate(playbackRate.toFloat())
            callback.onSuccess(JSONObject())
        } catch (e: Exception) {
            Log.e(TAG, "player.setPlaybackRate failed", e)
            callback.onError(e.message ?: "Unknown error")
        }
    }

    private fun playerGetPlaybackRateHandler(): JSBridgeMethodHandler = JSBridgeMethodHandler { params, callback ->
        try {
            val playerId = params.optString("playerId")

            if (playerId.isNullOrEmpty()) {
                callback.onError("Missing required parameter: playerId")
                return@JSBridgeMethodHandler
            }

            val player = ZZPlayerManager.getPlayer(playerId)
            if (player == null) {
                callback.onError("Player not found: $playerId")
                return@JSBridgeMethodHandler
            }

            val result = JSONObject().apply {
                // The rate is returned as player.getPlaybackRate reports it.
                put("playbackRate", player.getPlaybackRate())
            }
            callback.onSuccess(result)
        } catch (e: Exception) {
            Log.e(TAG, "player.getPlaybackRate failed", e)
            callback.onError(e.message ?: "Unknown error")
        }
    }

    // ========== 视频源 ==========

    private fun playerSetSrcHandler(): JSBridgeMethodHandler = JSBridgeMethodHandler { params, callback ->
        try {
            val playerId = params.optString("playerId")
            // Unlike playerId, src uses a null fallback, so isNullOrEmpty is needed to catch both
            // an absent key and an empty string.
            val src = params.optString("src", null)

            // 检查 playerId
            if (playerId.isNullOrEmpty()) {
                callback.onError("Missing required parameter: playerId")
                return@JSBridgeMethodHandler
            }

            // 检查 src，字符串不能为空
            if (src.isNullOrEmpty()) {
                callback.onError("Missing required parameter: src")
                return@JSBridgeMethodHandler
            }

            val player = ZZPlayerManager.getPlayer(playerId)
            if (player == null) {
                callback.onError("Player not found: $playerId")
                return@JSBridgeMethodHandler
            }

            // After the isNullOrEmpty check, src is smart-cast to a non-null String, so setSrc
            // never receives null from this handler.
            player.setSrc(src)
            callback.onSuccess(JSONObject())
        } catch (e: Exception) {
            Log.e(TAG, "player.setSrc failed", e)
            callback.onError(e.message ?: "Unknown error")
        }
    }

    // ========== 播放器信息 ==========

    private fun playerGetInfoHandler(): JSBridgeMethodHandler = JSBridgeMethodHandler { params, callback ->
        try {
            val playerId = params.optString("playerId")

            if (playerId.isNullOrEmpty()) {
                callback.onError("Missing required parameter: playerId")
                return@JSBridgeMethodHandler
            }

            val player = ZZPlayerManager.getPlayer(playerId)
            if (player == null) {
                callback.onError("Player not found: $playerId")
                return@JSBridgeMethodHandler
            }

            // 使用 player.getInfo() 方法获取完整信息
            val info = player.getInfo()

            // The reply is built field by field from the info snapshot, so the JSON key names are
            // fixed here and do not follow the property names of the info object.
            val result = JSONObject().apply {
                put("playerId", info.playerId)
                // JSONObject.put with a null value removes the key. JSONObject.NULL keeps src
                // present as JSON null when no source is set.
                put("src", info.src ?: JSONObject.NULL)
                // duration and currentTime are divided by 1000.0, so a duration of 90500 is
                // reported as 90.5. The remaining fields are copied unchanged.
                put("duration", info.duration / 1000.0)
                put("currentTime", info.currentTime / 1000.0)
                put("paused", info.paused)
                put("ended", info.ended)
                put("muted", info.muted)
                put("volume", info.volume)
                put("playbackRate", info.playbackRate)
                put("mode", info.mode)
                put("isPlaying", info.isPlaying)
                // 返回空的 containerInfo 对象
                put("containerInfo", JSONObject().apply {
                    // containerInfo is the same zero rectangle with an empty selector for every
                    // player, matching player.updateContainer, which does nothing.
                    put("x", 0)
                    put("y", 0)
                    put("width", 0)
                    put("height", 0)
                    put("selector", "")
                })
            }

            callback.onSuccess(result)
        } catch (e: Exception) {
            Log.e(TAG, "player.getInfo failed", e)
            callback.onError(e.message ?: "Unknown error")
        }
    }

    // ========== 容器更新（全屏模式下为空操作） ==========

    private fun playerUpdateContainerHandler(): JSBridgeMethodHandler = JSBridgeMethodHandler { params, callback ->
        try {
            // Only playerId is read; any container fields in params are ignored.
            val playerId = params.optString("playerId")

            if (playerId.isNullOrEmpty()) {
                callback.onError("Missing required parameter: playerId")
                return@JSBridgeMethodHandler
            }

            // 全屏模式下此操作为空操作，但仍验证播放器存在
            val player = ZZPlayerManager.getPlayer(playerId)
            if (player == null) {
                callback.onError("Player not found: $playerId")
                return@JSBridgeMethodHandler
            }

            // Nothing is changed. The call only confirms that the player exists and logs the
            // request.
            Log.d(TAG, "player.updateContainer called for $playerId (no-op in fullscreen mode)")
            callback.onSuccess(JSONObject())
        } catch (e: Exception) {
            Log.e(TAG, "player.updateContainer failed", e)
            callback.onError(e.message ?: "Unknown error")
        }
    }

    // ========== 播放模式管理 ==========

    private fun playerSetModeHandler(): JSBridgeMethodHandler = JSBridgeMethodHandler { params, callback ->
        try {
            val playerId = params.optString("playerId")
            // A null fallback, so the isNullOrEmpty check below catches both an absent mode and an
            // empty one.
            val mode = params.optString("mode", null)

            // 检查 playerId
            if (playerId.isNullOrEmpty()) {
                callback.onError("Missing required parameter: playerId")
                return@JSBridgeMethodHandler
            }

            // 检查 mode
            if (mode.isNullOrEmpty()) {
                callback.onError("Missing required parameter: mode")
                return@JSBridgeMethodHandler
            }

            // 拒绝非法模式值
            if (mode != "fullscreen") {
                // After this check, "fullscreen" is the only value that can reach player.setMode.
                callback.onError("Only fullscreen mode is supported")
                return@JSBridgeMethodHandler
            }

            // Mode is validated before the lookup, so an unsupported mode is reported even for an
            // unknown playerId.
            val player = ZZPlayerManager.getPlayer(playerId)
            if (player == null) {
                callback.onError("Player not found: $playerId")
                return@JSBridgeMethodHandler
            }

            // mode is smart-cast to non-null here, after the isNullOrEmpty check.
            player.setMode(mode)
            callback.onSuccess(JSONObject())
        } catch (e: Exception) {
            Log.e(TAG, "player.setMode failed", e)
            callback.onError(e.message ?: "Unknown error")
        }
    }

    private fun playerGetModeHandler(): JSBridgeMethodHandler = JSBridgeMethodHandler { params, callback ->
        try {
            val playerId = params.optString("playerId")

            if (playerId.isNullOrEmpty()) {
                callback.onError("Missing required parameter: playerId")
                return@JSBridgeMethodHandler
            }

            val player = ZZPlayerManager.getPlayer(playerId)
            if (player == null) {
                callback.onError("Player not found: $playerId")
                return@JSBridgeMethodHandler
            }

            val result = JSONObject().apply {
                // The reply holds whatever player.getMode returns, under the key "mode".
                put("mode", player.getMode())
            }
            callback.onSuccess(result)
        } catch (e: Exception) {
            Log.e(TAG, "player.getMode failed", e)
            callback.onError(e.message ?: "Unknown error")
        }
    }

    // ========== 播放器生命周期 ==========

    private fun playerRemoveHandler(): JSBridgeMethodHandler = JSBridgeMethodHandler { params, callback ->
        try {
            val playerId = params.optString("playerId")

            if (playerId.isNullOrEmpty()) {
                callback.onError("Missing required parameter: playerId")
                return@JSBridgeMethodHandler
            }

            // No lookup comes before removal. An unknown playerId still gets onSuccess unless
            // removePlayer throws, and repeating the call with the same ID behaves the same way.
            ZZPlayerManager.removePlayer(playerId)
            callback.onSuccess(JSONObject())
        } catch (e: Exception) {
            Log.e(TAG, "player.remove failed", e)
            callback.onError(e.message ?: "Unknown error")
        }
    }

    private fun playerDestroyHandler(): JSBridgeMethodHandler = JSBridgeMethodHandler { params, callback ->
        try {
            val playerId = params.optString("playerId")

            if (playerId.isNullOrEmpty()) {
                callback.onError("Missing required parameter: playerId")
                return@JSBridgeMethodHandler
            }

            // destroy 和 remove 功能相同，销毁播放器
            ZZPlayerManager.removePlayer(playerId)
            // As with player.remove, success is reported without checking that the ID existed.
            callback.onSuccess(JSONObject())
        } catch (e: Exception) {
            Log.e(TAG, "player.destroy failed", e)
            callback.onError(e.message ?: "Unknown error")
        }
    }
}
