/*
 * Starts playback of one episode by passing a display title, stream URL, resume key and resume
 * position to the supplied play callback.
 */
package com.example.tiviplex

internal class EpisodePlayHandler(
    private val onPlayStream: (String, String, String, Long) -> Unit,
    private val movie: CloudMovie,
    private val episode: SeriesEpisode,
    private val storage: AppStorage,
) : () -> Unit {
    override fun invoke() {
        // The title reads like "Show • S1E3: Pilot", and the key is the episode id prefixed with
        // "ep_".
        onPlayStream(
            "${movie.title} • S${episode.seasonNum}E${episode.episodeNum}: ${episode.title}",
            episode.streamUrl,
            "ep_${episode.id}",
            storage.plexEpisodeResumeMs(episode),
        )
    }
}
