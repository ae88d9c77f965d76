/*
 * Resolves a tag colour string to a Compose Color through TagColors.displayHex for the current
 * theme, falling back to the palette accent if parsing throws.
 */
package pro.teldalio.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import pro.teldalio.android.data.TagColors

@Composable
fun tagTint(color: String): Color {
  val palette = LocalPalette.current
  return runCatching { Color(android.graphics.Color.parseColor(TagColors.displayHex(color, palette.themeKey))) }
    .getOrDefault(palette.accent)
}
