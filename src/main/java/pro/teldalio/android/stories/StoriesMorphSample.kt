/*
 * Computes a circle's center and diameter partway between a source rectangle and a target
 * rectangle, easing each axis differently, so a story circle can travel between two layouts.
 */
package pro.teldalio.android.stories

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlin.math.pow

internal data class StoriesMorphSample(val center: Offset, val diameter: Float) {
    companion object {
        fun interpolate(
            source: Rect,
            target: Rect,
            progress: Float,
            compactDiameter: Float = 32f
        ): StoriesMorphSample {
            val normalized = progress.coerceIn(0f, 1f)
            // Horizontal motion starts after the first quarter and uses a smoothstep curve.
            val horizontal = ((normalized - .25f) / .75f).coerceIn(0f, 1f)
            // Smoothstep of the delayed value: progress 0.25 gives 0, and progress 0.625 gives
            // horizontal 0.5 and an ease of 0.5.
            val horizontalEase = horizontal * horizontal * (3 - 2 * horizontal)
            // Vertical motion eases out from the start.
            val verticalEase = 1 - (1 - normalized).pow(1.5f)
            val center = Offset(
                source.center.x + (target.center.x - source.center.x) * horizontalEase,
                source.center.y + (target.center.y - source.center.y) * verticalEase
            )
            // Grows linearly to 62; with compactDiameter 32, progress 0.5 gives 47.
            val diameter = compactDiameter + (62f - compactDiameter) * normalized
            return StoriesMorphSample(center, diameter)
        }
    }
}
