/*
 * Hands the application's shared push runtime a background sync and turns its boolean outcome into
 * a WorkManager result, where false means retry.
 */
package pro.teldalio.android.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import pro.teldalio.android.TeldalioApplication

/**
 * Runs the push sync in the background. A failed run is retried.
 */
class PushSyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        // The cast throws a ClassCastException unless the application object is a
        // TeldalioApplication.
        val push = (applicationContext as TeldalioApplication).push
        return if (push.sync()) Result.success() else Result.retry()
    }
}
