/*
 * Maps the id of each live stream that offers a catch-up archive to its number of archive days,
 * read from the live streams JSON array.
 */
package com.example.tiviplex

fun fetchXtreamLiveArchiveMap(m3uUrl: String): Map<String, Int> {
    val result = HashMap<String, Int>()
    try {
        val json = MediaRepository.liveStreamsJson(m3uUrl) ?: return emptyMap()
        for (i in 0 until json.length()) {
            val obj = json.optJSONObject(i) ?: continue
            val archiveDuration = obj.optInt("tv_archive_duration", 0)
            val archiveFlag = obj.optInt("tv_archive", 0)
            // For example, flag 1 with duration 0 gives 1 day, and flag 0 with duration 3 gives 3
            // days.
            val hasArchive = archiveFlag == 1 || archiveDuration > 0
            if (hasArchive) {
                val streamId = obj.optString("stream_id", "")
                // Archive without a known duration counts as one day
                val days = archiveDuration.takeIf { it > 0 } ?: 1
                if (streamId.isNotEmpty()) result[streamId] = days
            }
        }
    } catch (_: Exception) {
    }
    // After an exception, the entries collected before it are still returned.
    return result
}
