/*
 * Orders tags by name without regard to case, comparing lowercase forms.
 */
package pro.teldalio.android.data

import java.util.Comparator

internal class TeldalioViewModelSaveTagSortedBy : Comparator<Tag> {
    override fun compare(a: Tag, b: Tag) =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
