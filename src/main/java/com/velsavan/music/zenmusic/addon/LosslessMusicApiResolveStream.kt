/*
 * Acts as a gate in front of the addon lookup. Once the arguments and cached credentials pass, it
 * logs the request. It then delegates to resolveFromAddon with the credentials' base URL and
 * returns that call's pair unchanged, so the pair's meaning is defined there.
 */
package com.velsavan.music.zenmusic.addon

import android.util.Log

/**
 * Resolves a stream for a track through the configured addon backend.
 * Returns null when no quality is wanted, title or artist are blank, or
 * the credentials don't point at an addon.
 */
internal suspend fun LosslessMusicApi.resolveStreamViaAddon(
    preferredQuality: Int,
    title: String,
    artist: String,
    isDownload: Boolean,
    expectedDurationSeconds: Int?,
    expectedAlbum: String?,
    excludedUrls: Set<String>
): Pair<String, String>? {
    // -1 means no stream quality is wanted
    if (preferredQuality == -1 || title.isBlank() || artist.isBlank()) return null

    // Credentials are fetched only after the argument checks pass, so blank input skips this call.
    val cachedCreds = getCredentials()
    if (cachedCreds == null || cachedCreds.baseUrl.isBlank() || !cachedCreds.isAddon) return null

    Log.i("LosslessMusicApi", "resolveStream starting for '$title' by '$artist' via addon (preferredQuality=$preferredQuality, isDownload=$isDownload)")

    return resolveFromAddon(
        title,
        artist,
        expectedDurationSeconds,
        expectedAlbum,
        preferredQuality,
        cachedCreds.baseUrl,
        excludedUrls,
        isDownload
    )
}
