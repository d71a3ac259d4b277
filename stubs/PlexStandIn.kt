// Stand-in for a Plex Media Server: /identity, /library/sections, a section's items page by page,
// the continue-watching hub, item metadata, a show's episodes, search and the media part paths,
// served on 127.0.0.1 from plain tab-separated files (data/plex/). Every request needs the token.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class PlexStandIn(private val data: File, port: Int = 0, private val log: RequestLog = RequestLog()) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"

    /** The server's access token (the one plex.tv hands out once a PIN is linked). */
    val token: String = File(data, "token.txt").readText().trim()

    init {
        server.createContext("/") { ex ->
            log.add(ex)
            try { handle(ex) } catch (e: Exception) { send(ex, 500, "text/plain", (e.message ?: "error").toByteArray()) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun rows(name: String): List<List<String>> =
        File(data, name).readLines().drop(1).filter { it.isNotBlank() }.map { it.split('\t') }

    private class Item(val r: List<String>) {
        // ratingKey section type title year summary rating durationMs viewOffset viewCount addedAt parent season episode genres
        val key get() = r[0]; val section get() = r[1]; val type get() = r[2]; val title get() = r[3]
        val parent get() = r[11]; val season get() = r[12].toIntOrNull() ?: 0; val episode get() = r[13].toIntOrNull() ?: 0
        val viewOffset get() = r[8].toLongOrNull() ?: 0L; val addedAt get() = r[10].toLongOrNull() ?: 0L
    }

    private fun items() = rows("items.tsv").map { Item(it) }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) } else ex.close()
    }

    /**
     * Always answers JSON, whatever the Accept header; Plex itself answers XML unless the client
     * asks for application/json.
     */
    private fun container(ex: HttpExchange, mc: JSONObject) =
        send(ex, 200, "application/json", JSONObject().put("MediaContainer", mc).toString().replace("\\/", "/").toByteArray())

    private fun metadata(it: Item, all: List<Item>): JSONObject {
        // Year and audienceRating go out as the strings from the file, where Plex's JSON gives
        // numbers, and the thumb path ends in a fixed 1, where Plex puts a timestamp.
        val o = JSONObject().put("ratingKey", it.key).put("key", "/library/metadata/${it.key}").put("type", it.type)
            .put("title", it.title).put("year", it.r[4]).put("summary", it.r[5]).put("audienceRating", it.r[6])
            .put("duration", it.r[7].toLongOrNull() ?: 0L).put("addedAt", it.addedAt)
            .put("thumb", "/library/metadata/${it.key}/thumb/1").put("guid", "plex://${it.type}/${it.r[15]}")
            .put("Genre", JSONArray(it.r[14].split(',').filter { g -> g.isNotBlank() }.map { g -> JSONObject().put("tag", g.trim()) }))
        if (it.viewOffset > 0) o.put("viewOffset", it.viewOffset)
        if ((it.r[9].toIntOrNull() ?: 0) > 0) o.put("viewCount", it.r[9].toInt())
        if (it.type == "episode") {
            val show = all.firstOrNull { s -> s.key == it.parent }
            o.put("grandparentRatingKey", it.parent).put("grandparentTitle", show?.title.orEmpty())
                .put("parentIndex", it.season).put("index", it.episode)
                .put("grandparentThumb", "/library/metadata/${it.parent}/thumb/1")
        }
        // The part path reuses the item's ratingKey, while Plex gives media parts ids of their
        // own, and every part serves the same generated clip.
        if (it.type != "show") o.put("Media", JSONArray().put(JSONObject().put("Part", JSONArray().put(JSONObject().put("key", "/library/parts/${it.key}/file.ts")))))
        return o
    }

    private fun handle(ex: HttpExchange) {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val given = q["X-Plex-Token"] ?: ex.requestHeaders.getFirst("X-Plex-Token")
        if (given != token) return send(ex, 401, "text/html", "<html><h1>401 Unauthorized</h1></html>".toByteArray())
        val path = ex.requestURI.path
        val all = items()
        val parts = path.trim('/').split('/')
        when {
            path == "/identity" -> container(ex, JSONObject().put("size", 0).put("machineIdentifier", "standin-plex").put("version", "1.0"))
            path == "/library/sections" -> container(ex, JSONObject().put("Directory", JSONArray(rows("sections.tsv").map {
                JSONObject().put("key", it[0]).put("title", it[1]).put("type", it[2])
            })))
            parts.size == 4 && parts[0] == "library" && parts[1] == "sections" && parts[3] == "all" -> {
                var list = all.filter { it.section == parts[2] && it.type != "episode" }
                // Only the field before ':' counts, so a direction such as titleSort:desc is
                // ignored and each field keeps the fixed order below, unlike Plex.
                list = when (q["sort"]?.substringBefore(':')) {
                    "titleSort" -> list.sortedBy { it.title }
                    "year" -> list.sortedByDescending { it.r[4] }
                    "audienceRating" -> list.sortedByDescending { it.r[6].toDoubleOrNull() ?: 0.0 }
                    else -> list.sortedByDescending { it.addedAt }
                }
                val start = q["X-Plex-Container-Start"]?.toIntOrNull() ?: 0
                val size = q["X-Plex-Container-Size"]?.toIntOrNull() ?: list.size
                val page = list.drop(start).take(size)
                container(ex, JSONObject().put("size", page.size).put("totalSize", list.size).put("offset", start)
                    .put("Metadata", JSONArray(page.map { metadata(it, all) })))
            }
            path == "/hubs/continueWatching" || path == "/hubs/continueWatching/items" -> {
                val list = all.filter { it.viewOffset > 0 && it.type != "show" }.map { metadata(it, all) }
                if (path.endsWith("items")) container(ex, JSONObject().put("Metadata", JSONArray(list)))
                else container(ex, JSONObject().put("Hub", JSONArray().put(JSONObject().put("title", "Weiterschauen").put("Metadata", JSONArray(list)))))
            }
            path == "/hubs/search" -> {
                val query = q["query"].orEmpty().lowercase()
                val hits = all.filter { query.isNotEmpty() && it.type != "episode" && it.title.lowercase().contains(query) }
                container(ex, JSONObject().put("Hub", JSONArray(hits.groupBy { it.type }.map { (type, list) ->
                    JSONObject().put("type", type).put("title", if (type == "show") "Serien" else "Filme").put("Metadata", JSONArray(list.map { metadata(it, all) }))
                })))
            }
            parts.size == 3 && parts[0] == "library" && parts[1] == "metadata" -> {
                val item = all.firstOrNull { it.key == parts[2] } ?: return send(ex, 404, "text/plain", ByteArray(0))
                container(ex, JSONObject().put("Metadata", JSONArray().put(metadata(item, all))))
            }
            parts.size == 4 && parts[0] == "library" && parts[1] == "metadata" && parts[3] == "allLeaves" -> {
                val eps = all.filter { it.parent == parts[2] && it.type == "episode" }.sortedWith(compareBy({ it.season }, { it.episode }))
                container(ex, JSONObject().put("size", eps.size).put("Metadata", JSONArray(eps.map { metadata(it, all) })))
            }
            // Serves a generated PNG when column 16 of the item row is 1, not stored artwork.
            parts.size == 5 && parts[0] == "library" && parts[1] == "metadata" && parts[3] == "thumb" ->
                if (all.any { it.key == parts[2] && it.r[16] == "1" }) send(ex, 200, "image/png", Png.solid(parts[2].hashCode()))
                else send(ex, 404, "text/plain", ByteArray(0))
            parts.size >= 3 && parts[0] == "library" && parts[1] == "parts" ->
                if (all.any { it.key == parts[2] }) send(ex, 200, "video/mp2t", TinyTs.clip()) else send(ex, 404, "text/plain", ByteArray(0))
            else -> send(ex, 404, "text/plain", ByteArray(0))
        }
    }
}
