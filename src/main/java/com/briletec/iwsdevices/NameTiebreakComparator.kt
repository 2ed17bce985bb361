/*
 * Orders destinations by a supplied comparator and falls back to a lowercase name comparison in
 * the default locale on ties.
 */
package com.briletec.iwsdevices

import java.util.Locale

internal class NameTiebreakComparator(private val primary: Comparator<MainActivity.Destination>) : Comparator<MainActivity.Destination> {
    override fun compare(a: MainActivity.Destination, b: MainActivity.Destination): Int = primary.compare(a, b).takeIf { it != 0 } ?: compareValues(a.name.lowercase(Locale.getDefault()), b.name.lowercase(Locale.getDefault()))
}
