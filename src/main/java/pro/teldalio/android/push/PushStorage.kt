package pro.teldalio.android.push

import kotlinx.serialization.Serializable

/**
 * The values the push runtime keeps between runs.
 */
@Serializable
data class PushStorage(
    val token: String = "",
    val account: PushAccount? = null,
    val retired: List<PushDevice> = emptyList(),
    val seen: List<String> = emptyList(),
    val targets: List<PushTarget> = emptyList(),
)
