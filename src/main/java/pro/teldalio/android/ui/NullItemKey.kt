/*
 * Key function that ignores its argument and always returns null.
 */
package pro.teldalio.android.ui

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?) = null
}
