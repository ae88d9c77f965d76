/*
 * Defines a 24 by 24 stroked vector icon made of one path with round caps and joins. The path is
 * never closed, so it draws only outlines and no fill.
 */
package pro.teldalio.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * The by lazy delegate builds the vector on first read and returns the same instance afterwards.
 */
val ChatUnpinIcon: ImageVector by lazy {
    ImageVector.Builder(
        name = "ChatUnpin",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        addPath(
            pathData = PathBuilder().apply {
                moveTo(8f, 3f)
                lineTo(16f, 3f)
                lineTo(15f, 9f)
                lineTo(18f, 12f)
                lineTo(18f, 14f)
                lineTo(13f, 14f)
                // Each moveTo starts a new open subpath without drawing a connecting line. The
                // last subpath is a diagonal from (3,3) to (21,21) that crosses the other strokes.
                moveTo(9f, 9f)
                lineTo(6f, 12f)
                lineTo(6f, 14f)
                lineTo(9f, 14f)
                moveTo(12f, 16f)
                lineTo(12f, 21f)
                moveTo(3f, 3f)
                lineTo(21f, 21f)
            }.nodes,
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.7f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }.build()
}
