package com.example.tiviplex

// Ein Eintrag (Schlüssel und Titel) in einer Verwaltungsliste.
internal data class ManageEntry(val key: String, val title: String)
