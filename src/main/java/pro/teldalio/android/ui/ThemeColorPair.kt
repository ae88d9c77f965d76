package pro.teldalio.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * A colour scheme for one theme and wallpaper: [accent] tints the wallpaper and controls, [tone]
 * fills the outgoing bubbles. The single-colour pairs share their key with their [AccentPreset].
 */
enum class ThemeColorPair(
    val key: String,
    val title: String,
    val accent: AccentPreset,
    private val tone: AccentPreset = accent,
) {
    BLUE("blue", "Синий", AccentPreset.BLUE),
    TEAL("teal", "Бирюзовый", AccentPreset.TEAL),
    TEAL_SAND("teal_sand", "Бирюза и песок", AccentPreset.TEAL, AccentPreset.AMBER),
    EMERALD("emerald", "Изумрудный", AccentPreset.EMERALD),
    VIOLET("violet", "Фиолетовый", AccentPreset.VIOLET),
    VIOLET_PEACH("violet_peach", "Фиолетовый и персик", AccentPreset.VIOLET, AccentPreset.CORAL),
    ROSE("rose", "Розовый", AccentPreset.ROSE),
    ROSE_MINT("rose_mint", "Роза и мята", AccentPreset.ROSE, AccentPreset.EMERALD),
    CORAL("coral", "Коралловый", AccentPreset.CORAL),
    COBALT("cobalt", "Насыщенный синий", AccentPreset.COBALT),
    BLUE_ROSE("blue_rose", "Синий и роза", AccentPreset.BLUE, AccentPreset.ROSE),
    AMBER("amber", "Янтарный", AccentPreset.AMBER);

    /** The outgoing bubble fill under the theme key ("light", "dark" or "night"). */
    fun outgoing(theme: String): Color = when (theme) {
        "night" -> lerp(Color(0xFF171717), tone.dark, 0.42f)
        "dark" -> lerp(Color(0xFF1C1C1C), tone.dark, 0.5f)
        else -> lerp(Color.White, tone.light, 0.2f)
    }

    /** The wallpaper half of this pair's swatch, drawn over [palette]'s background. */
    fun wallpaperSwatch(palette: Palette): Color =
        if (palette.monochrome) palette.background else lerp(palette.background, accent.color(palette.dark), 0.3f)

    companion object {
        /** Looks a pair up by [key]; null for an unknown or missing key. */
        fun from(key: String?): ThemeColorPair? = entries.firstOrNull { it.key == key }

        /** The stored pair under "theme:wallpaper", or the default when none or an unknown one is stored. */
        fun resolve(theme: String, wallpaper: Int, pairs: Map<String, String>): ThemeColorPair =
            from(pairs["$theme:$wallpaper"]) ?: defaultFor(theme, wallpaper)

        /** The pair each wallpaper starts with. */
        fun defaultFor(theme: String, wallpaper: Int): ThemeColorPair = when (wallpaper) {
            1 -> TEAL
            2 -> VIOLET
            3 -> AMBER
            else -> BLUE
        }

        /** The wallpaper a theme shows before one is chosen. */
        fun defaultWallpaper(theme: String): Int = 0
    }
}
