package pro.teldalio.android.ui

import android.content.Context
import pro.teldalio.android.data.ComposerEmojiCatalog

/**
 * Loads the emoji catalog; any failure yields null.
 */
internal suspend fun loadComposerEmojiCatalog(context: Context): ComposerEmojiCatalog? =
    try {
        // Throwable also covers errors and coroutine cancellation; each of these returns null.
        ComposerEmojiCatalog.load(context)
    } catch (e: Throwable) {
        null
    }
