/*
 * Places hi-res flagged candidates before the rest; equal flags compare as zero.
 */
package com.velsavan.music.zenmusic.addon

internal class ResolveFromAddonHiResComparator : Comparator<TidalCandidateItem> {
    override fun compare(a: TidalCandidateItem, b: TidalCandidateItem): Int = compareValues(b.isHiResFlagged, a.isHiResFlagged)
}
