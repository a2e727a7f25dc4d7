package com.solletor.tv.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * keyword carries no unique index, so the same keyword can be stored twice.
 */
@Entity(tableName = "search_history")
data class SearchHistory(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val keyword: String, val searchTime: Long = System.currentTimeMillis()
)
