/*
 * Reports a call rejection to the server and retries transient failures. Cancellation is rethrown
 * so the coroutine still stops.
 */
package pro.teldalio.android.calls

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import pro.teldalio.android.data.ApiException
import pro.teldalio.android.data.TeldalioApi
import pro.teldalio.android.data.obj
import pro.teldalio.android.push.CallInvitation

// Up to three attempts with exponential backoff; final HTTP codes stop retrying.
private suspend fun rejectInvitation(token: String, id: String, invitation: CallInvitation) {
    repeat(3) { attempt ->
        try {
            val api = TeldalioApi("https://api.example", token)
            api.request("/messanger/calls/incoming/$id/reject", "POST", obj(
                        "profile_uuid" to invitation.profile,
                        "revision" to invitation.revision)); return
        } catch (e: CancellationException) { throw e } catch (e: Exception) {
            if (e is ApiException && e.httpCode in setOf(401, 403, 404, 409, 410)) return
            // Waits 1000 ms and then 2000 ms between attempts. After the third failure there is no
            // delay, and the function returns without an error.
            if (attempt < 2) delay(1000L shl attempt)
        }
    }
}
