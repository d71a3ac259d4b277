package com.example.tiviplex

/**
 * The id is the value to pass to selectAudio or selectSubtitle.
 */
data class TrackOption(val id: String, val label: String, val selected: Boolean)
