/*
 * Ends the call only if it is still current. On failure it emits an error message and passes false
 * to end.
 */
package pro.teldalio.android.calls

private fun endIfCurrent(controller: CallController, id: String, failed: Boolean) {
    if (controller.state.value?.invitation?.id == id) {
        if (failed) {
            controller.errors.tryEmit("Соединение со звонком прервано")
        }
        controller.end(id, !failed)
    }
}
