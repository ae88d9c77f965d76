/*
 * Chooses a readable name color for a group-chat sender. The theme's color pair supplies a hue
 * list, which is turned into an HSV seed color. The seed is kept if statusContrast against the
 * bubble fill reaches 4.5. Otherwise it is blended step by step toward white or black until that
 * threshold is met.
 */
package pro.teldalio.android.ui

import androidx.compose.ui.graphics.Color

/**
 * A group-chat sender's display color: the active theme's pair palette at [index],
 * moved toward white or black until it reaches 4.5:1 contrast against the bubble's
 * fill ([fill]).
 */
fun participantName(palette: Palette, index: Int, fill: Color = palette.incoming): Color { with(palette) {
    // hsv wraps the index over the pair's hue list and takes saturation and value from themeKey,
    // so night and dark themes get brighter, less saturated names than light ones.
    val (hue, saturation, brightness) = colorPair.participantNamePalette().hsv(index, themeKey)
    val seed = Color.hsv(hue, saturation, brightness)
    if (statusContrast(seed, fill) >= 4.5) return seed
    // The target is whichever extreme contrasts more with the fill; on a tie, black is used.
    val target = if (statusContrast(Color.White, fill) > statusContrast(Color.Black, fill)) {
        Color.White
    } else {
        Color.Black
    }
    for (step in 1..50) {
        // Fifty steps of 0.02 cover the whole blend: step 1 mixes in 2% of the target, and step 50
        // equals the target itself.
        val amount = step * 0.02f
        // Straight per-channel blend toward the target, fully opaque
        val midpoint = Color(
            seed.red + (target.red - seed.red) * amount,
            seed.green + (target.green - seed.green) * amount,
            seed.blue + (target.blue - seed.blue) * amount,
            1f,
        )
        if (statusContrast(midpoint, fill) >= 4.5) return midpoint
    }
    // This is reached only if no blend met 4.5, and the target is then returned whatever its
    // contrast.
    return target
} }

/**
 * On a light theme, BLUE_ROSE yields saturation 0.68 × 0.70 ≈ 0.476 before the tier wiggle.
 */
private fun ThemeColorPair.participantNamePalette(): ParticipantNamePalette = when (this) {
    ThemeColorPair.BLUE -> ParticipantNamePalette(
        listOf(207.0, 30.0, 274.0, 153.0, 235.0, 346.0, 179.0, 66.0),
        1.0,
    )
    ThemeColorPair.TEAL -> ParticipantNamePalette(
        listOf(174.0, 91.0, 222.0, 31.0, 284.0, 344.0, 145.0, 59.0),
        0.92,
    )
    ThemeColorPair.VIOLET -> ParticipantNamePalette(
        listOf(263.0, 327.0, 203.0, 39.0, 162.0, 289.0, 76.0, 235.0),
        0.9,
    )
    ThemeColorPair.AMBER -> ParticipantNamePalette(
        listOf(35.0, 158.0, 208.0, 284.0, 64.0, 343.0, 186.0, 111.0),
        0.86,
    )
    ThemeColorPair.ROSE -> ParticipantNamePalette(
        listOf(342.0, 261.0, 174.0, 42.0, 216.0, 308.0, 94.0, 13.0),
        0.88,
    )
    ThemeColorPair.COBALT -> ParticipantNamePalette(
        listOf(225.0, 278.0, 176.0, 41.0, 337.0, 198.0, 77.0, 151.0),
        1.1,
    )
    ThemeColorPair.EMERALD -> ParticipantNamePalette(
        listOf(149.0, 80.0, 203.0, 32.0, 278.0, 337.0, 176.0, 239.0),
        0.94,
    )
    ThemeColorPair.CORAL -> ParticipantNamePalette(
        listOf(12.0, 38.0, 180.0, 260.0, 328.0, 207.0, 88.0, 147.0),
        0.92,
    )
    ThemeColorPair.VIOLET_PEACH -> ParticipantNamePalette(
        listOf(267.0, 19.0, 331.0, 172.0, 220.0, 44.0, 293.0, 103.0),
        0.82,
    )
    ThemeColorPair.TEAL_SAND -> ParticipantNamePalette(
        listOf(175.0, 42.0, 210.0, 336.0, 92.0, 270.0, 146.0, 12.0),
        0.78,
    )
    ThemeColorPair.BLUE_ROSE -> ParticipantNamePalette(
        listOf(211.0, 37.0, 267.0, 163.0, 235.0, 339.0, 190.0, 81.0),
        0.68,
    )
    ThemeColorPair.ROSE_MINT -> ParticipantNamePalette(
        listOf(282.0, 163.0, 335.0, 210.0, 36.0, 254.0, 91.0, 188.0),
        0.74,
    )
}
