package com.example.tiviplex

/** Supplies a fixed episode progress value. */
internal class EpisodeProgressProvider(
    private val epProgress: Float,
) : () -> Float {
    /**
     * Returns the value captured at construction; later progress changes need a new provider.
     */
    override fun invoke(): Float = epProgress
}
