/*
 * Declares the Room database that holds local_script and script_edit_content at schema version 9
 * and hands out one shared instance. getDatabase builds that instance lazily with double-checked
 * locking and registers the migration chain, so a database created at any version from 1 upgrades
 * step by step to 9. destroyInstance closes and clears the instance, after which the next
 * getDatabase call builds a new one.
 */
package com.lorbezo.ai.dao

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.lorbezo.ai.bean.LocalScriptBean
import com.lorbezo.ai.bean.ScriptEditContentBean

/**
 * Raising the version requires adding a matching migration in getDatabase; without a path from the
 * installed version, Room throws when opening, since no destructive fallback is set.
 */
@Database(
    entities = [LocalScriptBean::class, ScriptEditContentBean :: class],
    version = 9,  // 版本号对应 MIGRATION_8_9
    exportSchema = false
)
abstract class LocalScriptDatabase : RoomDatabase() {

    abstract fun scriptDao(): LocalScriptDao
    abstract fun scriptEditContentDao(): ScriptEditContentDao

    companion object {
        private const val DATABASE_NAME = "local_script_db"
        /**
         * Volatile, so a write made inside the lock is seen by threads that read INSTANCE outside
         * it.
         */
        @Volatile
        private var INSTANCE: LocalScriptDatabase? = null

        // 迁移 1 到 2
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows need a value for a NOT NULL column, so the default 0 is required
                // here and in the other NOT NULL additions.
                database.execSQL("ALTER TABLE local_script ADD COLUMN style_id INTEGER NOT NULL DEFAULT 0")
            }
        }

        // 迁移 2 到 3
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Room validates the migrated schema against the entities, so these columns must
                // match ScriptEditContentBean exactly.
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS script_edit_content (
                        id INTEGER PRIMARY KEY NOT NULL,
                        edit_content TEXT NOT NULL
                    )
                """.trimIndent())
            }
        }

        // 迁移 3 到 4
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE local_script ADD COLUMN music_name TEXT")
            }
        }

        // 迁移 4 到 5
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE local_script ADD COLUMN subtitle_color INTEGER")
            }
        }

        // 迁移 5 到 6
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE local_script ADD COLUMN has_cover INTEGER NOT NULL DEFAULT 0")
            }
        }

        // 迁移 6 到 7 添加创建时间字段
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rows created before this migration get create_time 0.
                database.execSQL("ALTER TABLE local_script ADD COLUMN create_time INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // log_id defaults to 0 for existing rows.
                database.execSQL("ALTER TABLE local_script ADD COLUMN log_id INTEGER NOT NULL DEFAULT 0")
            }
        }

        // 迁移 8 到 9：添加 clips_text 列
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // clips_text is nullable, so no default is needed.
                database.execSQL("ALTER TABLE local_script ADD COLUMN clips_text TEXT")
            }
        }

        fun getDatabase(context: Context): LocalScriptDatabase {
            return INSTANCE ?: synchronized(this) {
                // Second check under the lock; the return leaves getDatabase directly because
                // synchronized is inline.
                INSTANCE?.let { return it }
                // The application context is used so that the long-lived instance holds no
                // Activity.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    LocalScriptDatabase::class.java,
                    DATABASE_NAME
                )
                    .addMigrations(
                        MIGRATION_1_2,
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7,
                        MIGRATION_7_8,
                        MIGRATION_8_9
                    )
                    .addCallback(object : Callback() {
                        override fun onCreate(db: SupportSQLiteDatabase) {
                            super.onCreate(db)
                        }

                        override fun onOpen(db: SupportSQLiteDatabase) {
                            super.onOpen(db)
                        }
                    })
                    .build()

                INSTANCE = instance
                instance
            }
        }

        fun destroyInstance() {
            INSTANCE?.close()
            INSTANCE = null
        }
    }

}
