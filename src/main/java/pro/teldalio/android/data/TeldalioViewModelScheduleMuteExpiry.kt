/*
 * Keeps one timer for the earliest end of a timed mute. When the timer fires in the same
 * generation, it clears the schedule, bumps chatPreferenceTick and publishes.
 */
package pro.teldalio.android.data

import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

private suspend fun TeldalioViewModel.scheduleMuteExpiry(
    next: Long,
    now: Long,
    gen: Long,
) {
    val secs = (next - now).coerceAtMost(86_400L)
    // The wait is capped at a day and padded by 100 ms: 30 seconds left gives 30,100 ms, and an
    // end 5 seconds past gives 100 ms.
    delay((secs * 1_000L + 100L).coerceAtLeast(100L))
    if (gen != generation) return
    muteExpiryJob = null
    scheduledMuteExpiry = null
    _state.update { it.copy(chatPreferenceTick = it.chatPreferenceTick + 1) }
    publish()
    if (foreground && !diagnostics) {
        runCatching { refreshChatControls() }
    }
}

/** Schedules the list's refresh for the earliest end of a timed mute among the rooms. */
internal fun TeldalioViewModel.refreshMuteExpiry() {
    val now = Instant.now().epochSecond
    val next = _state.value.rooms.filter { it.isMutedAt(now) && !it.muteForever }.mapNotNull { it.mutedUntil }.minOrNull()
    if (next == scheduledMuteExpiry) return
    muteExpiryJob?.cancel()
    scheduledMuteExpiry = next
    val gen = generation
    muteExpiryJob = next?.let { launch { scheduleMuteExpiry(it, now, gen) } }
}
