/*
 * Places hi-res flagged candidates before the rest; equal flags compare as zero.
 */
package com.velsavan.music.zenmusic.addon

class ResolveFromAddonHiResComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as TidalCandidateItem).isHiResFlagged, (a as TidalCandidateItem).isHiResFlagged)
}
