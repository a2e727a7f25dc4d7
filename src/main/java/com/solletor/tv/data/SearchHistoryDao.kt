/*
 * Room queries for search history, newest first as a Flow; findByKeyword plus updateTime let a
 * caller refresh an existing keyword's time rather than insert another row.
 */
package com.solletor.tv.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SearchHistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(history: SearchHistory)
    @Query("SELECT * FROM search_history ORDER BY searchTime DESC")
    fun getRecentHistory(): Flow<List<SearchHistory>>
    /**
     * Exact, case-sensitive match under SQLite's default collation; LIMIT 1 picks one row if
     * duplicates exist.
     */
    @Query("SELECT * FROM search_history WHERE keyword = :keyword LIMIT 1")
    suspend fun findByKeyword(keyword: String): SearchHistory?
    @Query("UPDATE search_history SET searchTime = :time WHERE id = :id")
    suspend fun updateTime(id: Long, time: Long)
    @Query("DELETE FROM search_history WHERE id = :id")
    suspend fun delete(id: Long)
    @Query("DELETE FROM search_history")
    suspend fun clearAll()
}
