package pro.teldalio.android.ui

import androidx.compose.runtime.MutableState
import pro.teldalio.android.data.Tag

/** Adds [tag] to the selected ids when checked and removes it when unchecked. */
internal class TagsSheetToggle(
    private val tag: Tag,
    private val ids: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        ids.value = if (checked) ids.value + tag.id else ids.value - tag.id
    }
}
