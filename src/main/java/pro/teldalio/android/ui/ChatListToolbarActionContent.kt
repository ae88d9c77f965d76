/*
 * Draws a toolbar action icon centred in its box, with a small accent dot in the top-end corner
 * while a selection is active.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun ChatListToolbarActionContent(
    icon: Int,
    label: String,
    iconSize: Dp,
    hasSelection: Boolean,
    palette: Palette,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The label doubles as the icon's content description for accessibility.
        Icon(painter = painterResource(icon), contentDescription = label, modifier = Modifier.size(iconSize))
        if (hasSelection) {
            // The 5 dp dot is inset 6 dp from the corner and tagged so tests can check whether the
            // filter indicator is shown.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(5.dp)
                    .background(palette.accent, CircleShape)
                    .testTag("chatList.filterIndicator")
            )
        }
    }
}
