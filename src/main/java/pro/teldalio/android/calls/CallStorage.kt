package pro.teldalio.android.calls

import kotlinx.serialization.Serializable

// Сохраняемое состояние звонков: ringing — звонки, которые ещё звонят; terminal — callUUID
// завершённых звонков; cleanup — отложенная очистка.
@Serializable
data class CallStorage(
    val ringing: List<RingingCall> = emptyList(),
    val terminal: List<String> = emptyList(),
    val cleanup: List<CallCleanup> = emptyList(),
)
