/*
 * Completes a mobile OAuth sign-in by exchanging the callback's code and verifier for a token and
 * activating the session; any non-cancellation failure shows one error, and oauthBusy is cleared
 * on every exit.
 */
package pro.teldalio.android.data

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

internal class OAuthCallbackLambda(private val attempt: OAuthAttempt, private val uri: String, private val viewModel: TeldalioViewModel) {
    suspend operator fun invoke() {
        try {
            val code = attempt.consumeCallback(uri, host = "app.example", client = "android_debug")
            // A copy of the shared client with retries and redirects turned off, so the exchange
            // POST is sent once and redirect responses are not followed.
            val result = TeldalioApi(
                viewModel.api.base,
                client = viewModel.api.client.newBuilder().retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false).build())
                .request(
                    "/auth/mobile/exchange",
                    "POST",
                    obj("code" to code, "code_verifier" to attempt.verifier),
                    token = "")
                .str("token")
            if (result.isBlank()) error("Не удалось завершить вход")
            viewModel.activate(SavedSession(result), viewModel.oauthRemember)
        } catch (error: Exception) {
            // Rethrown so coroutine cancellation propagates rather than being reported as a login
            // error.
            if (error is CancellationException) throw error
            viewModel.error("Не удалось завершить вход. Начните вход заново")
        } finally {
            viewModel._state.update {
                it.copy(oauthBusy = false)
            }
        }
    }
}
