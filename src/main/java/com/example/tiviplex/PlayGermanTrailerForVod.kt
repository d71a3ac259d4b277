/*
 * Resolves a German trailer for a VOD item using its title and YouTube id, with the year left
 * empty. It then either opens a YouTube watch link externally or plays the stream in fullscreen by
 * writing into the shared Compose states. The loading modal title is shown only while the lookup
 * runs.
 */
package com.example.tiviplex

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal suspend fun playGermanTrailerForVod(
    title: String,
    ytId: String,
    context: Context,
    loadingModalTitle: MutableState<String>,
    loadingModalDoneText: MutableState<String?>,
    selectedVodForDetail: MutableState<VodItem?>,
    activeVodTitle: MutableState<String?>,
    activeVodProgressId: MutableState<String?>,
    activeVodSeekMs: MutableLongState,
    activeStreamUrl: MutableState<String>,
    playTriggerCounter: MutableIntState,
    isFullscreen: MutableState<Boolean>,
    showFullscreenHud: MutableState<Boolean>
) {
    loadingModalTitle.value = "Suche deutschen Trailer für '$title'..."
    loadingModalDoneText.value = null
    // The empty string takes the year slot; the ytId lets the repository resolve the trailer
    // directly.
    val trailerUrl = MediaRepository.resolveGermanTrailerStreamUrl(title, "", ytId)
    loadingModalTitle.value = ""

    if (trailerUrl != null) {
        // URLs without a YouTube watch path are treated as directly playable streams.
        if (trailerUrl.contains("youtube.com/watch")) {
            // If no activity can handle the link, the exception is dropped and the user sees
            // nothing happen.
            try {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(trailerUrl)
                )
                context.startActivity(intent)
            } catch (_: Exception) { /* ignore */ }
        } else {
            // Clears the VOD detail selection so the fullscreen player is not covered by it.
            selectedVodForDetail.value = null
            activeVodTitle.value = "Trailer (DE): $title"
            activeVodProgressId.value = null
            activeVodSeekMs.longValue = 0L
            activeStreamUrl.value = trailerUrl
            // The incremented counter marks a fresh play request even when the URL is unchanged.
            playTriggerCounter.intValue++
            isFullscreen.value = true
            showFullscreenHud.value = true
        }
    }
}
