/*
 * Looks up a German trailer for a cloud movie by title and year. A YouTube watch link is handed to
 * an external activity, and any other URL plays in the app's own fullscreen player. The loading
 * modal title is set during the lookup and cleared afterwards, whatever the result. A null result
 * changes nothing further.
 */
package com.example.tiviplex

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal suspend fun playGermanTrailerForCloud(
    title: String,
    year: String,
    context: Context,
    loadingModalTitle: MutableState<String>,
    loadingModalDoneText: MutableState<String?>,
    selectedCloudForDetail: MutableState<CloudMovie?>,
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
    // The third argument is left empty here, while the VOD variant passes a ytId in that place and
    // leaves the year empty.
    val trailerUrl = MediaRepository.resolveGermanTrailerStreamUrl(title, year, "")
    loadingModalTitle.value = ""
    if (trailerUrl != null) {
        // Only URLs containing a YouTube watch path go to an external viewer.
        if (trailerUrl.contains("youtube.com/watch")) {
            // A failed launch, such as no app being able to open the link, is swallowed, so
            // nothing plays and no error is shown.
            try {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(trailerUrl)
                )
                context.startActivity(intent)
            } catch (_: Exception) {
                // Ignore Exception
            }
        } else {
            // Closing the detail view first lets the fullscreen player take over the screen.
            selectedCloudForDetail.value = null
            activeVodTitle.value = "Trailer (DE): $title"
            activeVodProgressId.value = null
            // Clearing the progress id and seek keeps any earlier resume position from carrying
            // over to the trailer.
            activeVodSeekMs.longValue = 0L
            activeStreamUrl.value = trailerUrl
            // Bumping the counter changes state even if the same URL was set before, so a replay
            // can still be noticed.
            playTriggerCounter.intValue++
            isFullscreen.value = true
            showFullscreenHud.value = true
        }
    }
}
