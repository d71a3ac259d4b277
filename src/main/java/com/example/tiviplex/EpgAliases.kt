/*
 * Maps channel keys to EPG alias names, which save and load keep as tab-separated lines in an app
 * file. Lookups memoize each result, misses included, and add clears that memo.
 */
package com.example.tiviplex

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap

internal object EpgAliases {
    private val map = ConcurrentHashMap<String, String>()
    // Hot-Lookup: EPG-Namen brauchen Failover.keyOf+normalizeKey pro Aufruf. Ergebnis-Memo:
    // identische Namen werden nur 1x berechnet, alle Folge-Lookups werden O(1).
    private val memo = ConcurrentHashMap<String, String>()

    fun add(m: Map<String, String>) { map.putAll(m); memo.clear() }

    // Gemeinsamer Lookup für EPG-Namen: erst Failover.keyOf, dann normalizeKey.
    fun lookup(channelName: String): String? {
        if (channelName.isEmpty()) return null
        // An empty memo entry marks a cached miss, so null comes back without recomputing both
        // keys.
        memo[channelName]?.let { return it.ifEmpty { null } }
        val res = map[Failover.keyOf(channelName)] ?: map[MediaRepository.normalizeKey(channelName)]
        // The cap keeps the memo from growing without bound; past 50000 entries, results are
        // simply not cached.
        if (memo.size < 50000) memo[channelName] = res ?: ""
        return res
    }

    fun save(ctx: Context) {
        try {
            File(ctx.filesDir, "epg_alias.txt").bufferedWriter().use { w ->
                map.forEach { (k, v) -> w.write(k); w.write('\t'.code); w.write(v); w.write('\n'.code) }
            }
        } catch (_: Exception) {}
    }

    fun load(ctx: Context) {
        val f = File(ctx.filesDir, "epg_alias.txt")
        if (!f.exists()) return
        try {
            f.forEachLine { line ->
                val t = line.indexOf('\t')
                // Splits at the first tab, so values may contain tabs; lines without a tab or with
                // an empty key are skipped.
                if (t > 0) map[line.substring(0, t)] = line.substring(t + 1)
            }
        } catch (_: Exception) {}
    }
}
