/*
 * Maps an index to the key computed from items[index]; an out-of-range index throws.
 */
package pro.teldalio.android.ui

class PinnedMessageKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
