/*
 * Waits for the share's import job, clears its stored data on the IO dispatcher, then releases the
 * media protection lease if there is one.
 */
package pro.teldalio.android.data

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/** Ждет активный импорт, очищает сохраненный share и затем освобождает lease. */
internal class IncomingShareCancellation(
    private val job: Job?,
    private val lease: Long?,
    private val viewModel: TeldalioViewModel,
    private val item: IncomingShare,
) {
    suspend fun run() {
        job?.join()
        // The finally releases the lease even when clearing throws.
        try {
            withContext(Dispatchers.IO) { IncomingShareImport.clear(viewModel.getApplication<Application>(), item.id) }
        } finally { lease?.let(viewModel.mediaProtection::release) }
    }
}
