/*
 * Lists the supported media server kinds, each with a display label.
 */
package com.example.tiviplex

enum class MediaServerType(val label: String) {
    PLEX("Plex Cloud (4-stelliger PIN)"),
    JELLYFIN("Jellyfin Server"),
    EMBY("Emby Server")
}
