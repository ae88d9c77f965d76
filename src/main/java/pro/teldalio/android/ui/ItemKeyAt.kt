/*
 * Maps a list index to the key computed for the item at that index.
 */
package pro.teldalio.android.ui

class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
