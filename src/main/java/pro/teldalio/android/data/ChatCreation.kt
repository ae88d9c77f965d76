package pro.teldalio.android.data

/**
 * Only these four channels can start a chat, and the profile must also be in activeIds.
 */
private val chatCreationChannels = setOf(Channel.WZ, Channel.TG, Channel.MAX, Channel.EMAIL)

/// Active profiles whose channel supports starting a new chat.
val AppState.newChatProfiles: List<Profile>
    get() = profiles.filter { it.uuid in activeIds && it.channel in chatCreationChannels }
