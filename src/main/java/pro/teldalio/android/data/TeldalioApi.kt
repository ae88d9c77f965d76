package pro.teldalio.android.data

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlin.coroutines.resumeWithException
import java.io.IOException

fun JsonObject.failedBusinessResponse(): Boolean {
    val status = str("status").lowercase()
    // A "done" status with uuid "type_file" is a legacy file response, not a failure.
    val legacyFile = status == "done" && str("uuid") == "type_file"
    // An explicit failure status wins even for legacy file responses.
    if (status in setOf("error", "fail", "failed")) return true
    if (legacyFile) return false
    // A missing or non-primitive "error" field is not a failure.
    val raw = (get("error") as? JsonPrimitive)?.contentOrNull ?: return false
    return raw !in setOf("", "false", "null", "0")
}

suspend fun okhttp3.Call.await(): okhttp3.Response =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : okhttp3.Callback {
            // After cancellation the continuation is no longer active and must not be resumed.
            override fun onFailure(call: okhttp3.Call, e: IOException) { if (continuation.isActive) continuation.resumeWithException(e) }
            // The response is closed if it cannot be delivered to the coroutine.
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                if (continuation.isActive) continuation.resume(response) { _, value, _ -> value.close() }
                else response.close()
            }
        })
    }
