/*
 * Holds one playable episode: its display title and the URL used to play it.
 */
package com.solletor.tv.engine

data class Episode(val title: String, val playUrl: String)
