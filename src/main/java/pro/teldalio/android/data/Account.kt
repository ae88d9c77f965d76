/*
 * Builds an Account from JSON whose user fields may sit under "user", under "account" or at the
 * top level. Id and name are each read with str from two candidate keys.
 */
package pro.teldalio.android.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Account(val id: String = "", val name: String = "", val superuser: Boolean = false) {
    companion object {
        fun decode(j: JsonObject): Account {
            val u = j["user"] as? JsonObject ?: j["account"] as? JsonObject ?: j
            return Account(
                id = str(u, "user_id", "id"),
                name = str(u, "name", "email"),
                // A top-level flag wins; otherwise the nested object's flag is used.
                superuser = j.flag("is_superuser", u.flag("is_superuser")),
            )
        }
    }
}
