/*
 * Maps a list index to the content type of the tag at that index.
 */
package pro.teldalio.android.ui

import pro.teldalio.android.data.Tag

internal class TagsSheetItemContentTypeAdapter(
    private val contentType: (Any) -> Any?,
    private val items: List<Tag>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
