package com.example.tiviplex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Live-Diagnose der Stream-Wiedergabe: Anzahl der Watchdog-Neustarts und
// der zuletzt aufgetretene Fehler.
object PlayerDiag {
    /**
     * Both fields are Compose state, so any composable reading them recomposes when they change.
     */
    var watchdogRestarts by mutableIntStateOf(0)
    var lastError by mutableStateOf("")
}
