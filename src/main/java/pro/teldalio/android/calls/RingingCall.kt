package pro.teldalio.android.calls

import kotlinx.serialization.Serializable
import pro.teldalio.android.push.CallInvitation

// Звонящий звонок вместе с его привязкой.
@Serializable
data class RingingCall(
    val invitation: CallInvitation,
    val binding: String
)
