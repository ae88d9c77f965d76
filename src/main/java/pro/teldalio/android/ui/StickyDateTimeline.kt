package pro.teldalio.android.ui

/**
 * Maps each row id to the id of its date band, and each band id to its band.
 */
internal data class StickyDateTimeline(
  val rowBands: Map<String, String>,
  val bands: Map<String, StickyDateBand>,
)
