package pro.teldalio.android.ui

/** How a wallpaper is drawn: tinted toward the accent, or in grey tones. */
enum class WallpaperMode(val key: String, val title: String) {
    COLOR("color", "Цветной"),
    MONO("mono", "Монохромный");

    companion object {
        /** Looks a mode up by [key]; null for an unknown or missing key. */
        fun from(key: String?): WallpaperMode? = entries.firstOrNull { it.key == key }
    }
}
