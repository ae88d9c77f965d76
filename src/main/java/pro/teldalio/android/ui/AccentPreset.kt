package pro.teldalio.android.ui

import androidx.compose.ui.graphics.Color

/** Accent presets, each with a light and a dark variant. */
enum class AccentPreset(
    val key: String,
    val title: String,
    val light: Color,
    val dark: Color,
) {
    /**
     * Each key is what from() matches, so keys must stay unique and unchanged; after a rename, the
     * old key resolves to null.
     */
    BLUE("blue", "Синий", Color(0xFF0077CC), Color(0xFF71BCF3)),
    TEAL("teal", "Бирюзовый", Color(0xFF00846F), Color(0xFF58C8AF)),
    VIOLET("violet", "Фиолетовый", Color(0xFF7654CA), Color(0xFFB39AF4)),
    AMBER("amber", "Янтарный", Color(0xFFA56500), Color(0xFFE3B969)),
    ROSE("rose", "Розовый", Color(0xFFB84F70), Color(0xFFED9CB6)),
    COBALT("cobalt", "Насыщенный синий", Color(0xFF2F5FE3), Color(0xFF4F7DFF)),
    EMERALD("emerald", "Изумрудный", Color(0xFF16835C), Color(0xFF43C58B)),
    CORAL("coral", "Коралловый", Color(0xFFCB4B3F), Color(0xFFFF8D78));

    /** The value to use as the app's accent in the given [isDark] choice. */
    fun color(isDark: Boolean): Color = if (isDark) dark else light

    /**
     * A null key matches no entry, since every key is non-null.
     */
    companion object {
        /** Looks a preset up by [key]; null for an unknown key. */
        fun from(key: String?): AccentPreset? = entries.firstOrNull { it.key == key }
    }
}
