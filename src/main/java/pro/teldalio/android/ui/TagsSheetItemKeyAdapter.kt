/*
 * Maps a list index to the key computed for the tag at that index.
 */
package pro.teldalio.android.ui

import pro.teldalio.android.data.Tag

internal class TagsSheetItemKeyAdapter(
    private val key: (Any) -> Any?,
    private val items: List<Tag>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
