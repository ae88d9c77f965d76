package pro.teldalio.android.data

import pro.teldalio.android.ui.ThemeColorPair

/// Migrates pre-v2 monochrome accents into color pairs keyed by theme and
/// wallpaper index. A legacy accent is copied only when it differs from that
/// wallpaper's old default and no pair has been chosen for the key yet.
internal fun LocalSettings.withColorPairsV2(): LocalSettings {
    if (colorPairsVersion >= 2) return this
    val migrated = colorPairs.toMutableMap()
    val legacyPairIds = setOf("blue", "teal", "violet", "amber", "rose", "cobalt", "emerald", "coral")
    for (theme in listOf("light", "dark", "night")) {
        // The wallpaper index is clamped to 0..5, so a missing entry becomes 0 and an out-of-range
        // 9 becomes 5, giving the key "dark:5".
        val wallpaper = (wallpapers[theme] ?: 0).coerceIn(0, 5)
        // Indexes 0, 4 and 5 all share "blue" as the old default, so a legacy "blue" accent on
        // them is never copied.
        val defaultLegacy = when (wallpaper) { 1 -> "teal"; 2 -> "violet"; 3 -> "amber"; else -> "blue" }
        val monochrome = monochromeAccents[theme]
        val key = "$theme:$wallpaper"
        // The `key !in migrated` check keeps any pair the user already picked for this theme and
        // wallpaper.
        if (monochrome != null
            && monochrome in legacyPairIds
            && monochrome != defaultLegacy
            && key !in migrated
        ) {
            migrated[key] = monochrome
        }
    }
    return copy(colorPairs = migrated, colorPairsVersion = 2)
}

/// When both night wallpapers resolve to the same known pair, gives the second
/// night wallpaper a different one (Emerald if the first is Teal & Sand,
/// otherwise Teal & Sand).
internal fun LocalSettings.withColorPairsV3(): LocalSettings {
    // Running V2 first lets settings at any older version reach version 3 in one call.
    val migrated = withColorPairsV2()
    if (migrated.colorPairsVersion >= 3) return migrated
    val pairs = migrated.colorPairs
    // If either stored night entry fails to parse, the pairs are left unchanged rather than
    // compared.
    val hasInvalidNight = listOf("night:0", "night:1").any {
        it in pairs && ThemeColorPair.from(pairs[it]) == null
    }
    val firstNight = ThemeColorPair.resolve("night", 0, pairs)
    val secondNight = ThemeColorPair.resolve("night", 1, pairs)
    val next = if (!hasInvalidNight && firstNight == secondNight) {
        val migratedSecondNight = if (firstNight == ThemeColorPair.TEAL_SAND) {
            ThemeColorPair.EMERALD
        } else {
            ThemeColorPair.TEAL_SAND
        }
        pairs + ("night:1" to migratedSecondNight.key)
    } else {
        pairs
    }
    return migrated.copy(colorPairs = next, colorPairsVersion = 3)
}

/// Replaces a Teal & Sand selection for the second night wallpaper with Teal.
internal fun LocalSettings.withColorPairsV4(): LocalSettings {
    val migrated = withColorPairsV3()
    if (migrated.colorPairsVersion >= 4) return migrated
    // This runs after V3, so a Teal & Sand that V3 has just assigned is replaced here too.
    val next = if (migrated.colorPairs["night:1"] == ThemeColorPair.TEAL_SAND.key) {
        migrated.colorPairs + ("night:1" to ThemeColorPair.TEAL.key)
    } else {
        migrated.colorPairs
    }
    return migrated.copy(colorPairs = next, colorPairsVersion = 4)
}
