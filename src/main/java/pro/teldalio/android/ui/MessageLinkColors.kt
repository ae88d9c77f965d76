/*
 * Picks a message link color with at least 4.5 contrast against its bubble fill. The light theme
 * uses the preset's light color, and dark incoming bubbles use the preset's dark color. Dark
 * outgoing bubbles use a fixed color for each preset. If the seed fails the contrast check, it is
 * blended toward whichever of white or black contrasts more with the fill.
 */
package pro.teldalio.android.ui

import androidx.compose.ui.graphics.Color

internal fun messageLink(palette: Palette, own: Boolean): Color { with(palette) {
    val seed = when {
        !dark -> accentPreset.light
        !own -> accentPreset.dark
        accentPreset == AccentPreset.BLUE -> Color(0xFFB7F3FF)
        accentPreset == AccentPreset.TEAL -> Color(0xFFFFE8A3)
        accentPreset == AccentPreset.VIOLET -> Color(0xFFBFFFE9)
        accentPreset == AccentPreset.AMBER -> Color(0xFFBDDFFF)
        accentPreset == AccentPreset.ROSE -> Color(0xFFB4F8E9)
        accentPreset == AccentPreset.COBALT -> Color(0xFFA7F1FF)
        accentPreset == AccentPreset.EMERALD -> Color(0xFFFFE6A3)
        else -> Color(0xFFBEEAFF)
    }
    val fill = if (own) outgoing else incoming
    if (statusContrast(seed, fill) >= 4.5) return seed
    val target = if (statusContrast(Color.White, fill) > statusContrast(Color.Black, fill)) Color.White else Color.Black
    // Blend towards white or black in 2% steps until the link reaches 4.5:1 contrast against the bubble.
    return (1..50).firstNotNullOfOrNull { step ->
        val amount = step * 0.02f
        // Alpha is forced to 1, so contrast is always measured on an opaque color.
        val candidate = Color(
            red = seed.red + (target.red - seed.red) * amount,
            green = seed.green + (target.green - seed.green) * amount,
            blue = seed.blue + (target.blue - seed.blue) * amount,
            alpha = 1f,
        )
        // The first step that passes wins, which gives the least-blended color that passes. Step
        // 50 is the target itself, and ?: target covers the case where no step passes.
        candidate.takeIf { statusContrast(it, fill) >= 4.5 }
    } ?: target
} }
