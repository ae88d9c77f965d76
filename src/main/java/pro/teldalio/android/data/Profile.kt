package pro.teldalio.android.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** A messenger profile (one connected account of a channel) of the signed-in user. */
@Serializable
data class Profile(
    val uuid: String,
    val token: String = "",
    val platform: String = "",
    val name: String = "",
    val phone: String = "",
) {
    val channel: Channel get() = Channel.of(platform)

    companion object {
        /** Reads one entry of /messanger/profiles/active or /messanger/profiles/get. */
        fun decode(json: JsonObject): Profile = Profile(
            uuid = json.str("uuid"),
            token = json.str("token"),
            platform = json.str("platform"),
            name = json.str("name"),
            phone = json.str("phone"),
        )
    }
}
