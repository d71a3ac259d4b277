/*
 * Records how far an item was played, in milliseconds, and whether it counts as watched.
 */
package com.example.tiviplex

data class WatchProgress(val itemId: String, val positionMs: Long, val durationMs: Long, val isWatched: Boolean)
