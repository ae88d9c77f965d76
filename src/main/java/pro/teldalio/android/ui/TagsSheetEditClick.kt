/*
 * A click callback object that opens the tag editor by writing its tag into the shared editor
 * state.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import pro.teldalio.android.data.Tag

/** Opens the tag editor on [tag]. */
internal class TagsSheetEditClick(
    private val tag: Tag,
    private val editor: MutableState<Tag?>,
) : () -> Unit {
    override fun invoke() {
        editor.value = tag
    }
}
