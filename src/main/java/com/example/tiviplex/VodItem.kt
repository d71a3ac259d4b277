/*
 * Describes one movie or series catalog entry; season, episode, timestamp, rating, Xtream id and
 * year default to empty or zero.
 */
package com.example.tiviplex

data class VodItem(
    val id: String,
    val title: String,
    val group: String,
    val posterUrl: String,
    val streamUrl: String,
    val isSeries: Boolean,
    val season: String = "",
    val episode: String = "",
    val addedTimestamp: Long = 0L,
    val rating: String = "",
    val xtreamId: String = "",
    val year: String = ""
)
