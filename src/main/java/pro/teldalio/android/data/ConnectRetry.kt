package pro.teldalio.android.data

import kotlinx.coroutines.delay

/**
 * Повторно подключает socket с экспоненциальной задержкой (не более 30 секунд),
 * если generation и socketGeneration за это время не изменились.
 */
internal class ConnectRetry(
    private val attempt: Int,
    private val viewModel: TeldalioViewModel,
    private val gen: Long,
    private val socketGen: Long,
) {
    suspend fun run() {
        // Attempt 0 waits 1 s and attempt 3 waits 8 s. The shift stops at 5, and 32 s is clamped
        // to 30 s.
        delay((1000L shl attempt.coerceAtMost(5)).coerceAtMost(30_000L))
        if (gen == viewModel.generation && socketGen == viewModel.socketGeneration) viewModel.connect(attempt + 1)
    }
}
