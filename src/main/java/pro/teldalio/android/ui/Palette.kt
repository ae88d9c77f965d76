package pro.teldalio.android.ui

import androidx.compose.ui.graphics.Color

/**
 * Colors and appearance settings of the active theme.
 */
data class Palette(
    val dark: Boolean,
    val background: Color,
    val grouped: Color,
    val card: Color,
    val surface: Color,
    val input: Color,
    val incoming: Color,
    val outgoing: Color,
    val text: Color,
    val secondary: Color,
    val separator: Color,
    val night: Boolean = false,
    val wallpaper: Int = 0,
    val primary: Color = Accent,
    val accentPreset: AccentPreset = AccentPreset.BLUE,
    val wallpaperMode: WallpaperMode = WallpaperMode.COLOR,
    val colorPair: ThemeColorPair = ThemeColorPair.BLUE,
)
