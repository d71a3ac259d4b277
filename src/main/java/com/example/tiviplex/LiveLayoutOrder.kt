@file:JvmName("LiveLayoutKt")

package com.example.tiviplex

const val CAT_FAV = "\u2605 Favoriten"
const val CAT_RECENT = "Zuletzt gesehen"

/**
 * Kategorienliste für Anzeige/Navigation: angeordnete zuerst, nicht angeordnete
 * danach in Listenreihenfolge. Ausgeblendetes fliegt raus, außer bei [includeHidden].
 */
fun orderedCategories(
    channels: List<TvChannel>,
    layout: LiveLayout,
    includeHidden: Boolean,
): List<String> {
    val all = channels.map { it.group }.distinct()
    val present = layout.categoryOrder.filter { it in all }.toHashSet()
    // Ordered names missing from the channels are dropped; unordered categories follow in order of
    // first appearance.
    val result = layout.categoryOrder.filter { it in all } + all.filter { it !in present }
    return if (includeHidden) result else result.filter { it !in layout.hiddenCategories }
}

/** Sender einer Kategorie in eigener Reihenfolge; ausgeblendete nur mit [includeHidden]. */
fun channelsOfCategory(
    channels: List<TvChannel>,
    cat: String,
    layout: LiveLayout,
    includeHidden: Boolean,
): List<TvChannel> {
    val inCat = channels.filter { it.group == cat }
    val ordered = applyChannelOrder(inCat, layout.channelOrder[cat])
    return if (includeHidden) ordered else ordered.filter { it.id !in layout.hiddenChannels }
}

/** Alle sichtbaren Sender in der Reihenfolge der sichtbaren Kategorien und ihrer Sender-Ordnung. */
fun visibleLiveChannels(channels: List<TvChannel>, layout: LiveLayout): List<TvChannel> {
    // Grouped once, so each category is looked up instead of rescanning all channels.
    val byGroup = HashMap<String, MutableList<TvChannel>>()
    for (c in channels) byGroup.getOrPut(c.group) { ArrayList() }.add(c)
    val result = ArrayList<TvChannel>(channels.size)
    for (g in orderedCategories(channels, layout, false)) {
        val ordered = applyChannelOrder(byGroup[g] ?: continue, layout.channelOrder[g])
        for (c in ordered) {
            if (c.id !in layout.hiddenChannels) result.add(c)
        }
    }
    return result
}

/** Rangfolge der Sender einer Kategorie — Sender ohne Eintrag in [order] kommen ans Ende. */
private fun applyChannelOrder(base: List<TvChannel>, order: List<String>?): List<TvChannel> {
    if (order.isNullOrEmpty()) return base
    // Capacity of twice the size keeps the 0.75 load factor from forcing a rehash.
    val rank = HashMap<String, Int>(order.size shl 1)
    // A duplicate id keeps its last position.
    order.forEachIndexed { i, id -> rank[id] = i }
    // sortedWith is stable, so unranked channels keep their original order at the end.
    return base.sortedWith(compareBy { rank[it.id] ?: Int.MAX_VALUE })
}
