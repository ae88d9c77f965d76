/*
 * Builds the sheet that picks the current theme's wallpaper, its mode and its colour pair. Choices
 * are stored per "theme:index" key. The wallpaper tiles read AppState's stored maps to build a
 * preview palette for each index, while the selection marks, the mode segments, the swatches and
 * the final sample read the current palette from LocalPalette. Each click passes the theme key, a
 * wallpaper index and a key to the view model (wallpaper, wallpaperMode, themeColorPair), and the
 * sheet itself keeps no selection state. The last block previews a short conversation in the
 * current palette.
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
import pro.teldalio.android.data.themeColorPair
import pro.teldalio.android.data.wallpaper
import pro.teldalio.android.data.wallpaperMode

/**
 * The pair is looked up by theme key and wallpaper index in the stored map, so each wallpaper
 * keeps its own colour pair.
 */
private fun pairFor(p: Palette, s: AppState, index: Int) =
    ThemeColorPair.resolve(p.themeKey, index, s.local.colorPairs)

/**
 * Only the tile previews use s, through the stored wallpaperModes and colorPairs maps. Everything
 * that marks a choice as selected compares against the palette from LocalPalette.
 */
@Composable
fun WallpaperSheet(s: AppState, vm: TeldalioViewModel, close: () -> Unit) {
    // p carries the theme key, wallpaper index, mode and colour pair that are active now. The
    // checks below compare against these fields.
    val p = LocalPalette.current
    // Any key other than "night" or "dark" is treated as the light theme.
    val title = when (p.themeKey) { "night" -> "Ночная"; "dark" -> "Тёмная"; else -> "Светлая" }
    // The list position is the wallpaper index passed to paletteFor and vm.wallpaper, so the order
    // must match. Index 5 is the solid-colour entry that the `p.wallpaper == 5` checks here and in
    // ChatWallpaper treat as having no image.
    val names = when (p.themeKey) {
        "night" -> listOf("Полночная орбита", "Лунный сад", "Бархатные сумерки", "Ночной рельеф", "Полночные грани", "Сплошной цвет")
        "dark" -> listOf("Графитовый сад", "Северное море", "Сумеречная орбита", "Северный рельеф", "Графитовые грани", "Сплошной цвет")
        else -> listOf("Мятный сад", "Морской бриз", "Персиковый вечер", "Тихий рельеф", "Серебряные грани", "Сплошной цвет")
    }
    // The sheet's close callback is passed through unchanged, and the grouped colour is used as
    // its background.
    FullSheet("Настройка темы", close, containerColor = p.grouped) {
        // Scrolling is needed because the grid, the two selectors and the 230dp preview together
        // can be taller than the screen.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text("Тема «$title»", fontSize = 19.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 20.dp))
            Text(
                "Выберите фон, его режим и цветовую схему. Сочетания сохраняются отдельно для каждого фона.",
                color = p.secondary, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 20.dp),
            )
            // Rows of the tile grid are 16dp apart, and tiles within a row are 12dp apart.
            Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // withIndex comes before chunked so that tiles keep their global index across
                // rows. Six names give three full rows of two.
                names.withIndex().chunked(2).forEach { row ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // index is the global position from withIndex. A missing entry in
                        // wallpaperModes makes WallpaperMode.from return null, and that null is
                        // passed on. pairFor falls back to defaultFor: index 1 gives TEAL, index 3
                        // gives AMBER, and index 5 gives BLUE through the else branch.
                        row.forEach { (index, name) ->
                            val before = paletteFor(
                                p.themeKey,
                                index,
                                wallpaperMode = WallpaperMode.from(s.local.wallpaperModes["${p.themeKey}:$index"]),
                                colorPair = pairFor(p, s, index),
                            )
                            // Tapping anywhere on a tile or its name selects that wallpaper index
                            // for the current theme. Weight 1f gives each tile half of the row.
                            Column(
                                Modifier.weight(1f).clickable { vm.wallpaper(p.themeKey, index) },
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Only the selected tile gets a 3dp accent border. The others get
                                // a 0dp transparent one, so all tiles keep the same size. The
                                // border uses the same 17dp rounded shape as the clip.
                                Box(
                                    Modifier
                                        .fillMaxWidth().height(174.dp)
                                        .clip(RoundedCornerShape(17.dp))
                                        .border(
                                            width = if (p.wallpaper == index) 3.dp else 0.dp,
                                            color = if (p.wallpaper == index) p.accent else Color.Transparent,
                                            shape = RoundedCornerShape(17.dp),
                                        ),
                                ) {
                                    // The tile backdrop is drawn with the tile's own preview
                                    // palette, not with the current one.
                                    ChatWallpaper(palette = before)
                                    // Two 23dp bars stand in for message bubbles. The 15dp end
                                    // padding insets the incoming bar from the right, and the 15dp
                                    // start padding insets the outgoing bar from the left, so they
                                    // look like the two sides of a chat.
                                    Column(
                                        Modifier.align(Alignment.Center).padding(10.dp),
                                        verticalArrangement = Arrangement.spacedBy(9.dp),
                                    ) {
                                        Box(
                                            Modifier.fillMaxWidth().padding(end = 15.dp).height(23.dp)
                                                .background(before.incoming, RoundedCornerShape(15.dp)),
                                        )
                                        Box(
                                            Modifier.fillMaxWidth().padding(start = 15.dp).height(23.dp)
                                                .background(before.outgoing, RoundedCornerShape(15.dp)),
                                        )
                                    }
                                    // The content description is set only on the selected tile, so
                                    // screen readers announce "Выбран" there and skip the empty
                                    // circle on the others.
                                    Icon(
                                        if (p.wallpaper == index) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                                        if (p.wallpaper == index) "Выбран" else null,
                                        Modifier.align(Alignment.BottomEnd).padding(8.dp),
                                        Color.White,
                                    )
                                }
                                // Two lines at a 15sp line height need 30sp, which fits in the
                                // fixed 32dp. Tiles in one row therefore line up whether or not a
                                // name wraps.
                                Text(
                                    name,
                                    color = p.text,
                                    fontSize = 12.sp,
                                    lineHeight = 15.sp,
                                    maxLines = 2,
                                    modifier = Modifier.height(32.dp),
                                )
                            }
                        }
                        // For an odd count, this fills the empty half so that a lone last tile
                        // keeps half width instead of stretching.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
            // The solid-colour wallpaper draws only chatWall and ignores the mode, so the mode
            // selector is hidden for it.
            if (p.wallpaper != 5) {
                Column(
                    Modifier.padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("Режим фона", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // The segment titles are built from the same entries in the same order, so the
                    // position of the current mode (COLOR 0, MONO 1) marks the right segment.
                    val modeIndex = WallpaperMode.entries.indexOf(p.wallpaperMode)
                    // The callback gets a segment index. It is mapped back to that entry's key and
                    // stored for the current theme and wallpaper, so other wallpapers keep their
                    // own modes.
                    Segments(WallpaperMode.entries.map { it.title }, modeIndex) {
                        vm.wallpaperMode(
                            p.themeKey,
                            p.wallpaper,
                            WallpaperMode.entries[it].key,
                        )
                    }
                }
            }

            // Colour scheme section. Its choice is stored per theme and per current wallpaper,
            // like the mode.
            Column(
                Modifier.padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Цветовая схема", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text("Фон и исходящие сообщения", color = p.secondary, fontSize = 12.sp)
                // The twelve ThemeColorPair entries split by four into three full rows of
                // swatches, 12dp apart.
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Unlike the wallpaper grid, a short last row is not padded, so its swatches
                    // share the full width between them.
                    ThemeColorPair.entries.chunked(4).forEach { row ->
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // The comparison is by enum identity against the pair in the current
                            // palette.
                            row.forEach { pair ->
                                val selected = p.colorPair == pair
                                // This uses the current wallpaper and mode with the candidate
                                // pair, so each swatch shows what choosing it would give.
                                val preview = paletteFor(
                                    p.themeKey,
                                    p.wallpaper,
                                    wallpaperMode = p.wallpaperMode,
                                    colorPair = pair,
                                )
                                // Clicking stores the pair's key for the current theme and
                                // wallpaper. The radio-button role, the title as content
                                // description and the selected or unselected state description let
                                // accessibility services read the swatch as one option in a group.
                                // The test tag embeds the key, for example
                                // "wallpaper.pair.teal_sand".
                                Box(
                                    Modifier.weight(1f)
                                        .clickable(role = Role.RadioButton) { vm.themeColorPair(p.themeKey, p.wallpaper, pair.key) }
                                        .semantics {
                                            contentDescription = pair.title
                                            stateDescription = if (selected) "Выбран" else "Не выбран"
                                        }
                                        .testTag("wallpaper.pair.${pair.key}"),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The 52dp frame leaves 4dp on each side of the 44dp swatch,
                                    // which makes room for the selection ring and the check badge.
                                    Box(
                                        Modifier.size(52.dp),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        // Clipping to a circle turns the full-size rectangle and
                                        // the triangle drawn below into the two halves of a round
                                        // swatch.
                                        Box(
                                            Modifier.size(44.dp)
                                                .clip(CircleShape)
                                                .drawWithCache {
                                                    // Upper-left triangle of the swatch
                                                    val split = Path().apply {
                                                        // The path runs from (0,0) to (w,0) to (0,h). It is
                                                        // rebuilt only when the cached size changes.
                                                        moveTo(0f, 0f)
                                                        lineTo(size.width, 0f)
                                                        lineTo(0f, size.height)
                                                        // The explicit receiver makes this call Path.close.
                                                        // The sheet's own close parameter is also in scope
                                                        // here.
                                                        this.close()
                                                    }
                                                    // The whole circle is filled with the outgoing
                                                    // colour first. The triangle then covers its
                                                    // upper-left half with the wallpaper colour, giving
                                                    // a diagonal split.
                                                    onDrawBehind {
                                                        // With no size given, the rectangle covers the whole
                                                        // 44dp area. The clip leaves only the circle.
                                                        drawRect(preview.outgoing)
                                                        // wallpaperSwatch returns the preview background
                                                        // as-is for a monochrome palette. Otherwise it mixes
                                                        // the background 30% toward the pair's accent colour
                                                        // for the palette's dark flag.
                                                        drawPath(split, pair.wallpaperSwatch(preview))
                                                    }
                                                },
                                        )
                                        // The accent ring sits on the 52dp box, outside the 44dp
                                        // swatch. An unselected swatch gets a thin separator ring
                                        // on its own edge instead.
                                        if (selected) {
                                            // The selected ring is 2dp wide and fills the whole
                                            // 52dp frame. The 17dp badge sits in its bottom-end
                                            // corner, filled with the control colour.
                                            Box(Modifier.fillMaxSize().border(2.dp, p.accent, CircleShape))
                                            Box(
                                                Modifier.align(Alignment.BottomEnd).size(17.dp)
                                                    .background(p.control, CircleShape),
                                                contentAlignment = Alignment.Center,
                                            ) {
                                                // No description is given here, because the parent's
                                                // state description already announces the selection.
                                                Icon(Icons.Outlined.Check, null, Modifier.size(12.dp), tint = p.text)
                                            }
                                        } else {
                                            // The separator ring sits on the swatch's own 44dp
                                            // edge, so unselected swatches look the same size as
                                            // the selected one without its outer ring.
                                            Box(Modifier.size(44.dp).border(0.75.dp, p.separator, CircleShape))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // ChatWallpaper is called without a palette here, so it draws LocalPalette.current
            // rather than one of the preview palettes built above.
            Box(
                Modifier.padding(horizontal = 20.dp).fillMaxWidth().height(230.dp).clip(RoundedCornerShape(24.dp)),
            ) {
                // The sample conversation below takes its bubble and text colours from p, the
                // palette the selection marks read, so it matches the choices marked as active.
                ChatWallpaper()
                Column(
                    Modifier.align(Alignment.Center).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The incoming sample is aligned to the start and the outgoing one to the end,
                    // like the two sides of a chat.
                    Text("Так выглядит переписка", color = p.text,
                        modifier = Modifier.align(Alignment.Start).background(p.incoming, RoundedCornerShape(18.dp)).padding(12.dp))
                    Text("Красиво и спокойно ✨", color = p.text,
                        modifier = Modifier.align(Alignment.End).background(p.outgoing, RoundedCornerShape(18.dp)).padding(12.dp))
                }
            }
        }
    }
}
