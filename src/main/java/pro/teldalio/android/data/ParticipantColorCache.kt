/*
 * Hands out small non-negative colour numbers per participant within a conversation scope and
 * keeps them stable across runs. Scopes and identities are held only as SHA-256 hex keys, in
 * insertion-ordered maps that trim shortens from the oldest end when a limit is exceeded. On a
 * miss, index re-reads the stored state, picks the lowest free number, saves the whole snapshot as
 * JSON and then calls onChange. Public methods are synchronized on the instance.
 */
package pro.teldalio.android.data

import java.security.MessageDigest
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Assigns each participant a stable colour index within a scope. Assignments are
 * loaded through [read] and, when [write] is set, saved after each new assignment.
 */
class ParticipantColorCache(
    private val read: () -> String? = { null },
    private val write: ((String) -> Unit)? = null,
    private val onChange: () -> Unit = {},
    private val maxGroups: Int = 128,
    private val maxParticipants: Int = 512,
    private val maxEntries: Int = 8192,
) {
    private val groups = linkedMapOf<String, LinkedHashMap<String, Int>>()
    private val keyCache = linkedMapOf<String, String>()
    init {
        restore(read())
    }

    @Synchronized
    fun restore(value: String?) {
        // Null input, input over 2,000,000 characters or input that fails to decode becomes an
        // empty map, so every assignment is wiped.
        val decoded = (if (value == null || value.length > 2_000_000) null
        else runCatching {
            wireJson.decodeFromString(
                MapSerializer(String.serializer(), MapSerializer(String.serializer(), Int.serializer())),
                value,
            )
        }.getOrNull()) ?: emptyMap()
        groups.clear(); keyCache.clear()
        decoded.forEach { (scope, values) ->
            groups[key(scope)] = values.filterValues { it >= 0 }
                .mapKeys { (identity, _) -> key(identity) }
                .toMap(linkedMapOf())
        }
        trim()
    }

    @Synchronized
    fun snapshot(): Map<String, Map<String, Int>> =
        groups.mapValuesTo(linkedMapOf()) { it.value.toMap() }

    @Synchronized
    fun clear() {
        groups.clear(); keyCache.clear()
    }

    @Synchronized
    fun index(
        scope: List<String>,
        senderId: String,
        name: String,
        chatId: String,
        platform: String,
    ): Int {
        // Length prefixes keep scopes distinct: ["ab","c"] joins to "2:ab1:c", while ["a","bc"]
        // joins to "1:a2:bc".
        val scopeKey = key(scope.joinToString("") { "${it.toByteArray().size}:$it" })
        val identity = key(identity(senderId, name, chatId, platform))
        groups[scopeKey]?.get(identity)?.let { return it }
        // The stored state may have gained this identity since it was last read;
        // re-read it before choosing a new index.
        read()?.let(::restore)
        groups[scopeKey]?.get(identity)?.let { return it }
        // Removing the scope and putting it back moves it to the newest end, so trim evicts other
        // scopes first.
        val scoped = groups.remove(scopeKey) ?: linkedMapOf()
        var next = 0; val used = scoped.values.toSet()
        // This picks the lowest unused number, so used values {0,1,3} give 2.
        while (next in used) next += 1
        scoped[identity] = next; groups[scopeKey] = scoped; trim()
        write?.invoke(wireJson.encodeToString(
            MapSerializer(String.serializer(), MapSerializer(String.serializer(), Int.serializer())),
            snapshot(),
        ))
        onChange(); return next
    }

    private fun trim() {
        groups.values.forEach { while (it.size > maxParticipants) it.remove(it.keys.first()) }
        while (groups.size > maxGroups || groups.values.sumOf { it.size } > maxEntries) {
            groups.remove(groups.keys.first())
        }
    }

    private fun key(value: String): String {
        // The "sha256:" prefix plus 64 hex digits makes 71 characters.
        if (value.startsWith("sha256:") && value.length == 71) return value
        keyCache[value]?.let { return it }
        val hex = "0123456789abcdef"
        return "sha256:" + MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") {
            val v = it.toInt() and 0xff
            "${hex[v ushr 4]}${hex[v and 0x0f]}"
        }.also { hashed ->
            keyCache[value] = hashed
            // The memo is capped at 1024 entries, and the oldest entries go first.
            while (keyCache.size > 1024) keyCache.remove(keyCache.keys.first())
        }
    }

    companion object {
        fun identity(senderId: String, name: String, chatId: String, platform: String): String {
            val id = senderId.trim().let { if (platform == "wz") canonicalChat(it, platform) else it }
            val chat = chatId.trim().let { if (platform == "wz") canonicalChat(it, platform) else it }
            // The sender id is used only when it is non-empty and differs from the chat id;
            // otherwise the trimmed name is used.
            return if (id.isNotEmpty() && id != chat) "id:$id" else "name:${name.trim()}"
        }
    }
}
