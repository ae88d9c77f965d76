package pro.teldalio.android.data

import kotlinx.serialization.Serializable

/**
 * The signed-in session. While impersonating, [origin] and [originToken] keep the account that
 * started it, so the user can return to it.
 */
@Serializable
data class SavedSession(
    val token: String,
    val origin: Account? = null,
    val originToken: String = "",
)
