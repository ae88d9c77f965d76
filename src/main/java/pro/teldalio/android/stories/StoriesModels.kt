package pro.teldalio.android.stories

// Length-prefixed join, so different part lists never produce the same key.
internal fun storyScopeKey(vararg parts: String): String =
    parts.joinToString("") { "${it.length}:$it" }
