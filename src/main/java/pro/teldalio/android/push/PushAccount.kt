/*
 * Holds one serializable set of push account settings; every field except authHash has a default,
 * so only authHash must be given.
 */
package pro.teldalio.android.push

import java.util.UUID
import kotlinx.serialization.Serializable
import pro.teldalio.android.data.RoomMutePreference

/**
 * Each instance built without a registration draws a fresh random UUID, and the default device
 * list has two entries, the second typed "voip".
 */
@Serializable
data class PushAccount(
    val authHash: String,
    val registration: String = UUID.randomUUID().toString(),
    val devices: List<PushDevice> = listOf(
        PushDevice(),
        PushDevice(type = "voip"),
    ),
    val profiles: Set<String> = emptySet(),
    val sounds: Boolean = true,
    val groups: Boolean = true,
    val groupSounds: Boolean = true,
    val version: Long = 1L,
    val badge: String = "",
    val alerts: Boolean = true,
    val chatMutes: Map<String, RoomMutePreference> = emptyMap(),
)
