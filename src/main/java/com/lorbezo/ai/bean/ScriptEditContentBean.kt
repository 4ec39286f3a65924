/*
 * Room entity for the script_edit_content table, storing an edited script text under an integer
 * primary key; also Serializable.
 */
package com.lorbezo.ai.bean

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "script_edit_content")
data class ScriptEditContentBean(@PrimaryKey val id: Int, @ColumnInfo(name = "edit_content") val editContent: String) : Serializable
