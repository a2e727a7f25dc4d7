package com.solletor.tv.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * playTime defaults to creation time in epoch milliseconds; playbackPosition stays null until set.
 */
@Entity(tableName = "play_history")
data class PlayHistory(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val episodeName: String? = null,
    val detailUrl: String,
    val coverUrl: String? = null,
    val category: String? = null,
    val playTime: Long = System.currentTimeMillis(),
    val playbackPosition: Long? = null
)
