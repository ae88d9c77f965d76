/*
 * Suspend action that clears the stored import for one incoming share, identified by its id,
 * through the application context.
 */
package pro.teldalio.android.data

import android.app.Application

internal class ReceiveShareLambda(private val viewModel: TeldalioViewModel, private val item: IncomingShare) {
    suspend operator fun invoke() {
        IncomingShareImport.clear(viewModel.getApplication<Application>(), item.id)
    }
}
