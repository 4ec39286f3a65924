/*
 * Room database holding the single upload_task table, opened once per process through getInstance
 * with double-checked locking.
 */
package com.lorbezo.ai.util.upload

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * With version 1 and no migrations added to the builder, any later schema change needs a version
 * bump and a migration.
 */
@Database(entities = [UploadTaskEntity::class], version = 1, exportSchema = false)
abstract class UploadTaskDatabase : RoomDatabase() {

    abstract fun uploadTaskDao(): UploadTaskDao

    companion object {
        /**
         * Volatile makes a built instance visible to threads that read it outside the lock.
         */
        @Volatile
        private var INSTANCE: UploadTaskDatabase? = null

        fun getInstance(context: Context): UploadTaskDatabase {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops concurrent first callers from each
                // building a database; the application context keeps it from holding an Activity.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    UploadTaskDatabase::class.java,
                    "upload_task.db"
                ).build().also { INSTANCE = it }
            }
        }
    }
}
