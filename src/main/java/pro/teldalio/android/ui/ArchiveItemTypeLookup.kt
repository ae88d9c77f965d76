/*
 * Maps a list index to the content type of the room stored at that index.
 */
package pro.teldalio.android.ui

import pro.teldalio.android.data.Room

internal class ArchiveItemTypeLookup(
    private val contentType: (Room) -> Any?,
    private val items: List<Room>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
