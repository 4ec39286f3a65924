/*
 * Provides one shared Room database for gallery save records, built lazily from the application
 * context, and exposes its DAO.
 */
package com.lorbezo.ai.util.gallery

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [GallerySaveRecord::class], version = 1, exportSchema = false)
abstract class GallerySaveDatabase : RoomDatabase() {

    abstract fun recordDao(): GallerySaveRecordDao

    companion object {
        @Volatile
        private var instance: GallerySaveDatabase? = null

        fun getInstance(context: Context): GallerySaveDatabase {
            // Double-checked locking: the volatile read skips the lock once the database is built,
            // and the second check inside synchronized stops two threads from each building one.
            return instance ?: synchronized(this) {
                instance ?: run {
                    val applicationContext = context.applicationContext
                    Room.databaseBuilder(
                        applicationContext,
                        GallerySaveDatabase::class.java,
                        "gallery_save_record.db"
                    ).build().also { instance = it }
                }
            }
        }
    }
}
