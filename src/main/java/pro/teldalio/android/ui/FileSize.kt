package pro.teldalio.android.ui

import java.util.Locale

/** A file size for people: "512 Б", "1,5 КБ", "12,3 МБ". */
fun formatFileSize(bytes: Long): String {
    if (bytes < 1024) return "${bytes.coerceAtLeast(0)} Б"
    var value = bytes / 1024.0
    val units = listOf("КБ", "МБ", "ГБ")
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return String.format(Locale.forLanguageTag("ru"), "%.1f %s", value, units[unit])
}
