/*
 * Renders one emoji cell in the composer's lazy picker grid; the grid calls it with an index into
 * items. The cell shows that emoji and, on tap, runs an EmojiInsertAction built from the emoji,
 * the preferences, the insert callback and the recent and variants states it shares with the rest
 * of the picker.
 */
package pro.teldalio.android.ui

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.ComposerEmoji

/**
 * A single emoji cell of the composer's picker grid; tapping it inserts the emoji.
 */
internal class EmojiGridItemContent(
    private val items: List<String>,
    private val preferences: SharedPreferences,
    private val onInsert: (String) -> Unit,
    private val recent: MutableState<List<String>>,
    private val variants: MutableState<ComposerEmoji?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val emoji = items[index]
        // Only preferences, onInsert and emoji are keys, so the recent and variants states
        // captured here stay in the action until one of those keys changes.
        val action = remember(preferences, onInsert, emoji) {
            EmojiInsertAction(emoji, preferences, onInsert, recent, variants)
        }
        // Sizing to 48dp before clickable makes the whole square tappable, and wrapContentSize
        // then centres the glyph inside it.
        Text(
            text = emoji,
            modifier = Modifier
                .size(48.dp)
                .clickable(onClick = action)
                .wrapContentSize(Alignment.Center),
            fontSize = 28.sp,
        )
    }
}
