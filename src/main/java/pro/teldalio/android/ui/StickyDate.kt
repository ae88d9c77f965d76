/*
 * Splits message rows into runs that fall on the same local calendar day, then works out which
 * run's date label sticks at the top of the list and how far it is pushed up. stickyDateTimeline
 * builds the timeline once from the ordered rows. activeStickyDate and stickyDatePushOffset then
 * read that timeline together with the visible row frames and capsule metrics, all in window
 * coordinates.
 */
package pro.teldalio.android.ui

import androidx.compose.ui.semantics.SemanticsPropertyKey
import java.time.Instant
import java.time.ZonedDateTime
import kotlin.math.min
import pro.teldalio.android.data.MessageRow
import pro.teldalio.android.data.dateLabel
import pro.teldalio.android.data.seconds

internal fun stickyDateTimeline(
  rows: List<MessageRow>,
  now: ZonedDateTime = ZonedDateTime.now(),
): StickyDateTimeline {
  val rowBands = mutableMapOf<String, String>()
  val boundaries = mutableListOf<Pair<String, String>>()
  val zone = now.zone.rules
  var lastDay: Long? = null
  for (row in rows) {
    val epochSeconds = row.first.time.seconds()
    val day =
      if (epochSeconds <= 0) {
        // Rows with a non-positive timestamp share one sentinel day, so adjacent rows like that
        // collapse into a single band.
        Long.MIN_VALUE
      } else {
        val instant = Instant.ofEpochSecond(epochSeconds)
        val offset = zone.getOffset(instant).totalSeconds
        // Adding the zone offset before dividing gives the local day number. For example, 86,000 s
        // at +3,600 s becomes 89,600 / 86,400, which is day 1, while UTC alone gives day 0.
        Math.floorDiv(epochSeconds + offset, 86_400L)
      }
    // A band starts only when the day differs from the previous row's day. If the same day
    // reappears after a different day, it opens a separate band keyed by that row's id.
    if (lastDay == null || day != lastDay) {
      boundaries += row.id to dateLabel(row.first.time, now = now)
      lastDay = day
    }
    // Every row, not only the first row of a band, maps to the id of the first row of its band.
    rowBands[row.id] = boundaries.last().first
  }
  val bands =
    boundaries.mapIndexed { index, (id, label) ->
      id to StickyDateBand(id, label, boundaries.getOrNull(index - 1)?.first, boundaries.getOrNull(index + 1)?.first)
    }.toMap()
  return StickyDateTimeline(rowBands, bands)
}

internal fun activeStickyDate(
  timeline: StickyDateTimeline,
  frames: List<DateRowFrame>,
  metrics: Map<String, DateCapsuleMetric>,
  anchor: Float,
): StickyDateBand? {
  // A visible divider only takes over once its capsule reaches the anchor.
  val dividers = frames.filter { frame -> frame.id in timeline.rowBands }
  // Takes the lowest row whose top is at or above the anchor, for example 80 among tops 10, 80 and
  // 300 with anchor 100. If every row is below the anchor, it takes the topmost row.
  val current = dividers.filter { frame -> frame.top <= anchor }.maxByOrNull { frame -> frame.top }
    ?: dividers.minByOrNull { frame -> frame.top }
    ?: return null
  val band = timeline.rowBands[current.id]?.let { id -> timeline.bands[id] } ?: return null
  val divider = dividers.firstOrNull { frame -> frame.id == band.id }
  if (divider != null) {
    // Until the band's capsule has been measured, no date is shown.
    val metric = metrics[band.id] ?: return null
    val capsuleTop = divider.top + metric.offset
    // If the band's first row is visible but its capsule has not yet reached the anchor, the
    // previous band stays active.
    if (capsuleTop > anchor) return band.previous?.let { id -> timeline.bands[id] }
  }
  return band
}

internal fun stickyDatePushOffset(
  band: StickyDateBand,
  frames: List<DateRowFrame>,
  metrics: Map<String, DateCapsuleMetric>,
  anchor: Float,
  height: Float,
): Float {
  val next = frames.firstOrNull { frame -> frame.id == band.next } ?: return 0f
  val nextMetric = metrics[next.id] ?: return 0f
  // Returns zero or a negative value. For example, a next capsule top of 130 with anchor 100 and
  // height 40 gives -10, which lifts the sticky capsule by 10.
  return min(0f, next.top + nextMetric.offset - anchor - height)
}

internal val DateCapsuleTop = SemanticsPropertyKey<Float>("DateCapsuleTopInWindow")

internal val DateAnchorTop = SemanticsPropertyKey<Float>("DateAnchorTopInWindow")

internal val DateInlineLatched = SemanticsPropertyKey<Boolean>("DateInlineLatched")

internal val StickyDateId = SemanticsPropertyKey<String>("StickyDateId")
