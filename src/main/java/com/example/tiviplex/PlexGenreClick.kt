/*
 * Click callback that toggles one genre in the shared selected-genre state.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableState

internal class PlexGenreClick(
    private val genre: String,
    private val selectedGenre: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        toggleGenre(selectedGenre, genre)
    }
}
