package com.example.tiviplex

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Sortiert Live-Sender nach dem Anbieter-Panel:
 *  - Kategorien in der vom Panel vorgegebenen Reihenfolge (get_live_categories)
 *  - Sender innerhalb einer Kategorie nach Panel-Kanal-Nr. (num aus dem Stream-Feed,
 *    per stream_id, sonst per normalisiertem Namen)
 *  - bei Gleichstand die ursprüngliche Reihenfolge
 *
 * Ohne Xtream-Zugangsdaten, ohne Kategorien und Kanalnummern oder bei einem Fehler
 * bleibt die ursprüngliche Reihenfolge bestehen. Niemals Crash.
 */
internal suspend fun applyPanelOrder(m3uUrl: String, live: List<TvChannel>): List<TvChannel> = withContext(Dispatchers.IO) {
    val creds = MediaRepository.extractXtreamCredentials(m3uUrl) ?: return@withContext live
    val (base, user, pass) = creds
    try {
        // 1) Kategorien in Panel-Reihenfolge (Index = Position)
        val categoryOrder = HashMap<String, Int>() // normalisierter Kategoriename → Index
        try {
            val catUrl = "$base/player_api.php?username=$user&password=$pass&action=get_live_categories"
            val cConn = URL(catUrl).openConnection() as HttpURLConnection
            cConn.connectTimeout = 8000
            cConn.readTimeout = 12000
            cConn.setRequestProperty("User-Agent", "VLC/3.0.18")
            val cBody = cConn.readTextAndDisconnect()
            val cArr = JSONArray(cBody)
            for (i in 0 until cArr.length()) {
                val c = cArr.optJSONObject(i) ?: continue
                val name = c.optString("category_name")?.let { normalize(it) } ?: continue
                if (name.isNotEmpty() && !categoryOrder.containsKey(name)) categoryOrder[name] = i
            }
        } catch (_: Exception) {
            // Kategorien nicht ladbar → ohne Kategorie-Reihenfolge weiter
        }

        // 2) Panel-Kanalnummern aus dem Stream-Feed: stream_id → num und
        //    normalisierter Name → num (erster Treffer gewinnt)
        val num = HashMap<String, Int>()    // stream_id → num
        val nameNum = HashMap<String, Int>()
        val streamsArr = MediaRepository.liveStreamsJson(m3uUrl)
        if (streamsArr != null) {
            for (i in 0 until streamsArr.length()) {
                val s = streamsArr.optJSONObject(i) ?: continue
                val n = s.optInt("num", Int.MAX_VALUE)
                val sid = s.optString("stream_id", "")
                if (sid.isNotEmpty()) num[sid] = n
                val nm = s.optString("name")
                val key = normalize(nm)
                if (key.isNotEmpty() && !nameNum.containsKey(key)) nameNum[key] = n
            }
        }

        if (categoryOrder.isEmpty() && num.isEmpty()) return@withContext live

        // 3) Sortieren: catIdx → num → ursprüngliche Reihenfolge als Tie-Breaker
        live.withIndex()
            .sortedWith(
                compareBy(
                    { categoryOrder[normalize(it.value.group)] ?: Int.MAX_VALUE },
                    { num[it.value.catchupId] ?: nameNum[normalize(it.value.name)] ?: Int.MAX_VALUE },
                    { it.index }
                )
            )
            .map { it.value }
    } catch (_: Exception) {
        live
    }
}

private fun normalize(s: String): String = s.trim().lowercase()
