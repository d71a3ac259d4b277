package com.example.tiviplex

/**
 * DIAGNOSE-Logger — komplett NO-OP: Meldungen werden verworfen,
 * die Zeitabfrage liefert immer 0.
 */
internal object DebugLog {
    fun add(msg: String) {
    }
    /**
     * This always returns 0, so any duration taken as the difference of two calls reads 0.
     */
    fun t(): Long = 0L
}
