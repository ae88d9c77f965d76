package pro.teldalio.android.ui

/**
 * Default content type for grid items: none, whatever the item.
 */
internal object EmojiGridDefaultKey : (Any?) -> Any? {
    /**
     * A null content type puts every item in one shared reuse pool.
     */
    override fun invoke(item: Any?): Any? = null
}
