package pro.teldalio.android.data

import android.content.Context

/**
 * The app's private persisted store: the session, settings, drafts, outbox, calls and push state,
 * one string record a key.
 */
class SecureStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("teldalio.store", Context.MODE_PRIVATE)

    fun read(key: String): String? = prefs.getString(key, null)

    /** A null value removes the record. */
    fun write(key: String, value: String?) {
        prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.commit()
    }

    fun session(): SavedSession? =
        read(SESSION)?.let { runCatching { wireJson.decodeFromString<SavedSession>(it) }.getOrNull() }
            ?.takeIf { it.token.isNotEmpty() }

    fun localSettings(): LocalSettings =
        read(SETTINGS)?.let { runCatching { wireJson.decodeFromString<LocalSettings>(it) }.getOrNull() } ?: LocalSettings()

    /** The records that hold media paths: drafts, outbox and camera captures of every scope. */
    fun mediaRecords(): Map<String, String> = prefs.all
        .filterKeys { it.startsWith("draftfiles.") || it.startsWith("outbox.") || it == "media-work.captures" }
        .mapNotNull { (key, value) -> (value as? String)?.let { key to it } }
        .toMap()

    companion object {
        const val SESSION = "session"
        const val SETTINGS = "settings"
    }
}
