/*
 * Collects layout coordinates reported for the list viewport and for each row and capsule by id,
 * and derives a metric for each id: the capsule's offset inside its row and its height. The
 * version counter is snapshot state that is bumped when a stored coordinates object changes.
 * Because anchor and frames read it, readers recompute after layout changes. measure runs after
 * every row or capsule report and needs both to be attached, so whichever report arrives second
 * fills the metric.
 */
package pro.teldalio.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import kotlin.math.abs

/**
 * Tracks the layout coordinates of the viewport, the date rows and their
 * capsules, and the capsule metrics measured from them.
 */
internal class StickyDateCoordinates {
  private var viewport: LayoutCoordinates? = null
  private val rows = mutableMapOf<String, LayoutCoordinates>()
  private val capsules = mutableMapOf<String, LayoutCoordinates>()
  val metrics = mutableStateMapOf<String, DateCapsuleMetric>()

  private var version by mutableIntStateOf(0)

  fun onListPositioned(coordinates: LayoutCoordinates) {
    if (viewport != coordinates) {
      viewport = coordinates
      version++
    }
  }

  fun row(id: String, coordinates: LayoutCoordinates) {
    if (rows[id] != coordinates) {
      rows[id] = coordinates
      version++
    }
    measure(id)
  }

  fun capsule(id: String, coordinates: LayoutCoordinates) {
    if (capsules[id] != coordinates) {
      capsules[id] = coordinates
      version++
    }
    measure(id)
  }

  fun forget(id: String) {
    // Only removing a row bumps the version. Removing a capsule does not, and the metrics entry
    // for the id is left in place.
    if (rows.remove(id) != null) version++
    capsules.remove(id)
  }

  private fun measure(id: String) {
    val row = rows[id] ?: return
    if (!row.isAttached) return
    val capsule = capsules[id] ?: return
    if (!capsule.isAttached) return
    val measured =
      DateCapsuleMetric(
        offset = row.localPositionOf(capsule, Offset.Zero).y,
        height = capsule.size.height.toFloat(),
      )
    val previous = metrics[id]
    // Offset changes of 0.1 px or less are ignored, so small jitter does not rewrite the snapshot
    // map.
    if (
      previous == null ||
        abs(previous.offset - measured.offset) > 0.1f ||
        previous.height != measured.height
    ) {
      metrics[id] = measured
    }
  }

  fun anchor(header: Float, gap: Float): Float {
    version // Read so callers observe coordinate changes.
    // With no attached viewport, the anchor falls back to window y 0 plus the header and gap.
    return (viewport?.takeIf { it.isAttached }?.positionInWindow()?.y ?: 0f) + header + gap
  }

  fun frames(list: LazyListState): List<DateRowFrame> {
    version // Read so callers observe coordinate changes.
    // Only visible items that have String keys and attached row coordinates become frames, and
    // they keep the visible order.
    return list.layoutInfo.visibleItemsInfo.mapNotNull { item ->
      val id = item.key as? String ?: return@mapNotNull null
      val row = rows[id]?.takeIf { it.isAttached } ?: return@mapNotNull null
      DateRowFrame(id, row.positionInWindow().y, row.size.height.toFloat())
    }
  }

  /**
   * Yields positive infinity when the row is not visible or its capsule is unmeasured, so it
   * compares as lying below any anchor.
   */
  fun capsuleTop(id: String, list: LazyListState): Float =
    frames(list).firstOrNull { it.id == id }?.let { row ->
      row.top + (metrics[id]?.offset ?: return Float.POSITIVE_INFINITY)
    } ?: Float.POSITIVE_INFINITY
}
