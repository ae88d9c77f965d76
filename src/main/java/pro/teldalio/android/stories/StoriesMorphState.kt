/*
 * Keeps the compact and expanded bounds of each story circle in snapshot state maps keyed by id,
 * then turns a pair of bounds into a morph sample through StoriesMorphSample.interpolate. record
 * must store an id's compact bounds before sample can return anything for it. horizontalOffset is
 * subtracted from every target, so it moves all expanded positions together.
 */
package pro.teldalio.android.stories

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.LayoutCoordinates

internal class StoriesMorphState(private val spacing: Float) {
    private val compact = mutableStateMapOf<String, Rect>()
    private val expanded = mutableStateMapOf<String, Rect>()
    internal var horizontalOffset by mutableFloatStateOf(0f)

    // Stores the root-relative bounds of a circle; expanded bounds are shifted by the given scroll progress.
    internal fun record(key: String, compact: Boolean, coordinates: LayoutCoordinates, progress: Float = 0f) {
        val width = coordinates.size.width.toFloat()
        val height = coordinates.size.height.toFloat()
        val local = Offset(width / 2f, height / 2f)
        val root = coordinates.localToRoot(local)
        // Root position of the center minus half the size gives the top-left corner, so stored
        // rectangles are in root coordinates.
        val bounds = Rect(root - local, Size(width, height))
        val store = if (compact) this.compact else expanded
        val value = if (compact) bounds else bounds.translate(Offset(progress, 0f))
        // Zero-sized layouts are ignored, and equal values are not written again, so readers of
        // the map are not notified without a change.
        if (bounds.width > 0f && bounds.height > 0f && store[key] != value) store[key] = value
    }

    internal fun sample(id: String, index: Int, progress: Float): StoriesMorphSample? {
        val source = compact[id] ?: return null
        // Without its own expanded bounds, a circle falls back to the own story's slot shifted by its index.
        val target = expanded[id]
            ?: expanded["stories.morph.own"]?.translate(Offset(spacing * index, 0f))
            ?: return null
        // The own story shrinks to 32 in the compact layout and other circles shrink to 28.
        return StoriesMorphSample.interpolate(
            source,
            target.translate(Offset(-horizontalOffset, 0f)),
            progress,
            if (id == "stories.morph.own") 32f else 28f
        )
    }

    /**
     * False at the end points 0 and 1 and whenever either bound is missing.
     */
    internal fun moving(id: String, index: Int, p: Float): Boolean =
        p > 0f && p < 1f && sample(id, index, p) != null
}
