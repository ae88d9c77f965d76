package pro.teldalio.android.data

import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import pro.teldalio.android.TeldalioApplication

/** Calls ring in the background only through push, so only where push is set up. */
val TeldalioViewModel.backgroundCallsEnabled: Boolean
    get() = getApplication<TeldalioApplication>().push.configured

/** Opens the call page for an outgoing call to [room]'s caller recipient. */
fun TeldalioViewModel.call(room: Room) {
    val recipient = room.callerRecipient ?: return
    launch {
        val response = api.request(
            "/messanger/calls/outgoing",
            "POST",
            obj("profile_uuid" to room.profile.uuid, "recipient" to recipient),
        )
        openCall(
            ActiveCall(
                id = response.str("call_id"),
                url = response.str("call_url"),
                peer = obj("name" to room.name, "recipient" to recipient, "platform" to room.profile.platform),
            ),
        )
    }
}

/** The call page is open: native calls stay out until it closes. */
private fun TeldalioViewModel.openCall(call: ActiveCall) {
    systemCalls.webCallId = call.id
    _state.update { it.copy(call = call) }
}

fun TeldalioViewModel.closeCall() {
    systemCalls.webCallId = null
    _state.update { it.copy(call = null) }
}

/** An incoming call from the chat socket's incoming_call event. */
internal fun TeldalioViewModel.incomingCall(json: JsonObject) {
    val call = IncomingCall(
        id = json.str("id", "call_id"),
        profile = json.str("profile", "profile_uuid"),
        revision = json.num("revision"),
        name = json.str("name").ifBlank { "Неизвестный абонент" },
        expires = json.str("expires", "expires_at"),
        raw = json,
    )
    if (call.id.isEmpty() || call.profile !in state.value.activeIds || systemCalls.terminal(call.id) || !call.ringing()) return
    _state.update { s -> s.copy(incoming = s.incoming.filter { it.id != call.id } + call) }
}

private fun IncomingCall.ringing() = runCatching { serverInstant(expires).isAfter(Instant.now()) }.getOrDefault(false)

/** Takes the call off the in-app dialog; it still rings elsewhere until it is answered or expires. */
fun TeldalioViewModel.hideCall(call: IncomingCall) = _state.update { s -> s.copy(incoming = s.incoming.filter { it.id != call.id }) }

fun TeldalioViewModel.expireIncoming() = _state.update { s -> s.copy(incoming = s.incoming.filter { it.ringing() }) }

/** Accepting opens the call page with the invitation's grant; declining rejects the invitation. */
fun TeldalioViewModel.incomingAction(call: IncomingCall, accept: Boolean) {
    hideCall(call)
    val body = obj("profile_uuid" to call.profile, "revision" to call.revision)
    launch {
        if (!accept) {
            systemCalls.end(call.id, remote = true)
            api.request("/messanger/calls/incoming/${call.id}/reject", "POST", body)
            return@launch
        }
        val grant = api.request("/messanger/calls/incoming/${call.id}/grant", "POST", body)
        openCall(
            ActiveCall(
                id = call.id,
                url = grant.str("call_url"),
                peer = call.raw,
                grant = grant.str("incoming_grant"),
                profile = call.profile,
                revision = call.revision,
            ),
        )
    }
}

fun TeldalioViewModel.refreshCallGrant(call: ActiveCall, requestId: String, completion: (String, String?, String) -> Unit) {
    viewModelScope.launch { RefreshCallGrantJob(call, this@refreshCallGrant, completion, requestId).execute() }
}
