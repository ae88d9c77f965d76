/*
 * Maps a list index to the key of the room stored at that index.
 */
package pro.teldalio.android.ui

import pro.teldalio.android.data.Room

internal class ArchiveItemKeyLookup(
    private val key: (Room) -> Any,
    private val items: List<Room>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
