/*
 * Room database holding the search and play history tables behind one lazily built, process-wide
 * instance; raising the version makes fallbackToDestructiveMigration drop and recreate all tables.
 */
package com.solletor.tv.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [SearchHistory::class, PlayHistory::class], version = 3, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun searchHistoryDao(): SearchHistoryDao
    abstract fun playHistoryDao(): PlayHistoryDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null
        /**
         * The volatile read skips the lock once built, and the second check inside synchronized
         * stops two racing threads from each building a database.
         */
        fun getInstance(context: Context): AppDatabase = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "video_search_tv.db")
                .fallbackToDestructiveMigration().build().also { INSTANCE = it }
        }
    }
}
