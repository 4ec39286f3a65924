/*
 * Room database that holds the session and message tables at schema version 12. getDatabase builds
 * a single shared instance lazily, using a volatile field and double-checked locking. Because of
 * the destructive fallback, a version change without a migration drops all stored chats.
 */
package com.lorbezo.ai.ui.aichat.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [AiChatSessionEntity::class, AiChatMessageEntity::class],
    version = 12,
    exportSchema = false
)
abstract class AiChatDatabase : RoomDatabase() {
    abstract fun aiChatDao(): AiChatDao

    companion object {
        private const val DATABASE_NAME = "ai_chat_db"

        @Volatile
        private var INSTANCE: AiChatDatabase? = null

        /**
         * Uses the application context, so the cached instance does not hold on to a caller's
         * Activity.
         */
        fun getDatabase(context: Context): AiChatDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AiChatDatabase::class.java,
                    DATABASE_NAME
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
        }
    }
}
