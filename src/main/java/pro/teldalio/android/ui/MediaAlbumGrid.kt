package pro.teldalio.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.dp

/**
 * Медиа-альбом: плитки без полей, вплотную друг к другу, в две колонки.
 * Раскладкой управляем сами — кастомным [Layout].
 * При count=3 первая плитка занимает левую колонку на два ряда; при другом нечётном
 * count последняя плитка растягивается на всю ширину.
 *
 * Вход — только количество элементов и фабрика плитки [cell].
 *
 * @param count количество вложений.
 */
@Composable
fun MediaAlbumGrid(
    count: Int,
    modifier: Modifier = Modifier,
    cell: @Composable (Int) -> Unit,
) {
    // Раскладка пересоздаётся только при смене count.
    val policy = remember(count) {
        MeasurePolicy { measurables, constraints ->
            val width = constraints.constrainWidth(250.dp.roundToPx())
            val gap = 2.dp.roundToPx()
            val tile = 120.dp.roundToPx()
            // Worked example: with width 250 and gap 2, each column gets 124; with width 251, the
            // left gets 124.
            val leftWidth = ((width - gap) / 2).coerceAtLeast(0)
            // The right column takes the remainder, so both columns plus the gap always fill the
            // width exactly.
            val rightWidth = (width - gap - leftWidth).coerceAtLeast(0)
            // Два элемента на ряд, нечётный остаток занимает отдельный ряд.
            val rows = (count + 1) / 2
            // For count 3 this gives 2 rows and 242 at 120/2. The coercion keeps count 0 at height
            // 0.
            val totalHeight = rows * tile + (rows - 1).coerceAtLeast(0) * gap

            val placements = ArrayList<Triple<Placeable, Int, Int>>(measurables.size)
            measurables.forEachIndexed { index, measurable ->
                val tall = count == 3 && index == 0
                // For count 3, tile 0 sits on the left, and tiles 1 and 2 stack on the right in
                // rows 0 and 1.
                val column = if (count == 3) {
                    if (index == 0) 0 else 1
                } else {
                    index % 2
                }
                val row = if (count == 3) {
                    if (index < 2) 0 else 1
                } else {
                    index / 2
                }
                val fullWidth = count != 3 && count % 2 == 1 && index == count - 1
                val cellWidth = if (fullWidth) width else if (column == 0) leftWidth else rightWidth
                // Two rows plus the gap between them, so the tall tile lines up with the bottom of
                // tile 2.
                val cellHeight = if (tall) tile * 2 + gap else tile
                val placeable = measurable.measure(
                    Constraints.fixed(width = cellWidth, height = cellHeight),
                )
                // The y offset comes from the row alone, so a full-width last tile starts at x 0
                // below every pair.
                placements += Triple(
                    placeable,
                    if (column == 0) 0 else leftWidth + gap,
                    (tile + gap) * row,
                )
            }

            layout(width, constraints.constrainHeight(totalHeight)) {
                placements.forEach { (placeable, x, y) -> placeable.placeRelative(x, y) }
            }
        }
    }

    Layout(
        // Якорь для UI-теста: узел сетки виден всегда и не зависит от числа плиток.
        modifier = modifier.testTag("media.album"),
        content = {
            repeat(count) { index ->
                Box(
                    modifier = Modifier
                        .clipToBounds() // Содержимое не выходит за границы плитки.
                        .testTag("media.album.tile.$index"),
                ) {
                    cell(index)
                }
            }
        },
        measurePolicy = policy,
    )
}
