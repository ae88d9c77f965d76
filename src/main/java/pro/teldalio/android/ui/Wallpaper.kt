package pro.teldalio.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import kotlin.ranges.coerceIn
import pro.teldalio.android.R

private val LocalContextBackdrop = staticCompositionLocalOf<LiveBackdrop?> { null }

/**
 * Any theme other than "night" or "dark" falls back to the light set.
 */
fun wallpaperResource(theme: String, index: Int): Int {
    val options = when (theme) {
        "night" -> listOf(
            R.drawable.wallpaper_vector_night_1, R.drawable.wallpaper_vector_night_2,
            R.drawable.wallpaper_vector_night_3, R.drawable.wallpaper_vector_night_4,
            R.drawable.wallpaper_vector_night_5
        )
        "dark" -> listOf(
            R.drawable.wallpaper_vector_dark_1, R.drawable.wallpaper_vector_dark_2,
            R.drawable.wallpaper_vector_dark_3, R.drawable.wallpaper_vector_dark_4,
            R.drawable.wallpaper_vector_dark_5
        )
        else -> listOf(
            R.drawable.wallpaper_vector_light_1, R.drawable.wallpaper_vector_light_2,
            R.drawable.wallpaper_vector_light_3, R.drawable.wallpaper_vector_light_4,
            R.drawable.wallpaper_vector_light_5
        )
    }
    // Any index is clamped into the five entries, so out-of-range values show an edge image
    // instead of throwing; for example, 7 picks the fifth and -1 picks the first.
    return options[index.coerceIn(0, 4)]
}

@Composable
fun ChatWallpaper(modifier: Modifier = Modifier, palette: Palette = LocalPalette.current) {
    // Index 5 means a plain background colour with no image. It must be checked before
    // wallpaperResource, which would clamp 5 to 4.
    if (palette.wallpaper == 5) {
        Box(modifier.fillMaxSize().background(palette.background))
        return
    }
    // Luminance grayscale, tinted toward the accent color
    val tintFilter = remember(palette.wallpaperMode, palette.accent, palette.dark) {
        val strength = when {
            palette.wallpaperMode == WallpaperMode.MONO -> 0f
            palette.dark -> 0.75f
            else -> 0.25f
        }
        // Each channel blends from 1 toward the accent by strength; for example, dark with accent
        // red 0.4 gives 0.25 + 0.4 × 0.75 = 0.55. MONO gives 1 on every channel, which is pure
        // grayscale.
        val r = 1f - strength + palette.accent.red * strength
        val g = 1f - strength + palette.accent.green * strength
        val b = 1f - strength + palette.accent.blue * strength
        // These luma weights sum to 1, so every output channel is luminance times its tint, and
        // alpha passes through unchanged.
        val lumaR = 0.2126f
        val lumaG = 0.7152f
        val lumaB = 0.0722f
        ColorFilter.colorMatrix(
            ColorMatrix(
                floatArrayOf(
                    r * lumaR, r * lumaG, r * lumaB, 0f, 0f,
                    g * lumaR, g * lumaG, g * lumaB, 0f, 0f,
                    b * lumaR, b * lumaG, b * lumaB, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f
                )
            )
        )
    }
    Image(
        painter = painterResource(wallpaperResource(palette.themeKey, palette.wallpaper)),
        contentDescription = null,
        modifier = modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
        colorFilter = tintFilter
    )
}

@Composable
fun LiveBackdropHost(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    val contextLayer = rememberGraphicsLayer()
    val contextBackdrop = remember(contextLayer) { LiveBackdrop(contextLayer) }
    ChromeBackdropHost(modifier = modifier) {
        CompositionLocalProvider(LocalContextBackdrop provides contextBackdrop) {
            content()
        }
    }
}

@Composable
fun Modifier.contextBackdropSource(enabled: Boolean = true): Modifier {
    if (!enabled) return this
    // Outside a LiveBackdropHost there is no backdrop, so the modifier is returned unchanged.
    val backdrop = LocalContextBackdrop.current ?: return this
    return this.recordBackdrop(backdrop)
}
