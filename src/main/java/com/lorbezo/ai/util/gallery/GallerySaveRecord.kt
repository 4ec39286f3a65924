/*
 * Room row for one gallery save, keyed by deduplication key, holding the source file's size,
 * modification time and resulting content URI.
 */
package com.lorbezo.ai.util.gallery

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "gallery_save_records")
data class GallerySaveRecord(
    @PrimaryKey
    val deduplicationKey: String,
    val userId: Int,
    val sourcePath: String,
    val fileSize: Long,
    val fileLastModified: Long,
    val contentUri: String,
    val displayName: String,
    val createdAt: Long
)
