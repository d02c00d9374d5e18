/*
 * Carries one track candidate's metadata and quality fields, and derives the hi-res flag that
 * ResolveFromAddonHiResComparator sorts on.
 */
package com.velsavan.music.zenmusic.addon

internal data class TidalCandidateItem(
    val id: Long,
    val title: String,
    val duration: Int = 0,
    val performerName: String = "",
    val albumArtistName: String = "",
    val albumTitle: String = "",
    val performers: String = "",
    val isAtmos: Boolean = false,
    val isSpatial: Boolean = false,
    val rawAddonId: String = "",
    val audioQuality: String = "",
    val bitDepth: Int? = null,
    val directStreamUrl: String? = null
) {
    /**
     * A null bitDepth counts as 0, so only the text can flag it then; the "24/" check is
     * case-sensitive, unlike the others.
     */
    val isHiResFlagged: Boolean
        get() = (bitDepth ?: 0) > 16 ||
            audioQuality.contains("HI_RES", ignoreCase = true) ||
            audioQuality.contains("HI-RES", ignoreCase = true) ||
            audioQuality.contains("24-BIT", ignoreCase = true) ||
            audioQuality.contains("24BIT", ignoreCase = true) ||
            audioQuality.contains("24/")
}
