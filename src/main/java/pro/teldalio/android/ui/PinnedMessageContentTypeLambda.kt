/*
 * Maps an index to the content type that contentType returns for items[index].
 */
package pro.teldalio.android.ui

class PinnedMessageContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
