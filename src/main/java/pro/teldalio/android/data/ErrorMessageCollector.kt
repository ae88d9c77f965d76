/*
 * Forwards each collected error message to the view model's error handler.
 */
package pro.teldalio.android.data

import kotlinx.coroutines.flow.FlowCollector

internal class ErrorMessageCollector(
    private val viewModel: TeldalioViewModel,
) : FlowCollector<String> {
    override suspend fun emit(message: String) = viewModel.error(message)
}
