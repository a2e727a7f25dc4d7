/*
 * Immutable search hit held only in memory; not a Room entity.
 */
package com.solletor.tv.data

data class SearchResult(
    val title: String, val coverUrl: String, val detailUrl: String,
    val category: String, val date: String
)
