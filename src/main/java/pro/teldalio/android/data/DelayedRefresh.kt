/*
 * Waits 350 ms, then refreshes and reloads the selected chat's history, but only in the foreground
 * with a session, outside diagnostics and account restore.
 */
package pro.teldalio.android.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** После короткой задержки обновляет данные и историю выбранного чата; ошибки показываются только для той же generation аккаунта. */
internal class DelayedRefresh(private val viewModel: TeldalioViewModel) {
    suspend fun run() {
        delay(350)
        // Read after the delay, so an account switch during the refresh can be detected.
        val gen = viewModel.generation
        if (
            viewModel.foreground &&
            viewModel.session != null &&
            !viewModel.diagnostics &&
            viewModel.diagnosticStartupClient == null &&
            !viewModel.accountRestoring
        ) try {
            viewModel.refresh()
            viewModel._state.value.selected?.let { viewModel.loadHistory(it, true) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (gen == viewModel.generation) {
                if (e is ApiException && e.httpCode == 401) viewModel.logout()
                viewModel.error(viewModel.explain(e))
            }
        }
    }
}
