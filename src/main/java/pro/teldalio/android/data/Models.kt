package pro.teldalio.android.data

import java.net.URI
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

val wireJson = Json { ignoreUnknownKeys = true; explicitNulls = false; isLenient = true }

fun obj(vararg values: Pair<String, Any?>): JsonObject = buildJsonObject {
    values.forEach { (key, value) ->
        when (value) {
            null -> put(key, JsonNull)
            is JsonElement -> put(key, value)
            is Boolean -> put(key, JsonPrimitive(value))
            is Number -> put(key, JsonPrimitive(value))
            else -> put(key, JsonPrimitive(value.toString()))
        }
    }
}

fun JsonObject.str(vararg keys: String): String =
    keys.firstNotNullOfOrNull { key -> (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotEmpty() } }.orEmpty()

fun JsonObject.flag(key: String, default: Boolean = false): Boolean =
    (this[key] as? JsonPrimitive)?.let { it.booleanOrNull ?: when (it.content.lowercase()) {
        "1", "true" -> true
        "0", "false" -> false
        else -> null
    } } ?: default

fun JsonObject.num(vararg keys: String): Long =
    str(*keys).toLongOrNull() ?: str(*keys).toDoubleOrNull()?.takeIf { it.isFinite() }?.toLong() ?: 0L

fun JsonObject.child(vararg keys: String): JsonObject =
    keys.mapNotNull { this[it] as? JsonObject }.firstOrNull { it.isNotEmpty() } ?: obj()

fun JsonObject.array(vararg keys: String): JsonArray =
    keys.firstNotNullOfOrNull { key -> this[key] as? JsonArray } ?: JsonArray(emptyList())

@JvmName("strIn") fun str(json: JsonObject, vararg keys: String): String = json.str(*keys)
@JvmName("numIn") fun num(json: JsonObject, vararg keys: String): Long = json.num(*keys)
@JvmName("flagIn") fun flag(json: JsonObject, key: String, default: Boolean = false): Boolean = json.flag(key, default)
@JvmName("childIn") fun child(json: JsonObject, vararg keys: String): JsonObject = json.child(*keys)
@JvmName("arrayIn") fun array(json: JsonObject, vararg keys: String): JsonArray = json.array(*keys)
fun messageTime(json: JsonObject, vararg keys: String): Long = json.messageTime(*keys)

/**
 * Values above 100 billion are treated as milliseconds. For example, 1_700_000_000_000 becomes
 * 1_700_000_000, while 1_700_000_000 stays unchanged.
 */
fun Long.seconds(): Long = if (this > 100_000_000_000L) this / 1000 else this

fun renderTemplate(text: String, contactName: String): String =
    Regex("""\{\{([^{}]+)\}\}""").replace(text) { match ->
        require(match.groupValues[1] == "contact_name") { "Шаблон содержит переменные CRM, недоступные в этом кабинете" }
        contactName
    }

fun serverInstant(value: String): Instant = OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()

/**
 * Script, style and iframe blocks are dropped whole before the generic tag strip, so their bodies
 * never reach the text.
 */
fun String.plain(): String = replace(Regex("""(?is)<(script|style|iframe)[^>]*>.*?</\1>"""), "")
    .replace(Regex("""(?i)<br\s*/?>|</p>|</div>|</li>"""), "\n")
    .replace(Regex("""<[^>]+>"""), "")
    .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'")
    .trim()

fun String.safeHttp(): Boolean = runCatching {
    val uri = URI(this)
    // Only http or https with a non-blank host and no user info passes. Unparsable input yields
    // false.
    uri.scheme in setOf("http", "https") && uri.host?.isNotBlank() == true && uri.userInfo == null
}.getOrDefault(false)

// Для платформы wz отбрасываем суффиксы @c.us и @s.whatsapp.net
fun canonicalChat(value: String, platform: String): String =
    if (platform == "wz")
        value.removeSuffix("@c.us").removeSuffix("@s.whatsapp.net")
    else value

fun roomKey(profile: String, chat: String, platform: String): String =
    "$profile" + "__" + canonicalChat(chat, platform)

fun validateFiles(channel: Channel, files: List<PendingFile>): String? {
    val mib = 1024L * 1024L
    if (files.size > channel.maxFiles) return "Можно отправить не более ${channel.maxFiles} файлов"
    val limit = if (channel == Channel.EMAIL) 10L * mib else 99L * mib
    if (files.any { it.size > limit }) return "Файл превышает ${limit / mib} МБ"
    val total = if (channel == Channel.EMAIL) 20L * mib else 99L * mib
    var seen = 0L
    files.forEach { file ->
        if (file.size < 0 || file.size > total - seen)
            return "Общий размер файлов — не более ${total / mib} МиБ. Отправьте часть файлов отдельно"
        seen += file.size
    }
    return null
}

fun dateLabel(time: Long, withTime: Boolean = false, now: ZonedDateTime = ZonedDateTime.now()): String {
    if (time <= 0) return ""
    val date = Instant.ofEpochSecond(time.seconds()).atZone(now.zone)
    if (!withTime && date.toLocalDate() == now.toLocalDate()) return "Сегодня"
    val pattern = if (withTime) if (date.toLocalDate() == now.toLocalDate()) "HH:mm" else if (date.year == now.year) "dd.MM HH:mm" else "dd.MM.yyyy HH:mm" else if (date.year == now.year) "d MMMM" else "d MMMM yyyy"
    return date.format(DateTimeFormatter.ofPattern(pattern, Locale.forLanguageTag("ru")))
}

fun List<Room>.sortRooms(pinUnread: Boolean): List<Room> = sortedWith(
    compareByDescending<Room> { it.pinned }
        .thenComparing { a, b -> compareValues(if (a.pinned && a.pinnedOrder != null) 0 else 1, if (b.pinned && b.pinnedOrder != null) 0 else 1) }
        .thenComparing { a, b -> compareValues( if (a.pinned) a.pinnedOrder ?: Int.MAX_VALUE else Int.MAX_VALUE, if (b.pinned) b.pinnedOrder ?: Int.MAX_VALUE else Int.MAX_VALUE) }
        .thenComparing { a, b -> compareValues(pinUnread && !b.pinned && b.unread > 0, pinUnread && !a.pinned && a.unread > 0) }
        .thenByDescending { it.last?.time ?: 0L }
        .thenBy { it.key }
)
