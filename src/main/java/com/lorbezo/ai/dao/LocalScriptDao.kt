/*
 * Room queries for the local_script table, where the column updates and the delete find a row by
 * user_id plus script_id and change or remove it. Such statements do nothing when no row matches.
 * Rows are read per user, newest create_time first, optionally filtered by shoot_status.
 */
package com.lorbezo.ai.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.lorbezo.ai.bean.LocalScriptBean

/**
 * In getAllByUserId the status defaults to 1; passing null makes the IS NULL test true, so every
 * status is returned. Rows migrated before create_time existed hold 0 and sort last.
 */
@Dao
interface LocalScriptDao {

    // 插入新的 LocalScriptBean
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(script: LocalScriptBean): Long

    /**
     * Matches the row by its primary key and overwrites all of its columns; nothing changes if
     * that key is absent.
     */
    @Update
    suspend fun updateLocalScriptBean(newScriptBean: LocalScriptBean)

    // 通过 userId 和 scriptId 更新 shoot_status
    @Query("UPDATE local_script SET shoot_status = :newStatus WHERE user_id = :userId AND script_id = :scriptId")
    suspend fun updateShootStatus(userId: String, scriptId: Int, newStatus: Int)

    // 通过 userId 和 scriptId 更新 content_text
    @Query("UPDATE local_script SET content_text = :contentText WHERE user_id = :userId AND script_id = :scriptId")
    suspend fun updateSubtitleText(userId: String, scriptId: Int, contentText: String)

    // 通过 userId 和 scriptId 更新 musicName
    @Query("UPDATE local_script SET music_name = :musicName WHERE user_id = :userId AND script_id = :scriptId")
    suspend fun updateMusicName(userId: String, scriptId: Int, musicName: String)

    // 通过 userId 和 scriptId 更新 title_text
    @Query("UPDATE local_script SET title_text = :titleText WHERE user_id = :userId AND script_id = :scriptId")
    suspend fun updateTitleText(userId: String, scriptId: Int, titleText: String)

    // 通过 userId 和 scriptId 删除 LocalScriptBean
    @Query("DELETE FROM local_script WHERE user_id = :userId AND script_id = :scriptId")
    suspend fun deleteByUserAndScript(userId: String, scriptId: Int)

    // 获取特定 userId 下的所有 LocalScriptBean 数据，可按 shoot_status 过滤
    @Query("SELECT * FROM local_script WHERE user_id = :userId AND (:status IS NULL OR shoot_status = :status) ORDER BY create_time DESC")
    suspend fun getAllByUserId(userId: String, status: Int? = 1): List<LocalScriptBean>

    /**
     * clips_text is a nullable column added by the 8-to-9 migration.
     */
    @Query("UPDATE local_script SET clips_text = :clipsText WHERE user_id = :userId AND script_id = :scriptId")
    suspend fun updateClipsText(userId: String, scriptId: Int, clipsText: String)

    /**
     * has_cover is an INTEGER column whose migration default is 0, so older rows read 0 until set
     * here.
     */
    @Query("UPDATE local_script SET has_cover = :hasCover WHERE user_id = :userId AND script_id = :scriptId")
    suspend fun updateHasCover(userId: String, scriptId: Int, hasCover: Int)
}
