package com.example.tiviplex

import android.content.Context
import java.io.File

/**
 * Ausfallsicherheit: alternative Quellen für denselben Sender aus anderen Playlists.
 *
 * Der Index wird aus Namens→URL-Snapshots gebaut, die je Playlist in den internen
 * Speicher geschrieben werden.
 *
 * Schlüsselbildung: gemeinsamer Key für „gleicher Inhalt, verschiedene Quelle" —
 * eine bereinigte Form des Namens ohne Klammern, Sprach-/Länderpräfix und Qualitätsangaben.
 */
object Failover {
    data class Alt(val playlistId: String, val playlistName: String, val name: String, val url: String)

    // Namensschlüssel → alle bekannten Quellen dafür
    @Volatile private var index: Map<String, List<Alt>> = emptyMap()

    /**
     * Applied to already-lowercased text, so only lowercase codes are matched; a leading bracket
     * tag has already become a space, which the \s* absorbs.
     */
    private val PREFIX = Regex("^\\s*\\|?[a-z]{2,3}\\|?\\s*[:|\\-]\\s*") // "DE| " "EN: " …
    private val BRACKETS = Regex("[\\[({].*?[\\])}]")                   // [FHD] (HD) …
    private val QUALITY = Regex("\\b(hd|fhd|uhd|sd|4k|hevc|h265|raw|50fps|60fps|vip|backup)\\b")
    private val NONALNUM = Regex("[^a-z0-9]")

    fun keyOf(name: String): String {
        var k = name.lowercase()
        k = BRACKETS.replace(k, " ")
        // Reihenfolge: erst den Sprach-/Ländercode weg, dann Qualitätsangaben, dann alle Separatoren.
        k = PREFIX.replace(k, "")
        k = QUALITY.replace(k, " ")
        /**
         * Also drops non-ASCII letters. "DE: Das Erste HD" becomes "de: das erste hd", then "das
         * erste hd", then "das erste ", then "daserste".
         */
        k = NONALNUM.replace(k, "")
        // Nur Klammern/Qualität? Dann lieber der nüchterne Namensschlüssel als nichts.
        return k.ifEmpty { name.lowercase().replace(NONALNUM, "") }
    }

    /**
     * The id is reduced to letters, digits and '_' so the name stays inside filesDir; ids
     * differing only in other characters share one file.
     */
    private fun file(ctx: Context, playlistId: String): File =
        File(ctx.filesDir, "fo_" + playlistId.filter { it.isLetterOrDigit() || it == '_' } + ".txt")

    /**
     * Den Sender-Bestand einer Playlist ablegen. Zeilenformat `Name<TAB>URL`,
     * erste Zeile der Listenname mit `#` davor.
     */
    fun saveSnapshot(ctx: Context, playlistId: String, playlistName: String, channels: List<TvChannel>) {
        try {
            file(ctx, playlistId).bufferedWriter().use { w ->
                w.write("#" + playlistName.replace('\n', ' ') + "\n")
                for (c in channels) {
                    if (c.streamUrl.isBlank()) continue
                    // Tabs and newlines in the name are replaced because they delimit fields and
                    // lines in the snapshot.
                    w.write(c.name.replace('\t', ' ').replace('\n', ' ') + "\t" + c.streamUrl + "\n")
                }
            }
        } catch (_: Exception) {
        }
    }

    /** Ein frischer Snapshot ist nötig, wenn keiner existiert oder der alte älter als 24 Stunden ist. */
    fun needsSnapshot(ctx: Context, playlistId: String): Boolean {
        val f = file(ctx, playlistId)
        // 24 h is 86,400,000 ms. A lastModified in the future gives a negative age, so no refresh
        // is requested.
        return !f.exists() || System.currentTimeMillis() - f.lastModified() > 24L * 60 * 60 * 1000L
    }

    /** Index aus allen vorhandenen Snapshots neu bauen, in der Reihenfolge der Playlists. */
    fun rebuild(ctx: Context, playlists: List<PlaylistAccount>) {
        // Filled locally and published by one volatile write, so readers see the old or the new
        // index, never a partial one.
        val m = HashMap<String, MutableList<Alt>>()
        for (p in playlists) {
            val f = file(ctx, p.id)
            if (!f.exists()) continue
            try {
                var name = p.name
                f.forEachLine { line ->
                    if (line.startsWith("#")) { name = line.substring(1); return@forEachLine }
                    val tab = line.indexOf('\t')
                    // Skips lines without a tab and lines with an empty name.
                    if (tab <= 0) return@forEachLine
                    val key = keyOf(line.substring(0, tab)).ifEmpty { return@forEachLine }
                    m.getOrPut(key) { ArrayList(2) }.add(Alt(p.id, name, line.substring(0, tab), line.substring(tab + 1)))
                }
            } catch (_: Exception) {
            }
        }
        index = m
    }

    /** Alternative Quellen für diesen Sender, eigene Playlist und die aktuelle URL ausgefiltert. */
    fun alternatives(channelName: String, currentUrl: String, ownPlaylistId: String): List<Alt> {
        val key = keyOf(channelName).ifEmpty { return emptyList() }
        // Excludes both the own playlist and any entry with the same URL from another list.
        return (index[key] ?: return emptyList()).filter { it.url != currentUrl && it.playlistId != ownPlaylistId }
    }
}
