/*
 * Groups a named playback line with its ordered list of episodes.
 */
package com.solletor.tv.engine

data class PlaySource(
    val name: String,          // 线路名称
    val episodes: List<Episode>
)
