/*
 * Finishes an incoming share by copying its shared URIs into app storage and publishing the files
 * only if this share is still current. A failure is shown as an error on that share, and the lease
 * is released unless it was handed over.
 */
package pro.teldalio.android.data

import android.app.Application
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ReceiveShareJob(
    private val text: Result<Any?>,
    private val uris: List<Uri>,
    private val item: IncomingShare,
    private val viewModel: TeldalioViewModel,
    private val lease: Long
) {
    suspend fun execute() {
        try {
            // A failed text read throws here and reaches the generic catch, so it appears as an
            // error on this share.
            text.getOrThrow()
            if (uris.isEmpty() && item.text.isBlank()) error("Нет текста или файлов для отправки")
            val files = if (uris.isEmpty()) emptyList() else IncomingShareImport.copy(viewModel.getApplication<Application>(), uris, item.id)
            if (viewModel._incomingShare.value?.id == item.id) {
                // Recording the lease here makes the finally check skip the release, so the
                // current share keeps its protection.
                viewModel.incomingShareLease = lease
                viewModel._incomingShare.value = item.copy(files = files, loading = false)
            } else {
                // The share was replaced while copying; drop what was copied for it
                withContext(Dispatchers.IO) { IncomingShareImport.clear(viewModel.getApplication<Application>(), item.id) }
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not reported as a share error.
            throw error
        } catch (error: Exception) {
            if (viewModel._incomingShare.value?.id == item.id) viewModel._incomingShare.value = item.copy(loading = false, error = error.message ?: "Не удалось получить файлы")
        } finally {
            // Keep the lease only if it was handed over to the current share
            if (viewModel.incomingShareLease != lease) viewModel.mediaProtection.release(lease)
        }
    }
}
