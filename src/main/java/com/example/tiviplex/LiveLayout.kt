package com.example.tiviplex

/**
 * Die Live-Sender-Ordnung; die Quellenliste selbst bleibt unverändert.
 *   • categoryOrder    — Reihenfolge der Kategorien.
 *   • hiddenCategories — ausgeblendete Kategorien (nicht gelöscht).
 *   • hiddenChannels   — ausgeblendete Sender (nach Sender-ID).
 *   • channelOrder     — Sender-Reihenfolge (Sender-IDs) je Kategorie.
 */
data class LiveLayout(
    val categoryOrder: List<String> = emptyList(),
    val hiddenCategories: Set<String> = emptySet(),
    val hiddenChannels: Set<String> = emptySet(),
    val channelOrder: Map<String, List<String>> = emptyMap(),
)
