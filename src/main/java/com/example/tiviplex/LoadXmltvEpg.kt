/*
 * Downloads an XMLTV guide over HTTP, gzip-compressed or plain, and streams it through a pull
 * parser into a map from normalized channel id to programme list. Channel blocks map display names
 * to XML ids, which serves two purposes: filtering against the requested channels, and building an
 * alias table that is handed to EpgAliases after parsing. Programmes are kept only inside a time
 * window around now and, when channels are given, only for wanted ids. Each channel's list is then
 * sorted by start time and near-duplicates are merged, and a failure mid-download still returns
 * whatever was collected.
 */
package com.example.tiviplex

import android.util.Xml
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

suspend fun loadXmltvEpg(epgUrl: String, channels: List<TvChannel>?): Map<String, List<EpgProgram>> = withContext(Dispatchers.IO) {
    val programMap = hashMapOf<String, MutableList<EpgProgram>>()
    // A blank URL returns an empty map without opening any connection.
    if (epgUrl.isBlank()) return@withContext programMap

    var conn: HttpURLConnection? = null
    var xmlStream: InputStream? = null
    try {
        val now = System.currentTimeMillis()
        val minTime = now - 25L * 3600L * 1000L   // Hasta 25 horas atrás
        val maxTime = now + 60L * 3600L * 1000L   // Próximos 2.5 días

        // Pre-normalizar canales para resolución rápida durante el loop
        val wantedKeys = HashSet<String>()
        // Failover keys are only checked against display names, never against programme channel
        // ids.
        val wantedFailoverKeys = HashSet<String>()
        if (channels != null) {
            for (ch in channels) {
                if (ch.tvgId.isNotEmpty()) wantedKeys.add(MediaRepository.normalizeKey(ch.tvgId))
                wantedKeys.add(MediaRepository.normalizeKey(ch.name))
                wantedFailoverKeys.add(Failover.keyOf(ch.name))
            }
        }
        // A null or empty channel list turns filtering off, so every programme inside the time
        // window is kept.
        val hasFilter = channels?.isNotEmpty() == true

        // IDs XML de <channel> cuyo display-name coincide con algún canal wanted
        val matchedXmlIds = HashSet<String>()

        val sdf = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)

        val url = URL(epgUrl.trim())
        conn = url.openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = true
        conn.connectTimeout = 15000
        conn.readTimeout = 45000
        conn.setRequestProperty("User-Agent", "VLC/3.0.18")

        val rawStream: BufferedInputStream = conn.inputStream.buffered(65536)
        // Marking before peeking two bytes and then resetting lets the parser or the GZIP reader
        // see the stream from its first byte.
        rawStream.mark(4)
        val b0 = rawStream.read()
        val b1 = rawStream.read()
        rawStream.reset()

        // Detecta gzip por los bytes mágicos 0x1f 0x8b
        val isGzip = (b0 == 0x1f && b1 == 0x8b)

        // The same buffered stream is wrapped when compressed, so closing xmlStream also closes
        // the raw connection stream.
        xmlStream = if (isGzip) GZIPInputStream(rawStream, 65536) else rawStream
        val parser = Xml.newPullParser()
        parser.setInput(xmlStream, null)

        // Aliases de <channel><display-name> al id XML normalizado
        val aliasToPrimary = hashMapOf<String, String>()

        var eventType = parser.eventType
        var currentStart = 0L
        var currentStop = 0L
        var pendingChannelId = ""
        var currentTitle = ""
        var currentDesc = ""
        var keepProgram = false
        var currentChannelId = ""

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    when (parser.name) {
                        "programme" -> {
                            currentChannelId = parser.getAttributeValue(null, "channel") ?: ""
                            val startStr = parser.getAttributeValue(null, "start") ?: ""
                            val stopStr = parser.getAttributeValue(null, "stop") ?: ""

                            currentStart = MediaRepository.parseXmltvDate(startStr, sdf)
                            currentStop = MediaRepository.parseXmltvDate(stopStr, sdf)

                            // Example: a show that ended 24 hours ago is kept, while one that
                            // ended 26 hours ago is dropped; a show starting 61 hours ahead is
                            // dropped too.
                            keepProgram = (currentStop in minTime..maxTime) && (currentStart <= maxTime)
                            if (keepProgram && hasFilter) {
                                // Se acepta si su id XML es un canal wanted o ya matcheó por display-name
                                val normId = MediaRepository.normalizeKey(currentChannelId)
                                // matchedXmlIds only holds ids from channel blocks parsed earlier,
                                // so a channel matched only by display name loses any programmes
                                // that appear before its channel block.
                                keepProgram = normId in wantedKeys || normId in matchedXmlIds
                            }
                            // Title and description are cleared per programme so text from the
                            // previous entry cannot leak into this one.
                            currentTitle = ""
                            currentDesc = ""
                        }
                        "desc" -> { if (keepProgram) { currentDesc = parser.nextText() } }
                        "title" -> { if (keepProgram) { currentTitle = parser.nextText() } }
                        "channel" -> {
                            // The id stays set until the closing channel tag, which lets every
                            // nested display-name attach to it.
                            pendingChannelId = parser.getAttributeValue(null, "id") ?: ""
                        }
                        "display-name" -> {
                            // nextText is read even outside a channel block so the parser advances
                            // past the element's text.
                            val nameText = parser.nextText()
                            if (pendingChannelId.isNotEmpty() && nameText.isNotBlank()) {
                                // Si este display-name coincide con un canal wanted, se acepta
                                // el id XML del canal para sus <programme>.
                                if (hasFilter && (
                                        wantedKeys.contains(MediaRepository.normalizeKey(nameText)) ||
                                        wantedFailoverKeys.contains(Failover.keyOf(nameText))
                                    )) {
                                    matchedXmlIds.add(MediaRepository.normalizeKey(pendingChannelId))
                                }
                                // Aliases: clave del nombre -> id XML normalizado
                                val failoverAlias = Failover.keyOf(nameText)
                                // putIfAbsent makes the first channel that claims an alias keep it
                                // when later channels share the same name.
                                if (failoverAlias.isNotEmpty()) aliasToPrimary.putIfAbsent(failoverAlias, MediaRepository.normalizeKey(pendingChannelId))
                                val normalizedAlias = MediaRepository.normalizeKey(nameText)
                                if (normalizedAlias.isNotEmpty()) aliasToPrimary.putIfAbsent(normalizedAlias, MediaRepository.normalizeKey(pendingChannelId))
                            }
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name == "channel") {
                        pendingChannelId = ""
                    }
                    // Programmes with no channel id or an empty title are discarded even when they
                    // fall inside the window.
                    if (parser.name == "programme" && keepProgram &&
                        currentChannelId.isNotEmpty() && currentTitle.isNotEmpty()
                    ) {
                        val idKey = MediaRepository.normalizeKey(currentChannelId)
                        programMap.getOrPut(idKey) { mutableListOf() }
                            .add(EpgProgram(currentTitle.trim(), currentStart, currentStop, currentDesc.trim()))
                        // Resetting here stops stray title or desc tags after this programme from
                        // overwriting the next one's fields.
                        keepProgram = false
                    }
                }
            }
            eventType = parser.next()
        }

        // Solo se registran aliases que apuntan a canales con programas
        EpgAliases.add(aliasToPrimary.filterValues { programMap.containsKey(it) })
    } catch (e: Exception) {
        // Exceptions are swallowed, so a partial programMap is still sorted and returned, but
        // aliases are not registered because that call is skipped.
        e.printStackTrace()
    } finally {
        // runCatching keeps a failing close from preventing disconnect.
        runCatching { xmlStream?.close() }
        conn?.disconnect()
    }
    // Ordena cada canal por inicio ascendente y elimina duplicados
    // (mismo título, inicio a menos de 10 minutos).
    val sortedMap = hashMapOf<String, List<EpgProgram>>()
    for ((key, progs) in programMap) {
        if (progs.size > 1) progs.sortBy { it.startMillis }
        val deduped = mutableListOf<EpgProgram>()
        for (p in progs) {
            val last = deduped.lastOrNull()
            // Comparison is against the last kept entry. Example: "News" at 20:00 and "news" at
            // 20:07 merge into one entry, while a third "News" at 20:20 stays separate.
            if (last != null && last.title.equals(p.title, ignoreCase = true) &&
                kotlin.math.abs(p.startMillis - last.startMillis) < 10L * 60L * 1000L
            ) {
                // Duplicado: mantener el de descripción más larga
                if (p.description.length > last.description.length) deduped[deduped.lastIndex] = p
            } else {
                deduped.add(p)
            }
        }
        sortedMap[key] = deduped
    }
    sortedMap
}
