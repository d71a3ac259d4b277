// Stand-in for an IPTV provider's Xtream-style panel: get.php (M3U), player_api.php, xmltv.php and
// the stream paths, served on 127.0.0.1 from a folder of plain tab-separated files (see data/).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

class XtreamStandIn(private val data: File, port: Int = 0, private val log: RequestLog = RequestLog()) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    private val account = table("account.tsv").associate { it[0] to it[1] }
    private val user = account["username"].orEmpty()
    private val pass = account["password"].orEmpty()

    /** The panel's M3U link with this data set's credentials. */
    val m3uUrl: String get() = "$base/get.php?username=$user&password=$pass&type=m3u_plus&output=ts"

    init {
        server.createContext("/") { ex ->
            log.add(ex)
            try { handle(ex) } catch (e: Exception) { reply(ex, 500, "text/plain", (e.message ?: "error").toByteArray()) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun table(name: String): List<List<String>> {
        val f = File(data, name)
        if (!f.exists()) return emptyList()
        return f.readLines().drop(1).filter { it.isNotBlank() }.map { it.split('\t') }
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun reply(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    private fun json(ex: HttpExchange, value: Any) = reply(ex, 200, "application/json", value.toString().toByteArray())

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val q = query(ex)
        val authed = q["username"] == user && q["password"] == pass
        when {
            // The type parameter is not read: the playlist always has the extended attributes of
            // m3u_plus, and output only picks the extension in the stream URLs.
            path == "/get.php" -> if (authed) reply(ex, 200, "audio/x-mpegurl", m3u(q["output"] ?: "ts").toByteArray()) else reply(ex, 401, "text/plain", ByteArray(0))
            path == "/player_api.php" -> if (authed) api(ex, q) else json(ex, JSONObject().put("user_info", JSONObject().put("auth", 0)))
            path == "/xmltv.php" -> if (authed) reply(ex, 200, "application/xml", xmltv().toByteArray()) else reply(ex, 401, "text/plain", ByteArray(0))
            // The same guide as a compressed file, as providers offer it beside xmltv.php.
            path == "/epg.xml.gz" -> if (authed) {
                reply(ex, 200, "application/gzip", ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(xmltv().toByteArray()) } }.toByteArray())
            } else reply(ex, 401, "text/plain", ByteArray(0))
            // A plain playlist file of the data folder, as providers also hand out M3U links.
            path.endsWith(".m3u") && File(data, path).isFile -> reply(ex, 200, "audio/x-mpegurl", File(data, path).readBytes())
            // The timeshift start and duration are not read, so every archive request gets the
            // same short clip rather than the recorded programme.
            path == "/streaming/timeshift.php" -> stream(ex, q["username"], q["password"], "timeshift", q["stream"].orEmpty())
            else -> {
                // /live|movie|series/<user>/<pass>/<id>.<ext>, /timeshift/<user>/<pass>/<dur>/<start>/<id>.ts
                val parts = path.trim('/').split('/')
                when {
                    // The extension after the id is dropped and the answer is always MPEG-TS, even
                    // for a movie asked for as .mp4 or .mkv.
                    parts.size == 4 && parts[0] in setOf("live", "movie", "series") ->
                        stream(ex, parts[1], parts[2], parts[0], parts[3].substringBefore('.'))
                    parts.size == 6 && parts[0] == "timeshift" -> stream(ex, parts[1], parts[2], "timeshift", parts[5].substringBefore('.'))
                    parts.size == 2 && parts[0] == "poster" -> reply(ex, 200, "image/png", Png.solid(parts[1].hashCode()))
                    else -> reply(ex, 404, "text/plain", ByteArray(0))
                }
            }
        }
    }

    private fun liveRows() = table("live_streams.tsv")   // stream_id num name category_id epg_channel_id tv_archive tv_archive_duration fails
    private fun vodRows() = table("vod_streams.tsv")     // stream_id name category_id added rating ext plot genre cast duration trailer
    private fun seriesRows() = table("series.tsv")       // series_id name category_id last_modified rating plot genre cast
    private fun episodeRows() = table("episodes.tsv")    // series_id season episode_num id title ext duration plot
    private fun categories(name: String) = table(name).associate { it[0] to it[1] }

    private fun stream(ex: HttpExchange, u: String?, p: String?, kind: String, id: String) {
        if (u != user || p != pass) return reply(ex, 401, "text/plain", ByteArray(0))
        val live = liveRows().firstOrNull { it[0] == id }
        val found = when (kind) {
            "live" -> live != null && live[7] != "1"
            "timeshift" -> live != null && live[5] == "1"
            "movie" -> vodRows().any { it[0] == id }
            else -> episodeRows().any { it[3] == id }
        }
        if (!found) return reply(ex, if (live != null) 503 else 404, "text/plain", ByteArray(0))
        reply(ex, 200, "video/mp2t", TinyTs.clip())
    }

    private fun m3u(output: String): String {
        val cats = categories("live_categories.tsv")
        val sb = StringBuilder("#EXTM3U url-tvg=\"$base/xmltv.php?username=$user&password=$pass\"\n")
        for (r in liveRows()) {
            val catchup = if (r[5] == "1") " catchup=\"default\" catchup-days=\"${r[6]}\"" else ""
            // tvg-logo stays empty here, as does stream_icon for live streams, though real panels
            // fill both with channel icons.
            sb.append("#EXTINF:-1 tvg-id=\"${r[4]}\" tvg-name=\"${r[2]}\" tvg-logo=\"\" group-title=\"${cats[r[3]].orEmpty()}\"$catchup,${r[2]}\n")
            sb.append("$base/live/$user/$pass/${r[0]}.$output\n")
        }
        val vodCats = categories("vod_categories.tsv")
        for (r in vodRows()) {
            sb.append("#EXTINF:-1 tvg-id=\"\" tvg-name=\"${r[1]}\" tvg-logo=\"\" group-title=\"${vodCats[r[2]].orEmpty()}\",${r[1]}\n")
            sb.append("$base/movie/$user/$pass/${r[0]}.${r[5]}\n")
        }
        val seriesCats = categories("series_categories.tsv")
        val seriesById = seriesRows().associateBy { it[0] }
        for (e in episodeRows()) {
            val s = seriesById[e[0]] ?: continue
            val name = "${s[1]} S%02dE%02d".format(e[1].toInt(), e[2].toInt())
            sb.append("#EXTINF:-1 tvg-id=\"\" tvg-name=\"$name\" tvg-logo=\"\" group-title=\"${seriesCats[s[2]].orEmpty()}\",$name\n")
            sb.append("$base/series/$user/$pass/${e[3]}.${e[5]}\n")
        }
        return sb.toString()
    }

    private fun api(ex: HttpExchange, q: Map<String, String>) {
        fun cats(name: String) = JSONArray(table(name).map { JSONObject().put("category_id", it[0]).put("category_name", it[1]).put("parent_id", 0) })
        // An unknown or missing action gives an empty JSON array, including the bare login call,
        // which real Xtream panels answer with user_info and server_info.
        when (q["action"]) {
            "get_live_categories" -> json(ex, cats("live_categories.tsv"))
            "get_vod_categories" -> json(ex, cats("vod_categories.tsv"))
            "get_series_categories" -> json(ex, cats("series_categories.tsv"))
            "get_live_streams" -> json(ex, JSONArray(liveRows().map {
                JSONObject().put("num", it[1].toInt()).put("name", it[2]).put("stream_type", "live").put("stream_id", it[0].toInt())
                    .put("stream_icon", "").put("epg_channel_id", it[4]).put("category_id", it[3])
                    .put("tv_archive", it[5].toInt()).put("tv_archive_duration", it[6].toInt())
            }))
            "get_vod_streams" -> json(ex, JSONArray(vodRows().mapIndexed { i, it ->
                JSONObject().put("num", i + 1).put("name", it[1]).put("stream_type", "movie").put("stream_id", it[0].toInt())
                    .put("stream_icon", "$base/poster/${it[0]}.png").put("rating", it[4]).put("added", it[3]).put("category_id", it[2]).put("container_extension", it[5])
            }))
            "get_series" -> json(ex, JSONArray(seriesRows().mapIndexed { i, it ->
                JSONObject().put("num", i + 1).put("name", it[1]).put("series_id", it[0].toInt()).put("cover", "$base/poster/${it[0]}.png").put("plot", it[5])
                    .put("genre", it[6]).put("cast", it[7]).put("rating", it[4]).put("last_modified", it[3]).put("category_id", it[2])
            }))
            "get_vod_info" -> {
                val r = vodRows().firstOrNull { it[0] == q["vod_id"] } ?: return json(ex, JSONObject().put("info", JSONArray()))
                json(ex, JSONObject()
                    .put("info", JSONObject().put("name", r[1]).put("plot", r[6]).put("genre", r[7]).put("cast", r[8])
                        .put("duration", r[9]).put("rating", r[4]).put("youtube_trailer", r[10]))
                    .put("movie_data", JSONObject().put("stream_id", r[0].toInt()).put("name", r[1]).put("container_extension", r[5])))
            }
            "get_series_info" -> {
                val s = seriesRows().firstOrNull { it[0] == q["series_id"] } ?: return json(ex, JSONObject().put("info", JSONArray()))
                val episodes = JSONObject()
                episodeRows().filter { it[0] == s[0] }.groupBy { it[1] }.forEach { (season, eps) ->
                    episodes.put(season, JSONArray(eps.map {
                        JSONObject().put("id", it[3]).put("episode_num", it[2].toInt()).put("title", it[4]).put("container_extension", it[5])
                            .put("season", season.toInt()).put("info", JSONObject().put("duration", it[6]).put("plot", it[7]).put("movie_image", ""))
                    }))
                }
                json(ex, JSONObject().put("info", JSONObject().put("name", s[1]).put("plot", s[5]).put("genre", s[6]).put("cast", s[7]).put("rating", s[4]))
                    .put("episodes", episodes))
            }
            else -> json(ex, JSONArray())
        }
    }

    /** XMLTV of the programmes; times are minutes from now, so there is always a past and a current one. */
    private fun xmltv(): String {
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Programme times move with the clock: each request recomputes them from the current
        // minute, so two fetches a minute apart differ, unlike a provider's fixed schedule.
        val now = System.currentTimeMillis() / 60_000L * 60_000L
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
        for (c in table("epg_channels.tsv")) {   // id display-name...
            sb.append("  <channel id=\"${esc(c[0])}\">")
            c.drop(1).forEach { sb.append("<display-name>${esc(it)}</display-name>") }
            sb.append("</channel>\n")
        }
        for (p in table("programmes.tsv")) {     // channel start_min duration_min title desc
            val start = now + p[1].toLong() * 60_000L
            val stop = start + p[2].toLong() * 60_000L
            sb.append("  <programme start=\"${fmt.format(start)}\" stop=\"${fmt.format(stop)}\" channel=\"${esc(p[0])}\">")
            sb.append("<title>${esc(p[3])}</title><desc>${esc(p.getOrElse(4) { "" })}</desc></programme>\n")
        }
        return sb.append("</tv>\n").toString()
    }
}

/** The stand-ins' request log: each request as "METHOD path?query", kept and written to a file. */
class RequestLog(private val file: File? = null) {
    val lines: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    fun add(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty()
        val line = "${ex.requestMethod} $host${ex.requestURI}"
        lines += line
        file?.let { it.parentFile?.mkdirs(); it.appendText(line + "\n") }
    }
}
