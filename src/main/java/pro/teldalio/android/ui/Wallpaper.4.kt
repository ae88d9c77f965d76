/*
 * Compose helpers that draw the app's backgrounds: a host that records its content into a shared
 * backdrop layer, a modifier that runs that layer through shader effects driven by the palette,
 * the chat wallpaper, and a dimming scrim for inline sheets. liveBackdrop only has an effect
 * inside a LiveBackdropHost, because it reads the layer from LocalLiveBackdrop. Every composable
 * here uses the palette it is given, or Appearance.current when none is passed.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.paint
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.teldalio.android.data.AppState
import pro.teldalio.android.data.TeldalioViewModel

/**
 * With a null palette, or with no layer provided by an enclosing host, the receiver is returned
 * unchanged. composed defers the CompositionLocal read until composition. Palette colors reach the
 * shader as ARGB ints, the wallpaper index as a float, and isDark as 1f or 0f. The displacement
 * shader always gets height 36 and amount 88.
 */
fun Modifier.liveBackdrop(palette: Palette? = null): Modifier = if (palette != null) {
    composed { LocalLiveBackdrop.current?.let { layer ->
        this.layerSource(layer, reuseLayers = true).layerEffect(
            ShaderEffect { setColorUniform("base", palette.bgA.toArgb()); setUniform("pair", palette.bgB.toArgb()); setUniform("style", palette.wallpaper.toFloat()); setUniform("mode", palette.wallpaperMode.key); setUniform("colorPair", palette.colorPair.key); setUniform("accent", palette.accent.toArgb()); setColorUniform("accentBright", palette.accentBright.toArgb()); setUniform("incoming", palette.incoming.toArgb()); setUniform("outgoing", palette.outgoing.toArgb()); setUniform("isDark", if (palette.isDark) 1f else 0f) },
            displacementEffect = RuntimeShaderEffect(LIQUID_GLASS_REFRACTION_SHADER) { setFloatUniform("height", 36f); setFloatUniform("amount", 88f) },
        )
    } ?: this }
} else this

@Composable
fun LiveBackdropHost(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val layer = rememberBackdrop()
    // The same layer is attached to this Box through layerBackdrop and also provided to
    // descendants, so any liveBackdrop in content reads the layer this Box supplies.
    CompositionLocalProvider(LocalLiveBackdrop provides layer) { Box(modifier.layerBackdrop(layer), content = content) }
}

/**
 * The palette passed on is never null, so the backdrop effect applies whenever a host encloses the
 * bar. Children are spread with SpaceAround and centered vertically.
 */
@Composable
fun AppBottomBar(modifier: Modifier = Modifier, palette: Palette? = null, content: @Composable RowScope.() -> Unit) { val p = palette ?: Appearance.current; Row(modifier.liveBackdrop(p).fillMaxWidth().padding(horizontal = 22.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceAround, content = content) }

@Composable
fun ChatWallpaper(modifier: Modifier = Modifier, palette: Palette? = null) {
    val p = palette ?: Appearance.current
    // Wallpaper index 5 fills with the flat chatWall color and skips the overlays. Any other index
    // paints the drawable chosen by theme and index, cropped to fill the box.
    val bg = if (p.wallpaper == 5) Modifier.background(p.chatWall)
    else Modifier
        .paint(painterResource(wallpaperDrawable(p.themeKey, p.wallpaper)), contentScale = ContentScale.Crop)
        .drawWithCache {
            // This alpha is used only for dark palettes, and light palettes always get 0.22. For
            // example, a dark palette in COLOR mode gets a near-black wash at 0.78 alpha.
            val tint = when (p.wallpaperMode) {
                WallpaperMode.CLEAR -> 0.34f
                WallpaperMode.COLOR -> 0.78f
                WallpaperMode.ART -> 0.56f
            }
            // Because paint comes before drawWithCache in the chain, this rect and the circles are
            // drawn on top of the wallpaper image, not under it.
            onDrawBehind {
                drawRect(Color(0xFF070707).copy(alpha = if (p.isDark) tint else 0.22f))
                if (p.wallpaperMode == WallpaperMode.COLOR) {
                    // Radii scale with the shorter side and centers with each axis. In a 1080×2400
                    // box, the first circle has radius 626.4 at (194.4, 384), and the clip keeps
                    // the part outside the bounds from showing.
                    clipRect {
                        drawCircle(p.accentBright, size.minDimension * 0.58f, Offset(size.width * 0.18f, size.height * 0.16f))
                        drawCircle(p.incoming, size.minDimension * 0.52f, Offset(size.width * 0.90f, size.height * 0.30f))
                        drawCircle(p.outgoing, size.minDimension * 0.42f, Offset(size.width * 0.34f, size.height * 0.78f))
                    }
                }
            }
        }
    Box(modifier.fillMaxSize().then(bg))
}

@Composable fun InlineSheetScrim(modifier: Modifier = Modifier, palette: Palette? = null, visible: Boolean = true, onClick: () -> Unit) {
    // a moves toward 1 when visible and toward 0 otherwise. The remembered interaction source
    // keeps the same instance across recompositions.
    val p = palette ?: Appearance.current; val a = animateFloatAsState(if (visible) 1f else 0f, dampingRatio = 0.96f, stiffness = 620f); val interaction = remember { MutableInteractionSource() }
    // When hidden, the layer is shifted below its own height plus 160px, so it sits off screen.
    // The scrim is 0.56 black in dark palettes and 0.62 in light ones. A null indication means
    // taps show no ripple.
    Box(modifier.fillMaxSize().graphicsLayer { alpha = a.value; if (!visible) translationY = size.height + 160f }.background(Color.Black.copy(if (p.isDark) 0.56f else 0.62f)).clickable(interactionSource = interaction, indication = null, onClick = onClick))
}
