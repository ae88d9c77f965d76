/*
 * Exposes a protection's membership test as a plain string predicate.
 */
package pro.teldalio.android.data

private fun scheduleMediaCleanupContains(protection: CanonicalMediaProtection): (String) -> Boolean =
    protection::contains
