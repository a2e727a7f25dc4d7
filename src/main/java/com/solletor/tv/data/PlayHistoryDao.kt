/*
 * Room queries for play history: insert returns the row id, the recent list is a Flow that
 * re-emits on table changes, and updates or deletes target rows by id or detailUrl.
 */
package com.solletor.tv.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PlayHistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(playHistory: PlayHistory): Long

    @Query("SELECT * FROM play_history ORDER BY playTime DESC")
    fun getRecentPlayHistory(): Flow<List<PlayHistory>>

    /**
     * detailUrl has no unique constraint, so when several rows share it LIMIT 1 returns just one
     * of them.
     */
    @Query("SELECT * FROM play_history WHERE detailUrl = :detailUrl LIMIT 1")
    suspend fun findByDetailUrl(detailUrl: String): PlayHistory?

    @Query("UPDATE play_history SET playTime = :playTime, episodeName = :episodeName WHERE id = :id")
    suspend fun updatePlayTime(id: Long, playTime: Long, episodeName: String?)

    @Query("UPDATE play_history SET playbackPosition = :position WHERE id = :id")
    suspend fun updatePosition(id: Long, position: Long)

    /**
     * Removes every row with this detailUrl, not only the one findByDetailUrl returned.
     */
    @Query("DELETE FROM play_history WHERE detailUrl = :detailUrl")
    suspend fun deleteByDetailUrl(detailUrl: String)

    @Query("DELETE FROM play_history")
    suspend fun clearAll()
}
