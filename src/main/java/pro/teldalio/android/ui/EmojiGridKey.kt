package pro.teldalio.android.ui

/**
 * Maps a grid index to the key of the item at that index.
 */
internal class EmojiGridKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, and each key must be unique.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
