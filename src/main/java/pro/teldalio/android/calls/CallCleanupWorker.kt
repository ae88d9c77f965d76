package pro.teldalio.android.calls

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import pro.teldalio.android.TeldalioApplication

/**
 * Runs the queued call cleanup when the network is up; on the last attempt the queue is dropped
 * whatever the server answers.
 */
class CallCleanupWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val calls = (applicationContext as TeldalioApplication).calls
        return if (calls.cleanup(abandon = runAttemptCount >= 5)) Result.success() else Result.retry()
    }
}
