/*
 * Sorts Pair elements by their second component, largest first, with null seconds placed last.
 */
package com.velsavan.music.zenmusic.addon

class ResolveFromAddonPairSecondComparator<S : Comparable<S>> : Comparator<Pair<*, S?>> {
    override fun compare(a: Pair<*, S?>, b: Pair<*, S?>): Int = compareValues(b.second, a.second)
}
