/*
 * Builds the app's color palettes and its Material 3 theme. paletteFor picks one of three base
 * palettes by theme name. In mono mode it overrides the base with fixed neutral grays; otherwise
 * it mixes gray bases toward the accent of the resolved color pair. It always sets outgoing,
 * primary, wallpaper index, mode and pair last. TeldalioTheme turns a mode string and per-theme
 * choice maps into that palette, maps it onto a Material color scheme and sans-serif typography,
 * and provides it through LocalPalette along with a 320 ms long-press timeout. deliveryStatusInk
 * uses the contrast helpers to move a status color toward white or black until it reaches a 3:1
 * ratio.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

// Базовый акцент. Актуальный акцент/фон зависят от пресета цвета (AccentPreset) и темы → в [Palette.primary]/[Palette.outgoing].
val Accent: Color = Color(0xFF0077CC)

val BrandGreen: Color = Color(0xFF1BBB89)

/**
 * Base palette for "light" and for any theme name paletteFor does not recognise; it is also the
 * default of LocalPalette when no TeldalioTheme is above the reader.
 */
val lightPalette = Palette(
    dark = false,
    background = Color.White,
    grouped = Color(0xFFF2F2F7),
    card = Color.White,
    surface = Color.White,
    input = Color(0xFFF2F2F7),
    incoming = Color.White,
    outgoing = Color(0xFFDDF8D2),
    text = Color(0xFF101114),
    secondary = Color(0xFF85858A),
    separator = Color(0xFFE6E6E9),
)

/**
 * Base for "dark". In color mode paletteFor replaces background, grouped, card, surface, input and
 * incoming with accent-tinted grays, so only text, secondary and separator come through from here.
 */
val darkPalette = Palette(
    dark = true,
    background = Color(0xFF1A2836),
    grouped = Color(0xFF15212D),
    card = Color(0xFF243544),
    surface = Color(0xFF294152),
    input = Color(0xFF293C4D),
    incoming = Color(0xFF203140),
    outgoing = Color(0xFF426D8B),
    text = Color(0xFFF3F5F9),
    secondary = Color(0xFFA9BAC9),
    separator = Color(0xFF3A4451),
)

/**
 * Sets both dark and night, so getters that test only dark, such as control or audioControlInk,
 * treat night as a dark theme.
 */
val nightPalette = Palette(
    dark = true,
    background = Color(0xFF050609),
    grouped = Color(0xFF090B10),
    card = Color(0xFF181A23),
    surface = Color(0xFF242130),
    input = Color(0xFF20212B),
    incoming = Color(0xFF1C1C28),
    outgoing = Color(0xFF6652D9),
    text = Color(0xFFF3F2FA),
    secondary = Color(0xFFB7B4CA),
    separator = Color(0xFF2A2934),
    night = true,
)

/**
 * night is tested before dark because the night palette also has dark = true; in the other order
 * night would report "dark". paletteFor passes this key to pick the outgoing bubble color.
 */
val Palette.themeKey: String
    get() = if (night) "night" else if (dark) "dark" else "light"

/**
 * paletteFor resolves wallpaperMode to MONO by default only for wallpaper index 4, and never for
 * index 5.
 */
val Palette.monochrome: Boolean
    get() = wallpaperMode == WallpaperMode.MONO

/**
 * An opaque dim color chosen by two flags: monochrome picks the neutral gray set, color mode the
 * other set, and within each set night wins over dark.
 */
val Palette.contextDim: Color
    get() = Color(
        if (monochrome) {
            if (night) 0xFF030303 else if (dark) 0xFF111111 else 0xFF343434
        } else {
            if (night) 0xFF020207 else if (dark) 0xFF091622 else 0xFF344B52
        }
    )

/**
 * The same value as primary, which paletteFor sets to the resolved color pair's accent.
 */
val Palette.accent: Color
    get() = primary

// UI-контролы/чип поверх обоев: в тёмных темах — тёмная поверхность, в светлых — белая.
val Palette.control: Color
    get() = if (dark) Color(0xFF252529) else Color.White

// Иконки/текст на аудио-паузе: тёмный UI получает светлый контроль, светлый — тёмный.
val Palette.audioControlInk: Color
    get() = if (dark) Color(0xFFF4F4F4) else Color(0xFF171717)

// Нейтральные состояния тулбаров общих главных экранов.
val Palette.toolbarHover: Color
    get() = if (dark) Color(0xFF45464D) else Color(0xFFD7DADF)

/**
 * Each value is one step beyond toolbarHover: lighter in dark themes and darker in light ones.
 */
val Palette.toolbarPressed: Color
    get() = if (dark) Color(0xFF51525A) else Color(0xFFCCD1D8)

/// Зафиксированные элементы: в Mono — нейтральная поверхность, иначе слегка тонированная акцентом.
val Palette.pinned: Color
    get() = if (monochrome) Color(
        if (night) 0xFF101010 else if (dark) 0xFF242424 else 0xFFF7F7F7
    ) else ambientSurface(
        if (night) 0x0C0C0C else if (dark) 0x1E1E1E else 0xF8F8F8,
        accent,
        if (dark && !night) 0.12f else 0.04f
    )

/**
 * Converts an sRGB channel in 0..1 to linear light using the sRGB transfer curve; for example, 0.5
 * becomes ((0.5 + 0.055) / 1.055)^2.4 ≈ 0.214.
 */
private fun luminanceLinear(value: Float): Double {
    val v = value.toDouble()
    return if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
}

/**
 * Relative luminance from the linearised channels with the WCAG weights, so white gives 1.0 and
 * black 0.0; alpha is ignored.
 */
private fun luminance(color: Color): Double {
    return 0.2126 * luminanceLinear(color.red) +
        0.7152 * luminanceLinear(color.green) +
        0.0722 * luminanceLinear(color.blue)
}

/**
 * The WCAG contrast ratio, which ranges from 1 to 21 and does not depend on argument order; white
 * against black gives (1 + 0.05) / (0 + 0.05) = 21.
 */
fun statusContrast(foreground: Color, background: Color): Double {
    val fg = luminance(foreground)
    val bg = luminance(background)
    val lighter = max(fg, bg)
    val darker = min(fg, bg)
    return (lighter + 0.05) / (darker + 0.05)
}

/// Возвращает базовый статусный тон, если он проходит WCAG AA 3:1 на фоне,
/// иначе постепенно смещает его к более контрастному из белого/чёрного, пока не достигнет 3:1.
fun deliveryStatusInk(base: Color, background: Color): Color {
    // A tone that already passes is returned unchanged, including its alpha.
    if (statusContrast(base, background) >= 3.0) return base
    // The target is whichever of white or black contrasts more with the background; a tie goes to
    // white.
    val target = if (statusContrast(Color.White, background) >= statusContrast(Color.Black, background)) {
        Color.White
    } else {
        Color.Black
    }
    // Walks from base toward target in 2% steps and returns the first opaque candidate that
    // passes, so the tone moves as little as this step size allows; step 50 gives t = 1, the
    // target itself.
    for (step in 1..50) {
        val t = step * 0.02f
        val candidate = Color(
            red = base.red + (target.red - base.red) * t,
            green = base.green + (target.green - base.green) * t,
            blue = base.blue + (target.blue - base.blue) * t,
            alpha = 1f
        )
        if (statusContrast(candidate, background) >= 3.0) return candidate
    }
    // Reached only if no step passed the check.
    return target
}

// Смешивает базовый RGB-цвет (0xRRGGBB) с акцентом на долю amount, результат непрозрачный.
private fun ambientSurface(base: Int, accent: Color, amount: Float): Color {
    // Takes one 8-bit channel of base, scales the accent channel to 0..255, interpolates by
    // amount, rounds and clamps. For example, base 0x121212 gives 18; with an accent red of 1.0
    // and amount 0.12: 18 + (255 − 18) × 0.12 = 46.44, which rounds to 46.
    fun channel(shift: Int, value: Float): Long {
        val tone = ((base shr shift) and 0xFF).toFloat()
        val tint = 255f * value
        return ((tone + (tint - tone) * amount).roundToInt().coerceIn(0, 255)).toLong()
    }
    // Packs ARGB into a Long with alpha forced to 0xFF, so the result is opaque whatever the
    // accent's alpha.
    return Color(
        0xFF000000L or (channel(16, accent.red) shl 16) or
            (channel(8, accent.green) shl 8) or channel(0, accent.blue)
    )
}

private fun tintSurface(base: Color, accent: Color, amount: Float): Color =
    Color(
        red = base.red + (accent.red - base.red) * amount,
        green = base.green + (accent.green - base.green) * amount,
        blue = base.blue + (accent.blue - base.blue) * amount,
        alpha = 1f
    )

/** Палитра активной темы для выбранной обоины [index] (0..5). */
fun paletteFor(
    theme: String,
    index: Int,
    accentOverride: AccentPreset? = null,
    wallpaperMode: WallpaperMode? = null,
    colorPair: ThemeColorPair? = null,
): Palette {
    // Out-of-range indices are clamped, so −1 acts as 0 and 9 acts as 5.
    val idx = index.coerceIn(0, 5)
    val base = when (theme) {
        "night" -> nightPalette
        "dark" -> darkPalette
        else -> lightPalette
    }
    // Index 5 always forces COLOR and ignores the argument. Otherwise an explicit mode wins;
    // without one, index 4 defaults to MONO and every other index to COLOR.
    val effectiveWallpaperMode = if (idx == 5) WallpaperMode.COLOR else wallpaperMode ?: if (idx == 4) WallpaperMode.MONO else WallpaperMode.COLOR
    // Precedence is the explicit colorPair, then the accentOverride key through
    // ThemeColorPair.from, then the theme-and-index default when neither gives a pair.
    val effectiveColorPair = colorPair ?: accentOverride?.let { ThemeColorPair.from(it.key) }
        ?: ThemeColorPair.defaultFor(theme, idx)
    // The accent variant follows base.dark, so night and dark get the same variant. In color mode
    // this accent tints the gray bases below: 4% for night, 12% for dark, and 1.2% to 4% for
    // light, where incoming stays pure white.
    val accent = effectiveColorPair.accent.color(base.dark)
    // The light MONO variant keeps the base background, card, surface and incoming. It changes
    // only grouped and input.
    val themed = if (effectiveWallpaperMode == WallpaperMode.MONO) when (theme) {
        "night" -> base.copy(
            background = Color(0xFF050505), grouped = Color(0xFF080808),
            card = Color(0xFF181818), surface = Color(0xFF181818), input = Color(0xFF222222),
            incoming = Color(0xFF1C1C1C), text = Color(0xFFF4F4F4),
            secondary = Color(0xFFB6B6B6), separator = Color(0xFF2A2A2A)
        )
        "dark" -> base.copy(
            background = Color(0xFF1B1B1B), grouped = Color(0xFF161616),
            card = Color(0xFF282828), surface = Color(0xFF282828), input = Color(0xFF303030),
            incoming = Color(0xFF242424), text = Color(0xFFF3F3F3),
            secondary = Color(0xFFB6B6B6), separator = Color(0xFF383838)
        )
        else -> base.copy(
            grouped = Color(0xFFF2F2F2), input = Color(0xFFEEEEEE)
        )
    } else when (theme) {
        "night" -> base.copy(
            background = ambientSurface(0x000000, accent, 0.04f),
            grouped = ambientSurface(0x030303, accent, 0.04f),
            card = ambientSurface(0x141414, accent, 0.04f),
            surface = ambientSurface(0x141414, accent, 0.04f),
            input = ambientSurface(0x1C1C1C, accent, 0.04f),
            incoming = ambientSurface(0x171717, accent, 0.04f),
        )
        "dark" -> base.copy(
            background = ambientSurface(0x121212, accent, 0.12f),
            grouped = ambientSurface(0x0D0D0D, accent, 0.12f),
            card = ambientSurface(0x252525, accent, 0.12f),
            surface = ambientSurface(0x252525, accent, 0.12f),
            input = ambientSurface(0x2D2D2D, accent, 0.12f),
            incoming = ambientSurface(0x1C1C1C, accent, 0.12f),
        )
        else -> base.copy(
            background = ambientSurface(0xFFFFFF, accent, 0.04f),
            grouped = ambientSurface(0xF2F2F2, accent, 0.035f),
            card = ambientSurface(0xFFFFFF, accent, 0.012f),
            surface = ambientSurface(0xFFFFFF, accent, 0.012f),
            input = ambientSurface(0xEEEEEE, accent, 0.035f),
            incoming = Color.White,
        )
    }
    // outgoing is always replaced here, so the outgoing values in the base palettes never reach
    // the result. themed still carries the night and dark flags of base, so themeKey picks the
    // matching variant.
    return themed.copy(
        outgoing = effectiveColorPair.outgoing(themed.themeKey),
        wallpaper = idx,
        primary = accent,
        accentPreset = effectiveColorPair.accent,
        wallpaperMode = effectiveWallpaperMode,
        colorPair = effectiveColorPair,
    )
}

// ─── Тема Teldalio (Material 3) ────────────────────────────────

val LocalPalette: ProvidableCompositionLocal<Palette> = staticCompositionLocalOf { lightPalette }

/**
 * The palette is rebuilt on every recomposition from mode and the maps. wallpaperKeys and
 * colorPairs are consulted by theme name, and wallpaperModes by "theme:index". Any mode other than
 * "dark", "night" or "auto" renders light.
 */
@Composable
fun TeldalioTheme(
    mode: String,
    wallpaperKeys: Map<String, Int> = emptyMap(),
    monochrome: Map<String, String> = emptyMap(),
    wallpaperModes: Map<String, String> = emptyMap(),
    colorPairs: Map<String, String> = emptyMap(),
    content: @Composable () -> Unit,
) {
    // Only this flag chooses between the dark and light Material schemes, so night shares the dark
    // scheme and differs only through the palette.
    val dark = when (mode) {
        "dark",
        "night" -> true
        // "auto" — следуем системе, прочие режимы — светлая.
        "auto" -> isSystemInDarkTheme()
        else -> false
    }
    // Конкретный вариант темы: явный "night", иначе тёмная или светлая.
    val themeName = if (mode == "night") "night" else if (dark) "dark" else "light"
    // Выбранная галереей обоина активной темы; без выбора — тематический дефолт.
    val wp = (wallpaperKeys[themeName] ?: ThemeColorPair.defaultWallpaper(themeName)).coerceIn(0, 5)
    // Receives the clamped index and the raw colorPairs map; the pair it returns is passed
    // explicitly, so paletteFor's own default is bypassed whenever resolve supplies one.
    val colorPair = ThemeColorPair.resolve(themeName, wp, colorPairs)
    // The mode lookup key joins theme and index; for example, dark with wallpaper 4 reads
    // "dark:4". If WallpaperMode.from yields null, paletteFor falls back to its index-based
    // default.
    val p = paletteFor(themeName, wp, wallpaperMode = WallpaperMode.from(wallpaperModes["$themeName:$wp"]), colorPair = colorPair)

    // All three accent roles collapse onto the palette accent, with fixed near-black text on it;
    // containers are card mixed 20% toward the accent. In mono, surfaceTint equals card, so
    // elevation adds no color.
    val colorScheme = if (dark) {
        darkColorScheme(
            primary = p.accent,
            onPrimary = Color(0xFF101114),
            primaryContainer = lerp(p.card, p.accent, 0.2f),
            onPrimaryContainer = p.accent,
            secondary = p.accent,
            onSecondary = Color(0xFF101114),
            secondaryContainer = lerp(p.card, p.accent, 0.2f),
            onSecondaryContainer = p.accent,
            tertiary = p.accent,
            onTertiary = Color(0xFF101114),
            tertiaryContainer = lerp(p.card, p.accent, 0.2f),
            onTertiaryContainer = p.accent,
            background = p.background,
            onBackground = p.text,
            surface = p.card,
            onSurface = p.text,
            surfaceVariant = p.input,
            onSurfaceVariant = p.secondary,
            surfaceTint = if (p.monochrome) p.card else p.accent,
        ).copy(
            surfaceBright = p.card,
            surfaceContainer = p.grouped,
            surfaceContainerHigh = p.card,
            surfaceContainerHighest = p.card,
            surfaceContainerLow = p.input,
            surfaceContainerLowest = p.grouped,
            surfaceDim = p.background,
        )
    } else {
        // Same mapping as the dark branch, but with white text on the accent and a lighter 12%
        // container mix.
        lightColorScheme(
            primary = p.accent,
            onPrimary = Color.White,
            primaryContainer = lerp(p.card, p.accent, 0.12f),
            onPrimaryContainer = p.accent,
            secondary = p.accent,
            onSecondary = Color.White,
            secondaryContainer = lerp(p.card, p.accent, 0.12f),
            onSecondaryContainer = p.accent,
            tertiary = p.accent,
            onTertiary = Color.White,
            tertiaryContainer = lerp(p.card, p.accent, 0.12f),
            onTertiaryContainer = p.accent,
            background = p.background,
            onBackground = p.text,
            surface = p.card,
            onSurface = p.text,
            surfaceVariant = p.input,
            onSurfaceVariant = p.secondary,
            surfaceTint = if (p.monochrome) p.card else p.accent,
        ).copy(
            surfaceBright = p.card,
            surfaceContainer = p.grouped,
            surfaceContainerHigh = p.card,
            surfaceContainerHighest = p.card,
            surfaceContainerLow = p.input,
            surfaceContainerLowest = p.grouped,
            surfaceDim = p.background,
        )
    }

    // Every listed style uses the platform sans-serif with includeFontPadding off, so text boxes
    // are not padded beyond the font metrics; styles not listed keep Material defaults.
    val fontFamily: FontFamily = FontFamily.SansSerif

    val typography = Typography(
        bodyLarge = TextStyle(fontFamily = fontFamily, fontSize = 16.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)),
        bodyMedium = TextStyle(fontFamily = fontFamily, fontSize = 14.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)),
        bodySmall = TextStyle(fontFamily = fontFamily, fontSize = 12.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)),
        titleLarge = TextStyle(fontFamily = fontFamily, fontSize = 19.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)),
        titleMedium = TextStyle(fontFamily = fontFamily, fontSize = 16.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)),
        titleSmall = TextStyle(fontFamily = fontFamily, fontSize = 14.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)),
        headlineSmall = TextStyle(fontFamily = fontFamily, fontSize = 20.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)),
        labelLarge = TextStyle(fontFamily = fontFamily, fontSize = 14.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)),
        labelMedium = TextStyle(fontFamily = fontFamily, fontSize = 12.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)),
        labelSmall = TextStyle(fontFamily = fontFamily, fontSize = 11.sp, platformStyle = PlatformTextStyle(includeFontPadding = false)),
    )

    // Длинное нажатие срабатывает через 320 мс; остальные жесты — как в системе.
    val defaultViewConfig = LocalViewConfiguration.current
    // Keyed on the ambient configuration, so the wrapper is rebuilt only when that changes; every
    // member except the long-press timeout is delegated unchanged.
    val liveViewConfig = remember(defaultViewConfig) {
        object : ViewConfiguration by defaultViewConfig {
            override val longPressTimeoutMillis: Long = 320L
        }
    }

    // LocalPalette is a static local, so a new palette invalidates the whole content rather than
    // only its readers; composables can read p directly as well as through
    // MaterialTheme.colorScheme.
    CompositionLocalProvider(LocalPalette provides p, LocalViewConfiguration provides liveViewConfig) {
        MaterialTheme(colorScheme = colorScheme, typography = typography, content = content)
    }
}
