/*
 * Returns epoch seconds from the first listed key with a usable value, or 0 if none has one.
 */
package pro.teldalio.android.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

fun JsonObject.messageTime(vararg keys: String): Long {
    for (key in keys) {
        val content = (this[key] as? JsonPrimitive)?.contentOrNull ?: continue
        val text = content.trim()
        // Numbers must be finite, positive and below 2^63 so toLong can't saturate; other text
        // goes to serverInstant, with parse errors read as null.
        val second = text.toDoubleOrNull()
            ?.takeIf { it in -Double.MAX_VALUE..Double.MAX_VALUE && it > 0.0 && it < 9_223_372_036_854_775_808.0 }
            ?.let { it.toLong().seconds() }
            ?: runCatching { serverInstant(text).epochSecond }.getOrNull()
        // Accept only positive epoch seconds before the year 10000.
        if (second != null && second in 1L until 253_402_300_800L) return second
    }
    return 0L
}
