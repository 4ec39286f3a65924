/*
 * Room access to script_edit_content, where each row is keyed by its integer id.
 */
package com.lorbezo.ai.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lorbezo.ai.bean.ScriptEditContentBean

/**
 * insertOrUpdate replaces any row with the same id; getById returns null and deleteById does
 * nothing when the id is absent.
 */
@Dao
interface ScriptEditContentDao {

    // 插入或更新分镜列表（根据分镜的主键）
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(content: ScriptEditContentBean)

    // 根据分镜ID查询分镜列表
    @Query("SELECT * FROM script_edit_content WHERE id = :id")
    suspend fun getById(id: Int): ScriptEditContentBean?

    // 查询所有分镜
    @Query("SELECT * FROM script_edit_content")
    suspend fun getAll(): List<ScriptEditContentBean>

    // 根据分镜ID删除分镜
    @Query("DELETE FROM script_edit_content WHERE id = :id")
    suspend fun deleteById(id: Int)
}
