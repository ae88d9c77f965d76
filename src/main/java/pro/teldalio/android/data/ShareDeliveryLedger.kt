package pro.teldalio.android.data

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Durable "accepted share id" store for dedup across process death. Injectable reader/writer keeps
 * merge/prune deterministic in JVM tests without Android.
 *
 * Envelope: `{ id -> acceptedAtEpochMillis }`. [claim] records NEW ids and refuses
 * already-accepted ones; stale entries prune by [TTL_MILLIS] (a week) and only the newest [CAP]
 * by time are kept so the store stays bounded.
 */
internal class ShareDeliveryLedger(
  private val read: () -> String?,
  private val write: (String) -> Unit,
) {
  /**
   * Record a NEW id and return true, or refuse an already-accepted one and return false.
   * An unreadable stored envelope is treated as empty.
   */
  @Synchronized
  fun claim(id: String, now: Long = System.currentTimeMillis()): Boolean {
    require(id.length in 1..MAX_ITEM_LEN)
    // Entries stamped later than now or older than a week are dropped, so moving the clock
    // backwards also forgets them.
    val entries = read()
      ?.let { runCatching { wireJson.decodeFromString<Map<String, Long>>(it) }.getOrNull() }
      .orEmpty()
      .filterValues { at -> (now - at) in 0..TTL_MILLIS }
      .toMutableMap()
    // A duplicate returns before writing, leaving the stored envelope untouched.
    if (entries.containsKey(id)) return false
    entries[id] = now
    // Sorting ascending and then taking the last entries keeps the newest 256 and evicts the
    // oldest first.
    val kept = entries.entries.sortedBy { it.value }.takeLast(CAP).associate { it.key to it.value }
    write(wireJson.encodeToString(kept))
    return true
  }
}

private const val MAX_ITEM_LEN = 128
private const val TTL_MILLIS = 7L * 24 * 60 * 60 * 1000
private const val CAP = 256
