/*
 * Room database holding the reports table at schema version 6, opened once per process through
 * get. Every migration from version 1 to 6 only adds columns with defaults or nullable columns, so
 * upgrading keeps existing rows. Steps 3 to 6 keep their SQL in public lists, which their
 * Migration objects run in order.
 */
package com.a42r.scooterparking.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Room database for reports. */
@Database(entities = [Report::class], version = 6, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun reportDao(): ReportDao

    companion object {
        /**
         * Volatile so a thread reading it outside the lock sees a fully built database.
         */
        @Volatile private var instance: AppDatabase? = null

        // Additive migrations so an upgrade never drops the user's outbox.
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite only accepts a NOT NULL added column with a default, which fills every
                // existing row; here each becomes 0.
                db.execSQL("ALTER TABLE reports ADD COLUMN urgent INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Empty string means no privacy input recorded.
                db.execSQL("ALTER TABLE reports ADD COLUMN privacyJson TEXT NOT NULL DEFAULT ''")
            }
        }

        // v3→v4: draft, analysis and retry state for the background agent.
        // Additive like every step above, so nothing queued is lost.
        val MIGRATION_3_4_SQL = listOf(
            "ALTER TABLE reports ADD COLUMN draftJson TEXT NOT NULL DEFAULT ''",
            "ALTER TABLE reports ADD COLUMN analysisJson TEXT NOT NULL DEFAULT ''",
            "ALTER TABLE reports ADD COLUMN aiAttempts INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE reports ADD COLUMN aiNextAttemptAt INTEGER NOT NULL DEFAULT 0",
            "ALTER TABLE reports ADD COLUMN aiLastError TEXT NOT NULL DEFAULT ''",
            "ALTER TABLE reports ADD COLUMN aiModel TEXT NOT NULL DEFAULT ''",
            "ALTER TABLE reports ADD COLUMN aiDraftedAt INTEGER",
            "ALTER TABLE reports ADD COLUMN aiResolvedAt INTEGER",
            "ALTER TABLE reports ADD COLUMN lodgedAt INTEGER",
            "ALTER TABLE reports ADD COLUMN originalsPurgedAt INTEGER",
        )

        val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Statements run in list order, one column each; nullable columns such as
                // aiDraftedAt start as NULL on existing rows.
                MIGRATION_3_4_SQL.forEach { db.execSQL(it) }
            }
        }

        // v4→v5: incident grouping and the devices recorded at capture.
        val MIGRATION_4_5_SQL = listOf(
            "ALTER TABLE reports ADD COLUMN incidentRef TEXT NOT NULL DEFAULT ''",
            "ALTER TABLE reports ADD COLUMN devicesJson TEXT NOT NULL DEFAULT ''",
        )

        val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                MIGRATION_4_5_SQL.forEach { db.execSQL(it) }
            }
        }

        // v5→v6: public opt-in flag, on by default.
        val MIGRATION_5_6_SQL = listOf(
            "ALTER TABLE reports ADD COLUMN publicOptIn INTEGER NOT NULL DEFAULT 1",
        )

        val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get publicOptIn 1, so reports made before the upgrade count as
                // opted in.
                MIGRATION_5_6_SQL.forEach { db.execSQL(it) }
            }
        }

        /**
         * A fresh array each read; Room chains these steps to reach version 6 from any installed
         * version 1 to 5.
         */
        val ALL_MIGRATIONS: Array<Migration>
            get() = arrayOf(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)

        /**
         * Checked again inside the lock so two threads racing past the first check build only one
         * database; the application context keeps the singleton from holding a shorter-lived
         * context.
         */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "scooter-parking.db")
                .addMigrations(*ALL_MIGRATIONS)
                .build().also { instance = it }
        }
    }
}
