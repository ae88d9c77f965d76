package pro.teldalio.android.ui

/**
 * Maps a grid index to the content type of the item at that index.
 */
internal class EmojiGridContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    /**
     * Items with equal content types can reuse each other's compositions.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
