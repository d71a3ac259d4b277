/*
 * Holds one programme entry with start and end times in milliseconds.
 */
package com.example.tiviplex

data class EpgProgram(
    val title: String,
    val startMillis: Long,
    val endMillis: Long,
    val description: String = ""
)
