package pro.teldalio.android.calls

import pro.teldalio.android.push.CallInvitation

// Ends saved ringing calls that are no longer reported and are not the current call.
private fun reconcileRinging(calls: List<CallInvitation>, controller: CallController) {
    // An empty list ends every saved ringing call except the current one.
    val active = calls.map { it.id }.toSet()
    controller.saved.ringing.filter {
        it.invitation.id !in active && it.invitation.id != controller.state.value?.invitation?.id
    }.forEach { controller.end(it.invitation.id, true) }
}
