/*
 * Persists the app's settings, favorites, live-tab layout, watch progress and cached catalog data
 * for one Android context. Small values live in one private SharedPreferences file through
 * getter/setter pairs, most under a fixed key with a default returned when the key is unset;
 * setters use apply(), so disk writes are asynchronous. Lists are stored as newline-joined
 * strings, and the aspect map as newline-separated "key<TAB>value" lines. Bulky data (playlist
 * accounts, live/movie/series catalogs, EPG) goes to pipe-delimited text files in filesDir, where
 * clean() keeps each record on one line with a fixed field count. loadPlaylists can turn the
 * single stored M3U/EPG URL into a first account, and clearAllPlaylists resets the related prefs
 * and deletes every cache file.
 */
package com.example.tiviplex

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.UUID

class AppStorage(private val context: Context) {
    /**
     * Every preference method shares this one file; with apply(), the in-memory value changes at
     * once, so a getter called right after a setter already sees the new value.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("tiviplex_prefs", Context.MODE_PRIVATE)

    fun getLastChannelId(): String = prefs.getString("last_channel_id", "") ?: ""
    fun setLastChannelId(id: String) { prefs.edit().putString("last_channel_id", id).apply() }

    fun getActivePlaylistId(): String = prefs.getString("active_playlist_id", "") ?: ""
    fun setActivePlaylistId(id: String) { prefs.edit().putString("active_playlist_id", id).apply() }

    fun getM3uUrl(): String = prefs.getString("m3u_url", "") ?: ""
    fun setM3uUrl(url: String) { prefs.edit().putString("m3u_url", url).apply() }
    fun getEpgUrl(): String = prefs.getString("epg_url", "") ?: ""
    fun setEpgUrl(url: String) { prefs.edit().putString("epg_url", url).apply() }
    /**
     * Index settings are stored as plain ints without range checks, so callers must validate them
     * against their own option lists; the defaults are 0 for accent and 1 for font scale and
     * density.
     */
    fun getAccentIndex(): Int = prefs.getInt("ui_accent", 0)
    fun setAccentIndex(i: Int) { prefs.edit().putInt("ui_accent", i).apply() }
    fun getFontScaleIndex(): Int = prefs.getInt("ui_font_scale", 1)
    fun setFontScaleIndex(i: Int) { prefs.edit().putInt("ui_font_scale", i).apply() }
    fun getListDensityIndex(): Int = prefs.getInt("ui_density", 1)
    fun setListDensityIndex(i: Int) { prefs.edit().putInt("ui_density", i).apply() }
    fun getTime24h(): Boolean = prefs.getBoolean("ui_time24", true)
    fun setTime24h(v: Boolean) { prefs.edit().putBoolean("ui_time24", v).apply() }

    fun getAutoFrameRate(): Boolean = prefs.getBoolean("pb_auto_framerate", true)
    fun setAutoFrameRate(v: Boolean) { prefs.edit().putBoolean("pb_auto_framerate", v).apply() }
    fun getShowPlayerStats(): Boolean = prefs.getBoolean("dbg_player_stats", false)
    fun setShowPlayerStats(v: Boolean) { prefs.edit().putBoolean("dbg_player_stats", v).apply() }

    /**
     * Any int is stored as given; PlayerEngine.EXO is returned only when nothing has been saved.
     */
    fun getPlayerEngine(): Int = prefs.getInt("pb_engine", PlayerEngine.EXO)
    fun setPlayerEngine(v: Int) { prefs.edit().putInt("pb_engine", v).apply() }

    fun getStartWithLastChannel(): Boolean = prefs.getBoolean("pb_start_last_channel", true)
    fun setStartWithLastChannel(v: Boolean) { prefs.edit().putBoolean("pb_start_last_channel", v).apply() }

    fun getEpgLastUpdated(): Long = prefs.getLong("epg_last_updated", 0L)
    fun setEpgLastUpdated(timestamp: Long) { prefs.edit().putLong("epg_last_updated", timestamp).apply() }
    fun getBufferSeconds(): Int = prefs.getInt("buffer_seconds", 25)
    fun setBufferSeconds(seconds: Int) { prefs.edit().putInt("buffer_seconds", seconds).apply() }

    fun getUseHardwareDecoder(): Boolean = prefs.getBoolean("use_hw_decoder", true)
    fun setUseHardwareDecoder(use: Boolean) { prefs.edit().putBoolean("use_hw_decoder", use).apply() }
    fun getZoomFillScreen(): Boolean = prefs.getBoolean("zoom_fill_screen", false)
    fun setZoomFillScreen(fill: Boolean) { prefs.edit().putBoolean("zoom_fill_screen", fill).apply() }

    fun getMergePlaylists(): Boolean = prefs.getBoolean("merge_playlists", false)
    fun setMergePlaylists(v: Boolean) { prefs.edit().putBoolean("merge_playlists", v).apply() }

    /**
     * "".split("\n") yields [""], and the empty-segment filter turns that into an empty list;
     * order and duplicates are kept, and an id containing a newline would come back as two ids.
     */
    fun getFavoriteIds(): List<String> =
        prefs.getString("fav_channels", "")!!
            .split("\n").filter { it.isNotEmpty() }
    fun setFavoriteIds(ids: List<String>) {
        prefs.edit().putString("fav_channels", ids.joinToString("\n")).apply()
    }

    /**
     * lastIndexOf lets a key contain tabs, for example "a\tb\t2" gives key "a\tb" with value 2;
     * lines with non-integer values are dropped, and toMap keeps the last value for a repeated
     * key.
     */
    fun getAspectMap(): Map<String, Int> =
        prefs.getString("aspect_by_channel", "")!!
            .split("\n")
            .mapNotNull { line ->
                val sep = line.lastIndexOf('\t')
                // A value of -1 means the line has no tab and 0 means its key is empty; both lines
                // are skipped.
                if (sep <= 0) null
                else line.substring(sep + 1).toIntOrNull()?.let { line.substring(0, sep) to it }
            }.toMap()

    /**
     * The whole stored map is replaced, so keys missing from map are removed.
     */
    fun setAspectMap(map: Map<String, Int>) {
        prefs.edit()
            .putString("aspect_by_channel", map.entries.joinToString("\n") { "${it.key}\t${it.value}" })
            .apply()
    }

    fun getDisclaimerAccepted(): Boolean = prefs.getBoolean("legal_ok", false)
    fun setDisclaimerAccepted(v: Boolean) {
        prefs.edit().putBoolean("legal_ok", v).apply()
    }

    fun getRecentIds(): List<String> =
        prefs.getString("recent_channels", "")!!.split("\n").filter { it.isNotEmpty() }
    fun setRecentIds(ids: List<String>) {
        prefs.edit().putString("recent_channels", ids.joinToString("\n")).apply()
    }

    fun getShowChannelNumbers(): Boolean = prefs.getBoolean("show_channel_numbers", true)
    fun setShowChannelNumbers(v: Boolean) { prefs.edit().putBoolean("show_channel_numbers", v).apply() }

    /**
     * isEpgCacheValid reads this as the maximum cache age in days.
     */
    fun getAutoRefreshEpgDays(): Int = prefs.getInt("auto_refresh_epg_days", 3)
    fun setAutoRefreshEpgDays(days: Int) { prefs.edit().putInt("auto_refresh_epg_days", days).apply() }

    // --- Mediaserver-Quelle ---
    fun getServerType(): MediaServerType =
        MediaServerType.entries.find { it.name == prefs.getString("server_type", "PLEX") }
            ?: MediaServerType.PLEX
    /**
     * The enum name is stored; getServerType matches it by name and falls back to PLEX for any
     * name it does not recognise.
     */
    fun setServerType(type: MediaServerType) {
        prefs.edit().putString("server_type", type.name).apply()
    }
    fun getMediaServerUrl(): String = prefs.getString("media_server_url", "") ?: ""
    fun setMediaServerUrl(url: String) {
        prefs.edit().putString("media_server_url", url).apply()
    }
    fun getMediaServerToken(): String = prefs.getString("media_server_token", "") ?: ""
    fun setMediaServerToken(token: String) {
        prefs.edit().putString("media_server_token", token).apply()
    }

    /** Stabile Client-ID für Plex (wird beim ersten Aufruf erzeugt). */
    fun getPlexClientId(): String {
        // The null default tells "never generated" apart from a stored id, so a UUID is created
        // and saved once and every later call returns the same one.
        var id = prefs.getString("plex_client_id", null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString("plex_client_id", id).apply()
        }
        return id
    }

    // --- Layout des Live-Reiters (Sortierung + Ausblenden) ---
    private fun prefLines(key: String): List<String> =
        (prefs.getString(key, "") ?: "").split("\n").filter { it.isNotEmpty() }

    /**
     * Per-category channel orders are found only through the "live_chorder_cats" index, so a
     * "live_chorder_<cat>" key whose category is missing from the index is not loaded.
     */
    fun loadLiveLayout(): LiveLayout {
        val chorder = HashMap<String, List<String>>()
        for (cat in prefLines("live_chorder_cats")) {
            chorder[cat] = prefLines("live_chorder_$cat")
        }
        return LiveLayout(
            categoryOrder = prefLines("live_cat_order"),
            hiddenCategories = prefLines("live_hidden_cats").toSet(),
            hiddenChannels = prefLines("live_hidden_channels").toSet(),
            channelOrder = chorder
        )
    }

    /**
     * For example, if the old index is [News, Sport] and the new channelOrder is {News: [a, b]},
     * both old keys are removed and then live_chorder_News is written as "a\nb" with index "News",
     * so no stale Sport key remains.
     */
    fun saveLiveLayout(l: LiveLayout) {
        val e = prefs.edit()
        // The editor applies removals before puts regardless of call order, so a category kept in
        // the new layout still ends up with its new value.
        for (cat in prefLines("live_chorder_cats")) e.remove("live_chorder_$cat")
        e.putString("live_cat_order", l.categoryOrder.joinToString("\n"))
        e.putString("live_hidden_cats", l.hiddenCategories.joinToString("\n"))
        e.putString("live_hidden_channels", l.hiddenChannels.joinToString("\n"))
        e.putString("live_chorder_cats", l.channelOrder.keys.joinToString("\n"))
        for ((cat, ids) in l.channelOrder) e.putString("live_chorder_$cat", ids.joinToString("\n"))
        e.apply()
    }

    // --- Multi-Playlist Speicher ---
    fun savePlaylists(list: List<PlaylistAccount>) {
        // The file is rewritten whole as "id|name|m3u|epg" lines; errors are only printed, so
        // callers get no failure signal.
        try {
            val file = File(context.filesDir, "playlists_accounts.txt")
            file.bufferedWriter().use { writer ->
                list.forEach { acc ->
                    writer.write("${clean(acc.id)}|${clean(acc.name)}|${clean(acc.m3uUrl)}|${clean(acc.epgUrl)}\n")
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    fun loadPlaylists(): List<PlaylistAccount> {
        val file = File(context.filesDir, "playlists_accounts.txt")
        val list = mutableListOf<PlaylistAccount>()
        if (file.exists()) {
            // A read error ends parsing silently and keeps the accounts parsed so far.
            try {
                file.forEachLine { line ->
                    val parts = line.split("|")
                    // id, name and URL are required; the EPG URL is optional and defaults to "".
                    if (parts.size >= 3) {
                        val url = parts[2]
                        // Lines with a blank playlist URL are skipped.
                        if (url.isNotBlank()) {
                            list.add(PlaylistAccount(parts[0], parts[1], url, parts.getOrElse(3) { "" }))
                        }
                    }
                }
            } catch (e: Exception) {}
        }

        // When no account is found but a single M3U URL is still stored, it becomes account
        // "acc_1", is made active and is written to the file, so later loads read it from there;
        // clearAllPlaylists blanks that URL so the account is not recreated.
        if (list.isEmpty() && getM3uUrl().isNotBlank()) {
            val defaultAcc = PlaylistAccount("acc_1", "Haupt-Anbieter", getM3uUrl(), getEpgUrl())
            list.add(defaultAcc)
            setActivePlaylistId(defaultAcc.id)
            savePlaylists(list)
        }
        return list
    }

    fun saveVodProgress(itemId: String, positionMs: Long, durationMs: Long) {
        // A non-positive duration returns early, which also keeps the division below from dividing
        // by zero.
        if (itemId.isBlank() || durationMs <= 0) return
        // Progress of 90% or more counts as completed, for example 5400000 of 6000000 ms is 0.90,
        // so the value is true.
        val completed = (positionMs.toFloat() / durationMs) >= 0.90f
        prefs.edit().putString("prog_$itemId", "$positionMs|$durationMs|$completed").apply()
    }

    /**
     * Returns null when nothing is saved or fewer than three fields are present; unparsable
     * numbers become 0, and any text except "true" (any case) gives false.
     */
    fun getVodProgress(itemId: String): WatchProgress? {
        val str = prefs.getString("prog_$itemId", null) ?: return null
        val parts = str.split("|")
        if (parts.size < 3) return null
        val pos = parts[0].toLongOrNull() ?: 0L
        val dur = parts[1].toLongOrNull() ?: 0L
        val completed = parts[2].toBoolean()
        return WatchProgress(itemId, pos, dur, completed)
    }

    /** Start position of a Plex episode: the progress saved under "ep_" + id, else Plex's viewOffset. */
    fun plexEpisodeResumeMs(episode: SeriesEpisode): Long =
        getVodProgress("ep_${episode.id}")?.positionMs ?: episode.viewOffsetMs

    /**
     * The files are written in order; an exception stops the files not yet written, while files
     * already written keep their new content, and each field order must match its load method.
     */
    fun saveAllCaches(live: List<TvChannel>, movies: List<VodItem>, series: List<VodItem>) {
        try {
            File(context.filesDir, "live_cache.txt").bufferedWriter().use { writer ->
                live.forEach { writer.write("${clean(it.id)}|${clean(it.name)}|${clean(it.group)}|${clean(it.logoUrl)}|${clean(it.streamUrl)}|${clean(it.tvgId)}|${it.hasCatchup}|${it.catchupDays}|${clean(it.catchupId)}\n") }
            }
            // Movie fields are id|title|group|poster|stream|addedTimestamp|rating|xtreamId, the
            // same indices loadMoviesCache reads.
            File(context.filesDir, "movies_cache.txt").bufferedWriter().use { writer ->
                movies.forEach { writer.write("${clean(it.id)}|${clean(it.title)}|${clean(it.group)}|${clean(it.posterUrl)}|${clean(it.streamUrl)}|${it.addedTimestamp}|${clean(it.rating)}|${clean(it.xtreamId)}\n") }
            }
            // Series lines put season and episode at indices 5 and 6, which moves timestamp,
            // rating and xtreamId one or two places later than in movie lines.
            File(context.filesDir, "series_cache.txt").bufferedWriter().use { writer ->
                series.forEach { writer.write("${clean(it.id)}|${clean(it.title)}|${clean(it.group)}|${clean(it.posterUrl)}|${clean(it.streamUrl)}|${clean(it.season)}|${clean(it.episode)}|${it.addedTimestamp}|${clean(it.rating)}|${clean(it.xtreamId)}\n") }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Writes one line per program as key|start|end|title|description, in map and list order.
     */
    fun saveEpgCache(epgMap: Map<String, List<EpgProgram>>) {
        try {
            val file = File(context.filesDir, "epg_cache.txt")
            file.bufferedWriter().use { writer ->
                epgMap.forEach { (key, programs) ->
                    programs.forEach { prog ->
                        writer.write("${clean(key)}|${prog.startMillis}|${prog.endMillis}|${clean(prog.title)}|${clean(prog.description)}\n")
                    }
                }
            }
            // The aliases and the timestamp are saved only after the file is written; if writing
            // fails, both are skipped and isEpgCacheValid keeps judging by the old timestamp.
            EpgAliases.save(context)
            setEpgLastUpdated(System.currentTimeMillis())
        } catch (e: Exception) { e.printStackTrace() }
    }

    fun loadEpgCache(): Map<String, List<EpgProgram>> {
        // Aliases are loaded even when no cache file exists.
        EpgAliases.load(context)
        val file = File(context.filesDir, "epg_cache.txt")
        if (!file.exists()) return emptyMap()
        val map = HashMap<String, MutableList<EpgProgram>>()
        val now = System.currentTimeMillis()

        // Programme, die vor mehr als 25 Std. endeten, werden übersprungen.
        val cutoff = now - (25L * 3600000L)

        // Separators are found with indexOf instead of split, and the description ends at a fifth
        // pipe if there is one.
        try {
            // Zeilenweise mit großem Lesepuffer einlesen.
            file.bufferedReader(bufferSize = 262144).useLines { lines ->
                lines.forEach { line ->
                    val first = line.indexOf('|')
                    // Lines without at least three pipes have no end time and are skipped.
                    if (first < 0) return@forEach

                    val second = line.indexOf('|', first + 1)
                    if (second < 0) return@forEach

                    val third = line.indexOf('|', second + 1)
                    if (third < 0) return@forEach

                    // The end time is parsed before the start time, so expired lines are skipped
                    // before any other field is read.
                    val endMillis = line.substring(second + 1, third).toLongOrNull() ?: 0L
                    if (endMillis < cutoff) return@forEach

                    val startMillis = line.substring(first + 1, second).toLongOrNull() ?: 0L
                    val fourth = line.indexOf('|', third + 1)
                    // With no fourth pipe the rest of the line is the title and the description is
                    // empty, for example "k|1|2|News" gives the title "News".
                    val title = if (fourth < 0) {
                        line.substring(third + 1)
                    } else {
                        line.substring(third + 1, fourth)
                    }
                    val desc = if (fourth < 0) {
                        ""
                    } else {
                        val end = line.indexOf('|', fourth + 1)
                        if (end < 0) line.substring(fourth + 1) else line.substring(fourth + 1, end)
                    }

                    // The channel key is the text before the first pipe; programs are appended in
                    // file order, so each list keeps the order in which it was saved.
                    map.getOrPut(line.substring(0, first)) { mutableListOf() }
                        .add(EpgProgram(title, startMillis, endMillis, desc))
                }
            }
        } catch (e: Exception) {
            // Defekte Cache-Datei ignorieren.
        }
        // If parsing fails partway, the programs read so far are returned.
        return map
    }

    /**
     * Valid means the file exists, a timestamp is set and its age is under days × 86400000 ms;
     * with 3 days the limit is 259,200,000 ms, so a cache two days old is valid, and 0 days makes
     * any non-negative age invalid.
     */
    fun isEpgCacheValid(): Boolean {
        val file = File(context.filesDir, "epg_cache.txt")
        if (!file.exists()) return false
        val lastUpdated = getEpgLastUpdated()
        if (lastUpdated == 0L) return false
        val days = getAutoRefreshEpgDays()
        return System.currentTimeMillis() - lastUpdated < days * 86400000L
    }

    /**
     * Lines with fewer than five fields are dropped; missing trailing fields default to tvgId "",
     * catchup false, 0 days and catchupId "".
     */
    fun loadLiveCache(): List<TvChannel> {
        val file = File(context.filesDir, "live_cache.txt")
        if (!file.exists()) return emptyList()
        val list = mutableListOf<TvChannel>()
        try {
            file.forEachLine { line ->
                val parts = line.split("|")
                if (parts.size >= 5) {
                    list.add(TvChannel(parts[0], parts[1], parts[2], parts[3], parts[4], parts.getOrElse(5) { "" }, parts.getOrElse(6) { "false" }.toBoolean(), parts.getOrElse(7) { "0" }.toIntOrNull() ?: 0, parts.getOrElse(8) { "" }))
                }
            }
        } catch (e: Exception) {}
        return list
    }

    /**
     * Passes false as the sixth argument, where loadSeriesCache passes true; timestamp, rating and
     * xtreamId default to 0, "" and "".
     */
    fun loadMoviesCache(): List<VodItem> {
        val file = File(context.filesDir, "movies_cache.txt")
        if (!file.exists()) return emptyList()
        val list = mutableListOf<VodItem>()
        try {
            file.forEachLine { line ->
                val parts = line.split("|")
                if (parts.size >= 5) {
                    list.add(VodItem(parts[0], parts[1], parts[2], parts[3], parts[4], false, addedTimestamp = parts.getOrElse(5) { "0" }.toLongOrNull() ?: 0L, rating = parts.getOrElse(6) { "" }, xtreamId = parts.getOrElse(7) { "" }))
                }
            }
        } catch (e: Exception) {}
        return list
    }

    /**
     * Reads season and episode at indices 5 and 6 and the timestamp at 7, matching the layout
     * written by saveAllCaches.
     */
    fun loadSeriesCache(): List<VodItem> {
        val file = File(context.filesDir, "series_cache.txt")
        if (!file.exists()) return emptyList()
        val list = mutableListOf<VodItem>()
        try {
            file.forEachLine { line ->
                val parts = line.split("|")
                if (parts.size >= 5) {
                    list.add(VodItem(parts[0], parts[1], parts[2], parts[3], parts[4], true, parts.getOrElse(5) { "" }, parts.getOrElse(6) { "" }, parts.getOrElse(7) { "0" }.toLongOrNull() ?: 0L, rating = parts.getOrElse(8) { "" }, xtreamId = parts.getOrElse(9) { "" }))
                }
            }
        } catch (e: Exception) {}
        return list
    }

    /**
     * Resets the URL prefs and the active id, and sets the EPG timestamp to 0 so isEpgCacheValid
     * returns false; it deletes all five data files but leaves favorites, layout, progress and the
     * other settings in place.
     */
    fun clearAllPlaylists() {
        setM3uUrl("")
        setEpgUrl("")
        setEpgLastUpdated(0L)
        setActivePlaylistId("")
        File(context.filesDir, "live_cache.txt").delete()
        File(context.filesDir, "movies_cache.txt").delete()
        File(context.filesDir, "series_cache.txt").delete()
        File(context.filesDir, "epg_cache.txt").delete()
        File(context.filesDir, "playlists_accounts.txt").delete()
    }

    /**
     * Pipes and newlines become spaces and carriage returns are removed, so "a|b\r\n" is stored as
     * "a b "; the change is not reversed when the data is loaded.
     */
    private fun clean(text: String): String = text.replace("|", " ").replace("\n", " ").replace("\r", "")
}
