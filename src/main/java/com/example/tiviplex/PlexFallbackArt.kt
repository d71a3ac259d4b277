package com.example.tiviplex

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Replacement art for Plex items, served from plex.tv's metadata provider.
 *
 * The hop: the owned server's *local* metadata endpoint
 * (`<server>/library/metadata/<ratingKey>`, authed by the server token)
 * gives the item's Guid, `plex://movie/<hex>`; the `<hex>` is the
 * metadata-provider id, which `metadata.provider.plex.tv` answers with the
 * item's image `thumb`. Results (including misses) are cached per ratingKey.
 */
object PlexFallbackArt {
    /** HTTP client used for the lookups; while null no lookup is made. */
    @Volatile var client: OkHttpClient? = null
    @Volatile var clientId: String = "TiviPlex"

    private val cache = ConcurrentHashMap<String, String>() // ratingKey → art url ("" = none found)
    /**
     * At most four lookups fetch at once; further callers suspend until a permit frees.
     */
    private val gate = Semaphore(4)

    suspend fun lookup(ratingKey: String, serverUrl: String, token: String): String? {
        // An empty entry is a cached miss and yields null without any request.
        cache[ratingKey]?.let { return it.ifEmpty { null } }
        val http = client ?: return null
        gate.acquire()
        try {
            // Checked again after the permit: another caller may have filled this key while this
            // one waited, so the request is not repeated.
            cache[ratingKey]?.let { return it.ifEmpty { null } }
            return withContext(Dispatchers.IO) {
                runCatching {
                    // Trailing slash removed so the joined path has no double slash.
                    val base = serverUrl.trim().removeSuffix("/")
                    val tok = token.trim()

                    // 1. Local item metadata → Guid (plex://movie/<hex>)
                    val localBody = http.newCall(
                        Request.Builder()
                            .url("$base/library/metadata/$ratingKey?X-Plex-Token=$tok")
                            .header("Accept", "application/json")
                            .build()
                    ).execute().use { it.body?.string() }
                    // Only lowercase hex ids match; a missing or unmatched guid is cached as a
                    // miss.
                    val hex = Regex("""\"guid\"\s*:\s*\"plex://[a-z]+/([0-9a-f]+)\"""")
                        .find(localBody.orEmpty())?.groupValues?.get(1)
                        ?: run { cache[ratingKey] = ""; return@runCatching null }

                    // 2. Provider metadata → its image (poster for movies,
                    //    episode still for shows)
                    // Interceptors are dropped so the provider request goes
                    // out directly.
                    val provBody = http.newBuilder().apply { interceptors().clear() }.build()
                        .newCall(
                            Request.Builder()
                                .url("https://metadata.provider.plex.tv/library/metadata/$hex")
                                .header("Accept", "application/json")
                                .header("X-Plex-Token", tok)
                                .header("X-Plex-Client-Identifier", clientId)
                                .header("X-Plex-Product", "TiviPlex")
                                .build()
                        ).execute().use { it.body?.string() }
                    val thumb = Regex("""\"thumb\"\s*:\s*\"([^\"]+)\"""")
                        .find(provBody.orEmpty())?.groupValues?.get(1)
                    val url = when {
                        thumb == null -> null
                        thumb.startsWith("http") -> thumb
                        else -> "https://metadata.provider.plex.tv$thumb?X-Plex-Token=$tok"
                    }
                    // Misses are stored as empty; a thrown failure skips this line, so that key is
                    // retried on the next call.
                    cache[ratingKey] = url ?: ""
                    url
                }.getOrNull()
            }
        } finally { gate.release() }
    }
}
