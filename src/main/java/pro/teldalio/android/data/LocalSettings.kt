package pro.teldalio.android.data

import kotlinx.serialization.Serializable

/**
 * User-level client preferences.
 */
@Serializable
data class LocalSettings(
    val showProfile: Boolean = false,
    val autoRead: Boolean = true,
    val badgeMessages: Boolean = false,
    val volume: Float = 0.5f,
    val wallpapers: Map<String, Int> = emptyMap(),
    /** Null when no appearance mode has been chosen. */
    val appearanceMode: String? = null,
    val monochromeAccents: Map<String, String> = emptyMap(),
    val wallpaperModes: Map<String, String> = emptyMap(),
    val colorPairs: Map<String, String> = emptyMap(),
    val colorPairsVersion: Int = 0,
    /** Whether the chat-list filter strip is opened. */
    val chatListFiltersOpened: Boolean = false,
    val textSizeStep: Int = 2,
)
