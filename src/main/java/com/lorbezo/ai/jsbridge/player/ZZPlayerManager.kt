/*
 * Keeps a thread-safe registry of ZZFullscreenPlayer objects keyed by generated string ids.
 * createPlayer builds and stores a player and returns its id, callers look it up with getPlayer,
 * and removePlayer or cleanup destroy players as they leave the map.
 */
package com.lorbezo.ai.jsbridge.player

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object ZZPlayerManager {
    
    private const val TAG = "ZZPlayerManager"
    
    private val players = ConcurrentHashMap<String, ZZFullscreenPlayer>()
    private val playerIdGenerator = AtomicInteger(0)
    
    /**
     * 创建播放器实例
     */
    fun createPlayer(context: Context, config: PlayerConfig): String {
        // Ids join a per-process counter with the clock, e.g. player_3_ followed by the millis, so
        // two players created in the same millisecond still differ.
        val playerId = "player_${playerIdGenerator.incrementAndGet()}_${System.currentTimeMillis()}"
        Log.d(TAG, "Creating player: $playerId with config: $config")
        
        val player = ZZFullscreenPlayer(playerId, config, context)
        players[playerId] = player
        
        Log.d(TAG, "Player created successfully: $playerId")
        return playerId
    }
    
    /**
     * 获取播放器实例
     */
    fun getPlayer(playerId: String): ZZFullscreenPlayer? {
        return players[playerId]
    }
    
    /**
     * 移除播放器实例
     */
    fun removePlayer(playerId: String) {
        Log.d(TAG, "Removing player: $playerId")
        // Removing an unknown id only logs; destroy runs only for a player actually removed.
        val player = players.remove(playerId)
        player?.destroy()
        Log.d(TAG, "Player removed: $playerId")
    }
    
    /**
     * 销毁并清除所有播放器实例
     */
    fun cleanup() {
        Log.d(TAG, "Cleaning up all players. Count: ${players.size}")
        // A failing destroy is logged and skipped so the remaining players are still destroyed,
        // and the map is cleared either way.
        players.values.forEach { player ->
            try {
                player.destroy()
            } catch (e: Exception) {
                Log.e(TAG, "Error destroying player: ${player.playerId}", e)
            }
        }
        players.clear()
        Log.d(TAG, "All players cleaned up")
    }
    
    /**
     * 获取当前播放器数量
     */
    fun getPlayerCount(): Int = players.size
}
