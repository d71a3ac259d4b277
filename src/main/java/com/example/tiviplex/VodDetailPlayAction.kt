/*
 * Plays one series episode with a title like "Show • S1E2: Pilot" and id ep_ plus the episode id.
 * It resumes from the saved position, or from 0.
 */
package com.example.tiviplex

internal class VodDetailPlayAction(
 private val onPlayStream: Function4<String, String, String, Long, Unit>,
 private val vod: VodItem,
 private val ep: SeriesEpisode,
 private val epProg: WatchProgress?
): Function0<Unit> {
    override fun invoke() {
      onPlayStream.invoke("${vod.title} • S${ep.seasonNum}E${ep.episodeNum}: ${ep.title}", ep.streamUrl, "ep_${ep.id}", if (epProg != null) epProg.positionMs else 0L)
    }
}
