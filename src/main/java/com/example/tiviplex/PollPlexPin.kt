/*
 * Links this app to a Plex account with the PIN flow. It requests a PIN, shows its code, then
 * polls every 3 seconds for a token, at most 60 times. On success it clears the code, hands the
 * token on, and tries to discover a server URL. Progress and errors are written into the status
 * text state.
 */
package com.example.tiviplex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun pollPlexPin(
    clientId: String,
    onTokenSaved: (String) -> Unit,
    onServerUrlSaved: (String) -> Unit,
    plexStatusText: MutableState<String>,
    plexPinCode: MutableState<String?>
) {
    setPlexStatus(plexStatusText, "Fordere 4-stelligen Code von plex.tv an...")
    val pair = MediaRepository.requestPlexPin(clientId)
    if (pair == null) {
        setPlexStatus(plexStatusText, "Verbindungsfehler zu plex.tv")
        return
    }
    val (pinId, pinCode) = pair
    setPlexPinCode(plexPinCode, pinCode)
    setPlexStatus(plexStatusText, "Gehe am Handy auf plex.tv/link und gib diesen Code ein:")
    // Poll every 3 seconds, at most 60 times
    var token: String? = null
    // Sixty tries with a 3000 ms delay each give roughly three minutes before giving up.
    for (i in 1..60) {
        delay(3000L)
        token = checkPlexPin(pinId, clientId)
        if (token != null) {
            break
        }
    }
    if (token == null) {
        // On timeout it returns with the PIN code and its instructions still shown.
        return
    }
    setPlexPinCode(plexPinCode, null)
    setPlexStatus(
        plexStatusText,
        "Verbunden! Suche Plex Server (Datenzentrum / LAN)..."
    )
    // The token is handed on before discovery, so it is reported even when no server is found.
    onTokenSaved(token)
    val serverUrl = discoverPlexServerUrl(token, clientId)
    if (serverUrl != null) {
        onServerUrlSaved(serverUrl)
        setPlexStatus(plexStatusText, "")
    } else {
        setPlexStatus(plexStatusText, "Kein aktiver Plex-Server gefunden.")
    }
}
