package com.example.tiviplex

interface TiviPlayer {
    fun setSource(url: String, startMs: Long = 0)
    fun play()
    fun pause()
    fun stop()
    fun seekTo(ms: Long)
    fun seekToDefaultPosition()
    fun prepare()
    fun release()
    fun hasVideo(): Boolean
    val isPlaying: Boolean
    val currentPosition: Long
    val duration: Long
    val playbackState: Int
    var playWhenReady: Boolean
    val mediaItemCount: Int
    val engineName: String
    fun diagnostics(): String
    fun renderedFrames(): Int
    /**
     * Defaults to false unless an engine overrides it.
     */
    val selfHealing: Boolean get() = false
    fun addListener(l: TiviPlayerListener)
    fun removeListener(l: TiviPlayerListener)
    fun clearMediaItems()
    // Faixas (áudio/legenda).
    fun audioTracks(): List<TrackOption> = emptyList()
    /**
     * These default to no tracks and ignore selection, so engines may skip them.
     */
    fun subtitleTracks(): List<TrackOption> = emptyList()
    fun selectAudio(id: String) {}
    fun selectSubtitle(id: String?) {}
}
