package pro.teldalio.android.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class IncomingCallsCollector(
    private val viewModel: TeldalioViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(signal: Unit) {
        // В диагностике состояние не меняется. Фильтр выполняется внутри атомарного update и убирает
        // входящие вызовы, которые уже завершены или ведутся системным звонком.
        if (viewModel.diagnostics) return
        viewModel._state.update { state ->
            state.copy(incoming = state.incoming.filter {
                // An entry stays only while its call is not terminal and is not the system call's
                // current invitation.
                !viewModel.systemCalls.terminal(it.id) && viewModel.systemCalls.state.value?.invitation?.id != it.id
            })
        }
    }
}
