/*
 * Immutable playlist record; savePlaylistAccount replaces any stored entry whose id matches.
 */
package com.example.tiviplex

data class PlaylistAccount(val id: String, val name: String, val m3uUrl: String, val epgUrl: String)
