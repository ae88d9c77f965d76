/*
 * Maps each (profile UUID, chat ID) pair to an avatar URL. metadata keeps only rooms that are not
 * deleted, whose avatar passes safeHttp and whose channel equals their profile's channel. It then
 * picks a channel-specific ID and checks it with peerID. The map follows room order; a later
 * duplicate key replaces the value but keeps the first position.
 */
package pro.teldalio.android.stories

import pro.teldalio.android.data.Channel
import pro.teldalio.android.data.Profile
import pro.teldalio.android.data.Room
import pro.teldalio.android.data.safeHttp

object StoriesChatAvatars {
    fun metadata(
        rooms: List<Room>,
        profiles: List<Profile>
    ): Map<Pair<String, String>, String> {
        val channels = profiles.associate { profile -> profile.uuid to profile.channel }
        return rooms.asSequence()
            .filter {
                channels[it.profile.uuid] == it.channel &&
                    !it.deleted && it.avatar.safeHttp()
            }
            .mapNotNull {
                val chatID = when (it.channel) {
                    // TG uses chatId only when chatType isn't "chat" and the room is either not a
                    // group or is a "channel"; MAX uses maxUserId only for non-groups.
                    Channel.TG -> it.chatId.takeIf { _ ->
                        it.chatType != "chat" &&
                            (!it.group || it.chatType == "channel")
                    }
                    Channel.MAX -> it.maxUserId.takeIf { _ -> !it.group }
                    else -> null
                } ?: return@mapNotNull null
                if (!it.channel.peerID(chatID)) return@mapNotNull null
                (it.profile.uuid to chatID) to it.avatar
            }
            .toMap(LinkedHashMap())
    }
    private fun Channel.peerID(value: String): Boolean {
        val id = value.toLongOrNull() ?: return false
        if (id == 0L || id.toString() != value) return false
        if (id > 0L) return true
        // Negative IDs pass only on TG in the "-100" supergroup form: "-1001234" gives raw "1234"
        // and passes, while "-5" leaves raw "-5" and fails.
        val raw = value.removePrefix("-100")
        val supergroup = raw.toLongOrNull() ?: return false
        return this == Channel.TG && value.startsWith("-100") &&
            supergroup > 0L && supergroup.toString() == raw
    }
}
