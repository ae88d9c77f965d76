/*
 * Wraps the injected impersonate action so callers get Ok, or Error with the exception's message
 * or a fixed fallback text. CancellationException is rethrown so that coroutine cancellation still
 * propagates.
 */
package pro.teldalio.android.data

import kotlin.coroutines.cancellation.CancellationException

/** The account's session actions that report their outcome instead of throwing. */
class SessionRepository(private val impersonate: suspend (Int) -> Unit) {
    sealed interface ImpersonationResult {
        data object Ok : ImpersonationResult
        data class Error(val message: String) : ImpersonationResult
    }

    suspend fun impersonateUser(id: Int): ImpersonationResult = try {
        impersonate(id)
        ImpersonationResult.Ok
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        ImpersonationResult.Error(error.message ?: "Не удалось войти в кабинет пользователя")
    }
}
