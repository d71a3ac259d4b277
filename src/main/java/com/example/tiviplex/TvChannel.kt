package com.example.tiviplex

/**
 * Catch-up fields default to off, zero days and an empty id.
 */
data class TvChannel(
    val id: String, val name: String, val group: String,
    val logoUrl: String, val streamUrl: String, val tvgId: String = "",
    val hasCatchup: Boolean = false, val catchupDays: Int = 0, val catchupId: String = "",
    val streamId: String = "", val sortIndex: Int = 0
)
