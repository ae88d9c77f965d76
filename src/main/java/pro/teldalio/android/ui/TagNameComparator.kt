/*
 * Orders tags by name ignoring case; lowercasing with the root locale keeps the order independent
 * of device language.
 */
package pro.teldalio.android.ui

import java.util.Comparator
import java.util.Locale
import pro.teldalio.android.data.Tag

class TagNameComparator<T> : Comparator<Tag> {
    override fun compare(a: Tag, b: Tag): Int = compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
}
