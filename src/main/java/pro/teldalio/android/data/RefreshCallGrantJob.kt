/*
 * Asks the server for an incoming-call grant and reports it, or a null grant with an error
 * message, through the callback keyed by request id.
 */
package pro.teldalio.android.data

import kotlinx.serialization.json.JsonObject

internal class RefreshCallGrantJob(
    private val call: ActiveCall,
    private val viewModel: TeldalioViewModel,
    private val completion: (String, String?, String) -> Unit,
    private val requestId: String
) {
    suspend fun execute() {
        try {
            check(call.profile.isNotEmpty() && viewModel._state.value.call?.id == call.id)
            val response = viewModel.api.request("/messanger/calls/incoming/${call.id}/grant", "POST", obj("profile_uuid" to call.profile, "revision" to call.revision)) as JsonObject
            val grant = response.str("incoming_grant")
            // Only a 64-character lowercase hex grant passes; anything else goes to the catch.
            check(grant.matches(Regex("[a-f0-9]{64}")))
            // If another call became active meanwhile, no completion is sent.
            if (viewModel._state.value.call?.id == call.id) completion(requestId, grant, "")
        } catch (_: Exception) {
            completion(requestId, null, "Не удалось подтвердить доступ к звонку")
        }
    }
}
