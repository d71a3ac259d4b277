// Stand-ins for the fixed hosts the app names, on one HTTPS listener at 127.0.0.1:443 that tells
// them apart by the Host header: plex.tv (PIN sign-in and the server list), metadata.provider.plex.tv
// (replacement art), license.example (the licence server, which always refuses) and www.youtube.com
// (the trailer search page). The JVM resolves these names to 127.0.0.1 through -Djdk.net.hosts.file
// and trusts the key made at build time through -Djavax.net.ssl.trustStore (see pom.xml).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class HttpsHosts(
    private val data: File,
    /** The Plex server stand-in that plex.tv lists and whose token a linked PIN gets. */
    private val plex: PlexStandIn,
    private val log: RequestLog = RequestLog(),
    keyStore: File = File(System.getProperty("stubs.keystore", "target/tls/server.p12")),
    port: Int = 443,
) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    private class Pin(val id: Int, val code: String, var token: String? = null)
    private val pins = ConcurrentHashMap<Int, Pin>()
    private val nextPin = AtomicInteger(4711)

    init {
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStore).use { load(it, "changeit".toCharArray()) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, "changeit".toCharArray()) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { ex ->
            log.add(ex)
            try { route(ex) } catch (e: Exception) { send(ex, 500, JSONObject().put("error", e.message ?: "error")) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    /** What a user does at plex.tv/link: the PIN with this code gets the Plex server's token. */
    fun link(code: String): Boolean {
        val pin = pins.values.firstOrNull { it.code.equals(code, ignoreCase = true) } ?: return false
        pin.token = plex.token
        return true
    }

    /** The code of the newest PIN, which the app shows while it polls. */
    fun newestPinCode(): String? = pins.values.maxByOrNull { it.id }?.code

    private fun send(ex: HttpExchange, code: Int, body: Any, type: String = "application/json") {
        val bytes = when (body) { is ByteArray -> body; else -> body.toString().replace("\\/", "/").toByteArray() }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun route(ex: HttpExchange) {
        ex.requestBody.readBytes()
        when (ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')) {
            "plex.tv" -> plexTv(ex)
            "metadata.provider.plex.tv" -> provider(ex)
            "license.example" -> license(ex)
            "www.youtube.com" -> youtube(ex)
            else -> send(ex, 404, JSONObject().put("error", "unknown host"))
        }
    }

    private fun pinJson(p: Pin) = JSONObject().put("id", p.id).put("code", p.code).put("authToken", p.token ?: JSONObject.NULL)

    private fun plexTv(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path == "/api/v2/pins" && ex.requestMethod == "POST" -> {
                val id = nextPin.getAndIncrement()
                val code = (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[(id * 7919 + it * 104729) % 32] }.joinToString("")
                val pin = Pin(id, code)
                pins[id] = pin
                send(ex, 201, pinJson(pin))
            }
            path.startsWith("/api/v2/pins/") -> {
                val pin = pins[path.substringAfterLast('/').toIntOrNull()] ?: return send(ex, 404, JSONObject().put("error", "Not Found"))
                send(ex, 200, pinJson(pin))
            }
            path == "/api/v2/resources" -> {
                if (ex.requestHeaders.getFirst("X-Plex-Token") != plex.token) return send(ex, 401, JSONObject().put("error", "Unauthorized"))
                // The server's connections (uri, local, relay): data/plex-connections.tsv if there is one, else the Plex stand-in as a local one.
                val listed = File(data, "plex-connections.tsv").takeIf { it.exists() }?.readLines()?.drop(1)?.map { it.split('\t') }
                    ?: listOf(listOf(plex.base, "true", "false"))
                send(ex, 200, JSONArray().put(JSONObject().put("name", "Stand-in Plex").put("provides", "server").put("owned", true)
                    .put("connections", JSONArray(listed.map { JSONObject().put("uri", it[0]).put("local", it[1].toBoolean()).put("relay", it[2].toBoolean()) }))))
            }
            else -> send(ex, 404, JSONObject().put("error", "Not Found"))
        }
    }

    /** Art for the items of data/plex/items.tsv, looked up by their guid. */
    private fun provider(ex: HttpExchange) {
        val parts = ex.requestURI.path.trim('/').split('/')
        val guid = parts.last().removeSuffix(".png")
        val item = File(data, "plex/items.tsv").readLines().drop(1).map { it.split('\t') }   // ... type(2) ... guid(15)
            .firstOrNull { it.size > 15 && it[15] == guid }
        when {
            item == null -> send(ex, 404, JSONObject().put("error", "Not Found"))
            parts.size == 3 && parts[0] == "library" && parts[1] == "metadata" ->
                send(ex, 200, JSONObject().put("MediaContainer", JSONObject().put("Metadata", JSONArray().put(
                    JSONObject().put("guid", "plex://${item[2]}/$guid").put("thumb", "/art/$guid.png")))))
            parts.size == 2 && parts[0] == "art" -> send(ex, 200, Png.solid(guid.hashCode()), "image/png")
            else -> send(ex, 404, JSONObject().put("error", "Not Found"))
        }
    }

    /** The licence server refuses every request, with the status codes and texts the app reads. */
    private fun license(ex: HttpExchange) = when (ex.requestURI.path) {
        "/api/activate" -> send(ex, 403, JSONObject().put("error", "Dieser Lizenzschlüssel ist ungültig."))
        "/api/deactivate" -> send(ex, 403, JSONObject().put("error", "Für dieses Gerät ist keine Lizenz aktiviert."))
        "/api/renew" -> send(ex, 403, JSONObject().put("valid", false).put("error", "Lizenz nicht gültig."))
        "/api/device/start" -> send(ex, 403, JSONObject().put("error", "Geräteverknüpfung ist derzeit nicht möglich."))
        "/api/device/poll" -> send(ex, 404, JSONObject().put("error", "Code unbekannt oder abgelaufen."))
        else -> send(ex, 404, JSONObject().put("error", "Not Found"))
    }

    /** The results page: the videoId of the first title in data/youtube.tsv that the query names. */
    private fun youtube(ex: HttpExchange) {
        if (ex.requestURI.path != "/results") return send(ex, 404, ByteArray(0), "text/html")
        val q = query(ex)["search_query"].orEmpty().lowercase()
        val hit = File(data, "youtube.tsv").readLines().drop(1).map { it.split('\t') }
            .firstOrNull { it.size >= 2 && q.contains(it[0].lowercase()) }
        val items = if (hit != null) "{\"videoRenderer\":{\"videoId\":\"${hit[1]}\",\"title\":{\"runs\":[{\"text\":\"${hit[0]} Trailer Deutsch\"}]}}}" else ""
        send(ex, 200, "<html><body><script>var ytInitialData = {\"contents\":[$items]};</script></body></html>".toByteArray(), "text/html; charset=utf-8")
    }
}
