package com.example.tiviplex

/**
 * Equality and copy cover key, title and type together.
 */
data class PlexSectionInfo(
    val key: String,
    val title: String,
    val type: String,
    val genres: List<String> = emptyList(),
)
