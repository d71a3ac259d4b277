package com.example.tiviplex

// Wiedergabe-Engine. 0 = ExoPlayer (Media3), 1 = VLC (libVLC).
object PlayerEngine {
    /**
     * Engine choice is stored as these ints. labels is indexed by them, so their order must match.
     */
    const val EXO = 0
    const val VLC = 1
    val labels = listOf("ExoPlayer", "VLC")
}
