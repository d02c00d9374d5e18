/*
 * Sorts Pair elements by their second component, largest first, with null seconds placed last.
 */
package com.velsavan.music.zenmusic.addon

class ResolveFromAddonPairSecondComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as Pair<*, *>).second as Comparable<Any?>?, (a as Pair<*, *>).second as Comparable<Any?>?)
}
