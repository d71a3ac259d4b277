package com.example.tiviplex

// Ergebnis des M3U-Parsens: Live-Kanäle, Video-on-Demand-Streams (Filme/Serien)
// und die in der Playlist erkannte EPG-URL.
data class M3uParseResult(
    val liveChannels: List<TvChannel>,
    val vodMovies: List<VodItem>,
    val vodSeries: List<VodItem>,
    val detectedEpgUrl: String = ""
)
