/*
 * Finds a base URL for the account's Plex Media Server. It lists the account's resources on
 * plex.tv and keeps only those that provide "server". For each of these it collects connection
 * URIs in three passes: remote direct, then local, then relay. It then removes duplicates and
 * probes each URI with a short /identity request. The first URI that answers with a 2xx status
 * wins. If none answers, the first candidate is returned untested, and null comes back only when
 * there are no candidates or the resource listing itself fails.
 */
package com.example.tiviplex

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun discoverPlexServerUrl(authToken: String, clientId: String): String? = withContext(kotlinx.coroutines.Dispatchers.IO) {
    try {

        // The query flags ask for HTTPS and relay connections in the listing, so the relay pass
        // below can find entries.
        val serversUrl = "https://plex.tv/api/v2/resources?includeHttps=1&includeRelay=1"
        val serversConn = URL(serversUrl).openConnection() as HttpURLConnection
        serversConn.connectTimeout = 10000
        serversConn.readTimeout = 10000
        serversConn.setRequestProperty("Accept", "application/json")
        serversConn.setRequestProperty("X-Plex-Token", authToken)
        serversConn.setRequestProperty("X-Plex-Client-Identifier", clientId)

        val serversBody = serversConn.readTextAndDisconnect()
        val servers = JSONArray(serversBody)


        val candidates = mutableListOf<String>()

        for (i in 0 until servers.length()) {
            val server = servers.optJSONObject(i) ?: continue
            val provides = server.optString("provides", "")

            // This is a substring match, so a value such as "client,server" also qualifies, while
            // resources without the server role are skipped.
            if (provides.contains("server")) {
                val connections = server.optJSONArray("connections")

                if (connections != null) {

                    // Reihenfolge: entfernte direkte Verbindungen, dann lokale, dann Relay
                    for (j in 0 until connections.length()) {
                        val conn = connections.optJSONObject(j) ?: continue
                        val uri = conn.optString("uri", "")
                        // A missing "local" flag counts as local in this pass, so such a
                        // connection is never added as remote direct.
                        val isLocal = conn.optBoolean("local", true)
                        val isRelay = conn.optBoolean("relay", false)

                        if (!isLocal && !isRelay && uri.isNotEmpty()) {
                            candidates.add(uri)
                        }
                    }


                    for (j in 0 until connections.length()) {
                        val conn = connections.optJSONObject(j) ?: continue
                        val uri = conn.optString("uri", "")
                        // Here a missing flag counts as non-local, so a connection without any
                        // flags is collected by neither of the first two passes.
                        val isLocal = conn.optBoolean("local", false)

                        if (isLocal && uri.isNotEmpty()) {
                            candidates.add(uri)
                        }
                    }


                    for (j in 0 until connections.length()) {
                        val conn = connections.optJSONObject(j) ?: continue
                        val uri = conn.optString("uri", "")
                        val isRelay = conn.optBoolean("relay", false)

                        if (isRelay && uri.isNotEmpty()) {
                            candidates.add(uri)
                        }
                    }
                }
            }
        }


        // A URI that was added by more than one pass keeps only its first position, which is the
        // higher-priority one.
        val dedupedCandidates = candidates.distinct()


        for (candidate in dedupedCandidates) {
            try {

                val probeUrl = candidate.removeSuffix("/") + "/identity"
                val connProbe = URL(probeUrl).openConnection() as HttpURLConnection
                // With 2.5 s for connecting and 2.5 s for reading, each unreachable candidate
                // costs at most about 5 s before the next one is tried.
                connProbe.connectTimeout = 2500
                connProbe.readTimeout = 2500
                connProbe.setRequestProperty("Accept", "application/json")
                connProbe.setRequestProperty("X-Plex-Token", authToken)

                // Reading responseCode sends the request, and disconnect runs in finally even if
                // that throws. Errors are swallowed by the catch below, so the loop moves on to
                // the next candidate.
                val reachable = try { connProbe.responseCode in 200..299 } finally { connProbe.disconnect() }
                if (reachable) {
                    return@withContext candidate
                }
            } catch (e: Throwable) {
            }
        }


        // This is reached only when no probe succeeded. It returns the highest-ranked URI
        // untested, or null if the list is empty.
        return@withContext dedupedCandidates.firstOrNull()

    } catch (e: Throwable) {
        e.printStackTrace()
        return@withContext null
    }
}
