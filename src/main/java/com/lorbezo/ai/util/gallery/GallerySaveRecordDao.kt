/*
 * Suspend queries over gallery save records by deduplication key; inserting a record with an
 * existing key replaces the old row.
 */
package com.lorbezo.ai.util.gallery

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface GallerySaveRecordDao {

    @Query("DELETE FROM gallery_save_records WHERE deduplicationKey = :key")
    suspend fun delete(key: String)

    /**
     * Returns null when no row has the key.
     */
    @Query("SELECT * FROM gallery_save_records WHERE deduplicationKey = :key LIMIT 1")
    suspend fun get(key: String): GallerySaveRecord?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: GallerySaveRecord)
}
