/*
 * Layers a placeholder hint under a caller-supplied search field, showing the hint only while the
 * shared query text is empty.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

internal class ChatListSearchBox(
    private val palette: Palette,
    private val query: MutableState<String>
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        Box(Modifier, contentAlignment = Alignment.TopStart) {
            // Reading query.value during composition ties the hint to the shared state, so typing
            // the first character removes it.
            if (query.value.isEmpty()) Text(
                "Поиск чатов",
                color = palette.secondary,
                fontSize = 15.sp,
                maxLines = 1
            )
            // Placed after the hint so the field draws on top of it within the Box.
            inner()
        }
    }
}
