/*
 * Keeps the addon credentials that Dart last pushed and finds a track's stream on the addon
 * backend. resolveFromAddon searches the backend, turns each result into a TidalCandidateItem,
 * drops those whose artist or duration does not fit, scores and orders the rest, and returns the
 * first stream URL that is not excluded, with the quality the backend gave.
 */
package com.velsavan.music.zenmusic.addon

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.math.abs

class LosslessMusicApi {

    /** Where the backend is, and whether it is an addon's. */
    data class Credentials(val baseUrl: String, val isAddon: Boolean)

    @Volatile private var credentials: Credentials? = null

    /** The credentials Dart last pushed; null before the first push. */
    fun getCredentials(): Credentials? = credentials

    /** Keeps [creds] for the lookups that follow. */
    fun setCredentials(creds: Credentials) {
        credentials = creds
    }

    /**
     * Searches [baseUrl] for the track and returns Pair(stream URL, quality) of the best candidate
     * whose URL is not in [excludedUrls]; null when nothing fits or the backend fails.
     * [preferredQuality] 0 to 3 names LOW, HIGH, LOSSLESS and HI_RES_LOSSLESS.
     */
    internal fun resolveFromAddon(
        title: String,
        artist: String,
        expectedDurationSeconds: Int?,
        expectedAlbum: String?,
        preferredQuality: Int,
        baseUrl: String,
        excludedUrls: Set<String>,
        isDownload: Boolean
    ): Pair<String, String>? = try {
        val base = baseUrl.trimEnd('/')
        val quality = QUALITIES[preferredQuality.coerceIn(0, QUALITIES.size - 1)]
        val tracks = getJson("$base/search?q=" + URLEncoder.encode("$title $artist", "UTF-8")).getJSONArray("tracks")
        val candidates = (0 until tracks.length()).map { toCandidate(tracks.getJSONObject(it)) }
            .filter { artistMatches(it, artist) && (expectedDurationSeconds == null || abs(it.duration - expectedDurationSeconds) <= DURATION_TOLERANCE) }
        // Both sorts are stable: ordering by the hi-res flag first leaves hi-res candidates ahead
        // among equal scores.
        val hiResFirst = if (quality == "HI_RES_LOSSLESS") candidates.sortedWith(ResolveFromAddonHiResComparator()) else candidates
        hiResFirst.map { it to score(it, title, artist, expectedDurationSeconds, expectedAlbum) }
            .sortedWith(ResolveFromAddonPairSecondComparator())
            .firstNotNullOfOrNull { (candidate, _) -> streamOf(candidate, base, quality).takeUnless { it.first in excludedUrls } }
    } catch (e: Exception) {
        null
    }

    /** The candidate's own stream URL with its quality, else the one the backend gives at [quality]. */
    private fun streamOf(candidate: TidalCandidateItem, base: String, quality: String): Pair<String, String> {
        candidate.directStreamUrl?.let { return it to candidate.audioQuality }
        val json = getJson("$base/stream/" + URLEncoder.encode(candidate.rawAddonId, "UTF-8") + "?quality=$quality")
        return json.getString("url") to json.getString("quality")
    }

    private fun toCandidate(t: JSONObject) = TidalCandidateItem(
        id = t.optLong("id"),
        title = t.optString("title"),
        duration = t.optInt("duration"),
        performerName = t.optString("artist"),
        albumArtistName = t.optString("albumArtist"),
        albumTitle = t.optString("album"),
        isAtmos = t.optBoolean("atmos"),
        isSpatial = t.optBoolean("spatial"),
        rawAddonId = t.optString("id"),
        audioQuality = t.optString("audioQuality"),
        bitDepth = if (t.isNull("bitDepth")) null else t.optInt("bitDepth"),
        directStreamUrl = if (t.isNull("streamUrl")) null else t.optString("streamUrl")
    )

    /** True when the track or album artist and [artist] contain one another, case and marks aside. */
    private fun artistMatches(candidate: TidalCandidateItem, artist: String): Boolean {
        val wanted = normalize(artist)
        return listOf(candidate.performerName, candidate.albumArtistName).map(::normalize)
            .any { it.isNotEmpty() && (it.contains(wanted) || wanted.contains(it)) }
    }

    /**
     * Higher is better: an exact title beats a partial one, the exact artist beats a partial
     * match, a closer duration and the expected album add to it.
     */
    private fun score(candidate: TidalCandidateItem, title: String, artist: String, expectedDurationSeconds: Int?, expectedAlbum: String?): Int {
        val wantedTitle = normalize(title)
        val gotTitle = normalize(candidate.title)
        var score = when {
            gotTitle == wantedTitle -> 30
            gotTitle.contains(wantedTitle) || wantedTitle.contains(gotTitle) -> 15
            else -> 0
        }
        score += if (normalize(candidate.performerName) == normalize(artist)) 20 else 10
        if (expectedDurationSeconds != null) score += DURATION_TOLERANCE - abs(candidate.duration - expectedDurationSeconds)
        if (!expectedAlbum.isNullOrBlank() && normalize(candidate.albumTitle) == normalize(expectedAlbum)) score += 10
        return score
    }

    private fun normalize(s: String) = s.lowercase().replace(NOT_A_WORD, " ").trim()

    private fun getJson(url: String): JSONObject {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 8_000
        }
        return try {
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally {
            conn.disconnect()
        }
    }

    private companion object {
        val QUALITIES = listOf("LOW", "HIGH", "LOSSLESS", "HI_RES_LOSSLESS")
        /** How many seconds a candidate's duration may be off the expected one. */
        const val DURATION_TOLERANCE = 5
        /** Runs of anything but letters and digits, which normalize turns into one space. */
        val NOT_A_WORD = Regex("[^\\p{L}\\p{N}]+")
    }
}
