package pro.teldalio.android.calls

import pro.teldalio.android.push.CallInvitation

// Состояние текущего звонка: приглашение, фаза, время начала и переключатели микрофона/динамика.
data class NativeCallState(
    val invitation: CallInvitation,
    val phase: String = "connecting",
    val started: Long = 0L,
    val muted: Boolean = false,
    val speaker: Boolean = false
)
