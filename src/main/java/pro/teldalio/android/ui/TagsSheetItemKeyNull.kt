/*
 * A function that ignores its argument and always returns null.
 */
package pro.teldalio.android.ui

internal object TagsSheetItemKeyNull : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
