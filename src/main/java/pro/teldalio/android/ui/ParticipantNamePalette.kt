package pro.teldalio.android.ui

import kotlin.ranges.coerceAtLeast

/**
 * Color source for a group-chat participant slot: a per-pair list of base hues plus a
 * saturation scale. Slots past the end of the list wrap around with a shifted hue and
 * slightly changed saturation.
 */
internal data class ParticipantNamePalette(val hues: List<Double>, val saturationScale: Double) {
    // Returns (hue, saturation, value) for the slot at [index] under the given theme key.
    fun hsv(index: Int, theme: String): Triple<Float, Float, Float> {
        // Negative indexes use slot 0. hues must be non-empty, or the division below throws.
        val slot = index.coerceAtLeast(0)
        val tier = slot / hues.size
        val sign = if (tier == 0) 0.0 else if (tier % 2 == 1) 1.0 else -1.0
        // Van der Corput radical inverse of (tier + 1) / 2: odd tiers shift the hue up,
        // even tiers down, by a step below 10 degrees.
        var reversed = (tier + 1) / 2
        var bitValue = 0.5
        var radicalInverse = 0.0
        while (reversed > 0) {
            radicalInverse += (reversed and 1) * bitValue
            reversed = reversed shr 1
            bitValue *= 0.5
        }
        // With eight hues, slot 10 is tier 1 and gets hues[2] + 5. Tier 2 gives -5, tier 3 +2.5.
        // Adding 360 before % keeps results in 0..360.
        val hue = hues[slot % hues.size] + sign * (if (tier == 0) 0.0 else radicalInverse * 10)
        val baseSaturation =
            if (theme == "night") 0.36 else if (theme == "dark") 0.40 else 0.70
        // Tiers 0, 1 and 2 add 0, 0.018 and 0.036, then the cycle repeats.
        val saturationWiggle = (tier % 3) * 0.018
        val baseValue =
            if (theme == "night") 0.87 else if (theme == "dark") 0.90 else 0.64
        return Triple(
            ((hue + 360) % 360).toFloat(),
            (saturationScale * baseSaturation + saturationWiggle).toFloat(),
            baseValue.toFloat(),
        )
    }
}
