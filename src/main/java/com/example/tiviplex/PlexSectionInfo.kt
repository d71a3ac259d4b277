package com.example.tiviplex

/**
 * Equality and copy cover key, title, type and genres together.
 */
data class PlexSectionInfo(
    val key: String,
    val title: String,
    val type: String,
    val genres: List<String> = emptyList(),
)
