package pro.teldalio.android.calls

import kotlinx.serialization.Serializable

/**
 * Work left for the server after a call: with owner empty, the invitation is rejected with the
 * session whose account binding is authHash; with owner set, that caller session is ended.
 */
@Serializable
data class CallCleanup(
    val id: String,
    val profile: String = "",
    val revision: Long = 0L,
    val authHash: String = "",
    val owner: String = "",
)
